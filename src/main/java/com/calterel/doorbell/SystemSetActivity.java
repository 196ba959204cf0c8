/*
 * Shows and edits a doorbell's system settings over the IOTC camera connection: voice prompt and
 * config mode switches, and live view, talk and talk-wait lengths. On create it finds the device
 * and camera that match the uuid and uid extras. It registers as the camera's IO control listener
 * and requests the settings, and all controls stay disabled until the reply arrives. Replies
 * arrive on the listener callback and are forwarded to the main-thread handler, which fills the
 * controls, copies the times into the device's TimeInfo and sets isGetParam. After that, choosing
 * a menu item sends the edited values, and the reboot and factory reset rows send their commands
 * after a confirm dialog, backed by a ten-second runnable that stops the channel and closes the
 * screen.
 */
package com.calterel.doorbell;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calterel.doorbell.bean.DeviceInfo;
import com.calterel.doorbell.bean.TimeInfo;
import com.calterel.doorbell.constant.Constant;
import com.calterel.doorbell.extcmd.ZILINKEXTCMD;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

public class SystemSetActivity extends AppCompatActivity implements IRegisterIOTCListener {

    private App app;

    /**
     * Set only once a settings reply has been applied; until then the menu action closes the
     * screen without sending anything, so unloaded defaults are never written to the device.
     */
    private volatile boolean isGetParam;
    private MyCamera mCamera;
    private DeviceInfo mDevice;
    /**
     * The five settings values are written by control listeners on the main thread and read on the
     * AsyncTask background thread that sends them, which is why they are volatile.
     */
    private volatile int liveviewTime;
    private volatile int talkTime;
    private volatile int talkWaitTime;
    private volatile int voiceEnable;
    private volatile int configEnable;

    private RadioGroup voicerPompt, cfgMode;
    private RadioButton voicerPomptOpen, voicerPomptColse, cfgModeOpen, cfgModeColse;
    private Spinner monitorTime, callTime, callWaitTime;
    private RelativeLayout restartBell, factoryReset;

    /**
     * Spinner item lists where index i holds i + 10, so liveViewTimes covers 10 to 300 and
     * talkWaitTimes 10 to 60; talkTimes refers to the same array as liveViewTimes.
     */
    private Integer[] liveViewTimes = new Integer[291];
    private Integer[] talkTimes = liveViewTimes;
    private Integer[] talkWaitTimes = new Integer[51];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_set);

        // Both extras must be present: a null bundle or a missing string throws on the lookups
        // below.
        Bundle bundle = getIntent().getExtras();
        String dev_uuid = bundle.getString("dev_uuid");
        String dev_uid = bundle.getString("dev_uid");

        // Both lists are matched on UUID and UID ignoring case, and the first match wins; if
        // nothing matches, the field stays null.
        for (DeviceInfo device : MainActivity.deviceList) {
            if (dev_uuid.equalsIgnoreCase(device.UUID)
                    && dev_uid.equalsIgnoreCase(device.UID)) {
                mDevice = device;
                break;
            }
        }

        // With no matching camera no settings request is sent, so the controls below stay disabled
        // for the life of the screen.
        for (MyCamera camera : MainActivity.cameraList) {
            if (dev_uuid.equalsIgnoreCase(camera.getUUID())
                    && dev_uid.equalsIgnoreCase(camera.getUID())) {
                mCamera = camera;
                break;
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getResources().getString(R.string.system_set));
        toolbar.setNavigationIcon(R.drawable.ic_ab_up_white);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);


        voicerPompt = (RadioGroup) findViewById(R.id.voice_prompt_radio);
        voicerPomptOpen = (RadioButton) findViewById(R.id.voice_prompt_open);
        voicerPomptColse = (RadioButton) findViewById(R.id.voice_prompt_close);
        cfgMode = (RadioGroup) findViewById(R.id.cfg_mode_radio);
        cfgModeOpen = (RadioButton) findViewById(R.id.cfg_mode_open);
        cfgModeColse = (RadioButton) findViewById(R.id.cfg_mode_close);
        monitorTime = (Spinner) findViewById(R.id.monitor_length_spinner);
        callTime = (Spinner) findViewById(R.id.call_length_spinner);
        callWaitTime = (Spinner) findViewById(R.id.call_wait_length_spinner);
        restartBell = (RelativeLayout) findViewById(R.id.restart_bell);
        factoryReset = (RelativeLayout) findViewById(R.id.factory_reset);

        // Every control starts disabled and unfocusable until the settings reply arrives, so the
        // user cannot edit values that were never loaded.
        voicerPompt.setEnabled(false);
        cfgMode.setEnabled(false);
        voicerPomptOpen.setEnabled(false);
        voicerPomptColse.setEnabled(false);
        cfgModeOpen.setEnabled(false);
        cfgModeColse.setEnabled(false);
        monitorTime.setEnabled(false);
        callTime.setEnabled(false);
        callWaitTime.setEnabled(false);
        restartBell.setEnabled(false);
        monitorTime.setFocusable(false);
        callTime.setFocusable(false);
        callWaitTime.setFocusable(false);
        factoryReset.setEnabled(false);

        if (mCamera != null) {
            // The listener is registered before the request is sent so the reply cannot arrive
            // unheard. It is registered on the main thread, so onDestroy always removes it; the
            // request runs off the main thread.
            mCamera.registerIOTCListener(SystemSetActivity.this);
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    // Asks for the system settings block (sub-command 1) with a single zero byte
                    // as the request body.
                    mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS, ZILINKEXTCMD.ZILINK_DBELL_PARAMS_SYSTEMCFG, new byte[1]));
                    return null;
                }
            }.execute();
        }

        // Fills both item arrays in one pass; only indices 0 to 50 are written into talkWaitTimes,
        // matching its length of 51.
        for (int i = 0; i <= 290; i++) {
            if (i <= 50) {
                talkWaitTimes[i] = i + 10;
            }
            liveViewTimes[i] = i + 10;
        }

        talkTimes = liveViewTimes;

        // A spinner position maps back to its value as position + 10; the handler relies on this
        // when it selects value - 10.
        monitorTime.setAdapter(new ArrayAdapter<Integer>(this, R.layout.support_simple_spinner_dropdown_item, liveViewTimes));
        callTime.setAdapter(new ArrayAdapter<Integer>(this, R.layout.support_simple_spinner_dropdown_item, talkTimes));
        callWaitTime.setAdapter(new ArrayAdapter<Integer>(this, R.layout.support_simple_spinner_dropdown_item, talkWaitTimes));

        monitorTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For example, position 20 gives 30.
                liveviewTime = liveViewTimes[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        callTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                talkTime = talkTimes[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        callWaitTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Both arrays hold position + 10 at positions 0 to 50, which are all this spinner
                // offers, so the stored value equals the item shown.
                talkWaitTime = liveViewTimes[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The times stay 0 until a spinner reports a selection, including the selections the
        // settings reply makes through setSelection.
        liveviewTime = 0;
        talkTime = 0;
        talkWaitTime = 0;

        // The check() calls made by the settings reply also fire this listener, which is how
        // loaded values reach voiceEnable; any other id leaves the value unchanged.
        voicerPompt.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (voicerPomptOpen.getId() == checkedId) {
                    voiceEnable = 1;
                } else if (voicerPomptColse.getId() == checkedId) {
                    voiceEnable = 0;
                }
            }
        });

        // Same as the voice prompt listener, feeding configEnable.
        cfgMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (cfgModeOpen.getId() == checkedId) {
                    configEnable = 1;
                } else if (cfgModeColse.getId() == checkedId) {
                    configEnable = 0;
                }
            }
        });

        // Types 1 and 2 choose the reboot or factory reset command in showDialog.
        restartBell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(1, R.string.reboot_device, R.string.tips_device_restart);
            }
        });
        factoryReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(2, R.string.factory_reset, R.string.tips_device_factory);
            }
        });

        // Leaving by the up arrow detaches first; onDestroy calls unInit again, and the handler
        // null check there skips the second callback removal.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unInit();
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Detaches the same way as the up arrow.
        super.onBackPressed();
        unInit();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item saves and closes: the five values are sent only once settings have been
        // loaded, and the screen finishes either way without waiting for the set reply.
        if (isGetParam) {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    if (mCamera != null) {
                        // The five values are passed to the body builder in this order (voice,
                        // config, live view, talk, talk wait) and sent as a set-params command
                        // with sub-command 1.
                        mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.
                                parseContent(ZILINKEXTCMD.ZILINK_DBELL_SET_PARAMS, ZILINKEXTCMD.ZILINK_DBELL_PARAMS_SYSTEMCFG,
                                        ZILINKEXTCMD.ZILINKDBELLDATASYSTEMCFG.parseContent(voiceEnable, configEnable, liveviewTime, talkTime, talkWaitTime)));
                    }
                    return null;
                }
            }.execute();
        }

        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        unInit();
        super.onDestroy();
    }

    /**
     * Removing the pending runnable stops a reboot or reset timeout from firing after leaving.
     * Nulling handler makes receiveIOCtrlData drop any later reply, because it checks for null.
     */
    private void unInit() {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        if (mCamera != null) {
            mCamera.unregisterIOTCListener(this);
        }

        handler = null;
    }

    /**
     * Frame, session and channel callbacks carry nothing this screen uses and are left empty.
     */
    @Override
    public void receiveFrameData(Camera camera, int sessionChannel, Bitmap bitmap) {

    }

    @Override
    public void receiveFrameInfo(Camera camera, int sessionChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {

    }

    @Override
    public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode) {

    }

    @Override
    public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
        // Replies from other cameras are ignored. The data is passed through the handler so that
        // the view updates run on its thread, which is the main thread because the activity is
        // constructed there.
        // Read once: leaving the screen clears the field on the main thread.
        Handler handler = this.handler;
        if (mCamera == camera && handler != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("sessionChannel", sessionChannel);
            bundle.putByteArray("data", data);
            Message msg = handler.obtainMessage();
            msg.what = avIOCtrlMsgType;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * Replies are 4-byte little-endian ints. Offset 0 is the command type, offset 4 a status word
     * that must be 0, and offset 8 the sub-command, 1 for the system settings.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("data");

            int cmdType;
            int subCmd;
            int result;
            switch (msg.what) {
                // Settings reply. It is used only when it answers 9002 with sub-command 1. Voice and
                // cfg are at offsets 24 and 28, and the three times at 32, 36 and 40.
                case ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_RESP:
                    // A reply without data is ignored.
                    if (data == null) {
                        break;
                    }
                    cmdType = Packet.byteArrayToInt_Little(data, 0);
                    subCmd = Packet.byteArrayToInt_Little(data, 8);
                    // Replies to other get commands of this type are skipped, and the controls
                    // stay as they are.
                    if (cmdType == ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS && subCmd == ZILINKEXTCMD.ZILINK_DBELL_PARAMS_SYSTEMCFG) {
                        int voice = Packet.byteArrayToInt_Little(data, 24);
                        int cfg = Packet.byteArrayToInt_Little(data, 28);
                        // Values other than 0 and 1 leave the radio group as it was.
                        if (voice == 1) {
                            voicerPompt.check(voicerPomptOpen.getId());
                        } else if (voice == 0) {
                            voicerPompt.check(voicerPomptColse.getId());
                        }
                        if (cfg == 1) {
                            cfgMode.check(cfgModeOpen.getId());
                        } else if (cfg == 0) {
                            cfgMode.check(cfgModeColse.getId());
                        }
                        // Times outside the spinner range leave the spinner unchanged. For
                        // example, ltime 45 selects index 35, which shows 45, while 5 or 400 is
                        // skipped; the raw values are still stored in TimeInfo below.
                        int ltime = Packet.byteArrayToInt_Little(data,32);
                        int tTime = Packet.byteArrayToInt_Little(data,36);
                        int ttime = Packet.byteArrayToInt_Little(data,40);
                        if (ltime >= 10 && ltime <= 300) {
                            monitorTime.setSelection(ltime - 10);
                        }
                        if (tTime >= 10 && tTime <= 300) {
                            callTime.setSelection(tTime - 10);
                        }
                        if (ttime >= 10 && ttime <= 60) {
                            callWaitTime.setSelection(ttime - 10);
                        }
                        
                        // An existing TimeInfo object is updated in place, so every reference to
                        // it sees the new times.
                        if (mDevice.timeInfo == null) {
                            TimeInfo timeInfo = new TimeInfo();
                            timeInfo.liveTime = ltime;
                            timeInfo.talkTime = tTime;
                            timeInfo.talkWaitTime = ttime;
                            mDevice.timeInfo = timeInfo;
                        } else {
                            mDevice.timeInfo.liveTime = ltime;
                            mDevice.timeInfo.talkTime = tTime;
                            mDevice.timeInfo.talkWaitTime = ttime;
                        }
                        
                        // Controls are enabled only after a matching reply, and isGetParam then
                        // lets the menu action send values.
                        voicerPompt.setEnabled(true);
                        cfgMode.setEnabled(true);
                        voicerPomptOpen.setEnabled(true);
                        voicerPomptColse.setEnabled(true);
                        cfgModeOpen.setEnabled(true);
                        cfgModeColse.setEnabled(true);
                        callTime.setEnabled(true);
                        callWaitTime.setEnabled(true);
                        monitorTime.setEnabled(true);
                        restartBell.setEnabled(true);
                        factoryReset.setEnabled(true);
                        monitorTime.setFocusable(true);
                        callTime.setFocusable(true);
                        callWaitTime.setFocusable(true);
                        isGetParam = true;
                    }
                    break;
                case ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_RESP:
                    cmdType = Packet.byteArrayToInt_Little(data, 0);
                    subCmd = Packet.byteArrayToInt_Little(data, 8);
                    result = Packet.byteArrayToInt_Little(data, 4);
                    // The command type in the reply separates a settings save from a reboot or
                    // factory reset answer; a non-zero status at offset 4 counts as failure.
                    switch (cmdType) {
                        case ZILINKEXTCMD.ZILINK_DBELL_SET_PARAMS:
                            if (data != null) {
                                // On success the settings are requested again so the controls show
                                // what the device now holds.
                                if (subCmd == ZILINKEXTCMD.ZILINK_DBELL_PARAMS_SYSTEMCFG && result == 0) {
                                    mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ,
                                            ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS, ZILINKEXTCMD.ZILINK_DBELL_PARAMS_SYSTEMCFG, new byte[1]));
                                    Toast.makeText(SystemSetActivity.this, getResources().getString(R.string.tips_set_seccuss), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(SystemSetActivity.this, getResources().getString(R.string.tips_set_fail), Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                        case ZILINKEXTCMD.ZILINK_DBELL_REBOOT_DEV:
                            // On success the AV channel is stopped, the device is marked
                            // disconnected, Constant.isRecoon is set, SetBellActivity is opened
                            // and this screen closes; unInit also cancels the pending timeout. A
                            // non-zero status does nothing here, which leaves the timeout to close
                            // the screen.
                            if (result == 0) {
                                mCamera.stop(Camera.DEFAULT_AV_CHANNEL);
                                mDevice.Online = false;
                                mDevice.Status = R.string.connstus_disconnect;
                                Constant.isRecoon = true;
                                Intent intent = new Intent();
                                intent.setClass(SystemSetActivity.this, SetBellActivity.class);
                                startActivity(intent);
                                unInit();
                                SystemSetActivity.this.finish();
                                Toast.makeText(SystemSetActivity.this, getResources().getString(R.string.tips_device_restarting), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case ZILINKEXTCMD.ZILINK_DBELL_RESTORE_DEV:
                            // Same steps as the reboot case, with the factory reset toast.
                            if (result == 0) {
                                mCamera.stop(Camera.DEFAULT_AV_CHANNEL);
                                mDevice.Online = false;
                                mDevice.Status = R.string.connstus_disconnect;
                                Constant.isRecoon = true;
                                Intent intent = new Intent();
                                intent.setClass(SystemSetActivity.this, SetBellActivity.class);
                                startActivity(intent);
                                unInit();
                                SystemSetActivity.this.finish();
                                Toast.makeText(SystemSetActivity.this, getResources().getString(R.string.tips_device_factory), Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Timeout posted by the confirm dialog. It runs on the handler's thread ten seconds after a
     * reboot or reset is confirmed, unless a success reply has already called unInit. It marks the
     * device disconnected and closes the screen without opening SetBellActivity.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            mCamera.stop(Camera.DEFAULT_AV_CHANNEL);
            mDevice.Online = false;
            mDevice.Status = R.string.connstus_disconnect;
            Constant.isRecoon = true;
            unInit();
            SystemSetActivity.this.finish();
        }
    };

    /**
     * ctrType 1 sends a reboot and any other value a factory reset; title and msg are string
     * resource ids. Cancel only dismisses the dialog.
     */
    private void showDialog(final int ctrType, int title, int msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SystemSetActivity.this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (ctrType == 1) {
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] params) {
                            if (mCamera != null) {
                                // Reboot and factory reset both go out with sub-command 0 and no
                                // body.
                                mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ,
                                        ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_REBOOT_DEV, 0, null));
                            }
                            return null;
                        }
                    }.execute();
                } else {
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] params) {
                            if (mCamera != null) {
                                mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ,
                                        ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_RESTORE_DEV, 0, null));
                            }
                            return null;
                        }
                    }.execute();
                }
                // Posted right after the send task starts, without waiting for it to finish, so
                // the ten seconds count from the tap on OK.
                handler.postDelayed(runnable, 1000 * 10);
            }
        });
        builder.setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
