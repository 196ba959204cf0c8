/*
 * Shows two checkboxes for a camera's push settings and syncs them with the camera through IOTC
 * control messages. onCreate finds the device and camera whose UUID and UID match the intent
 * extras, registers as the camera's IOTC listener and sends a request for the push config from a
 * background task. Each reply from that camera reaches receiveIOCtrlData and is posted to a
 * main-thread Handler, which fills in the checkboxes and sets isGetParams. Selecting an options
 * item sends the current values back only after that reply, then finishes. Leaving the screen
 * unregisters the listener and nulls the handler, so late replies are dropped.
 */
package com.calterel.doorbell;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calterel.doorbell.bean.DeviceInfo;
import com.calterel.doorbell.extcmd.ZILINKEXTCMD;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

public class PushSetActvity extends AppCompatActivity implements IRegisterIOTCListener {


    private CheckBox pushA, pushB;

    private DeviceInfo mDevice;
    private Toolbar toolbar;
    private Camera mCamera;

    /**
     * Volatile because the checkbox listeners and the handler write these on the main thread,
     * while the set request reads them on a background thread.
     */
    private volatile int pushAEnable;//推送使能（0：关闭，非0：开启）；
    private volatile int pushBEnable;//推送使能（0：关闭，非0：开启）；
    /**
     * Stays false until a push-config reply arrives, so a set request never sends values the
     * camera has not reported.
     */
    private volatile boolean isGetParams;

    private int subCmd = -1;
    private int cmd = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_set);
        Bundle bundle = getIntent().getExtras();
        String devUUID = bundle.getString("dev_uuid");
        String devUID = bundle.getString("dev_uid");

        for (DeviceInfo deviceInfo : MainActivity.deviceList) {
            // Both ids are compared case-insensitively, and the first match wins. With no match,
            // the field stays null.
            if (devUUID.equalsIgnoreCase(deviceInfo.UUID) && devUID.equalsIgnoreCase(deviceInfo.UID)) {
                mDevice = deviceInfo;
                break;
            }
        }
        for (MyCamera myCamera : MainActivity.cameraList) {
            if (devUUID.equalsIgnoreCase(myCamera.getUUID()) && devUID.equalsIgnoreCase(myCamera.getUID())) {
                mCamera = myCamera;
                break;
            }
        }

        /*------------------------------------标题控件----------------------------------------*/
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The empty toolbar title avoids a duplicate, because the heading is shown in a separate
        // TextView.
        toolbar.setTitle("");
        TextView tv = (TextView) findViewById(R.id.title);
        tv.setText(getResources().getString(R.string.push_set));
        toolbar.setNavigationIcon(R.drawable.ic_ab_up_white);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        /*-----------------------------------------------------------------------------------*/

        pushA = (CheckBox) findViewById(R.id.pushA);
        pushB = (CheckBox) findViewById(R.id.pushB);
        pushA.setText(R.string.pushA);
        pushB.setText(R.string.pushB);
        // Without a matching camera, no request is sent, the boxes are never filled from the
        // camera and isGetParams stays false.
        if (mCamera != null) {
            mCamera.registerIOTCListener(PushSetActvity.this);
            // sendIOCtrl runs in a background task, off the main thread. The request carries the
            // get-params command, the push-config subcommand and a single zero byte.
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    //获取推送配置参数
                    mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ, ZILINKEXTCMD.
                            SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS, ZILINKEXTCMD.ZILINK_DBELL_PARAMS_PUSHCFG, new byte[]{0}));
                    return null;
                }
            }.execute();
        }


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCamera != null) mCamera.unregisterIOTCListener(PushSetActvity.this);
                // Nulling the handler makes receiveIOCtrlData drop any reply that arrives after
                // this.
                handler = null;
                finish();
            }
        });

        pushA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any check change, including setChecked from the handler, stores exactly 1 or 0.
                if (isChecked) pushAEnable = 1;
                else pushAEnable = 0;
            }
        });
        pushB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) pushBEnable = 1;
                else pushBEnable = 0;
            }
        });
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape, the same navigation listener as in onCreate is set again, so Up
            // behaves the same in both orientations.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCamera != null) mCamera.unregisterIOTCListener(PushSetActvity.this);
                    handler = null;
                    finish();
                }
            });
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering here covers every way the activity can end, including those that skip the
        // navigation and back handlers.
        if (mCamera != null) mCamera.unregisterIOTCListener(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The superclass call already finishes the activity; the listener is then removed and the
        // handler cleared so no reply is posted.
        super.onBackPressed();
        if (mCamera != null) mCamera.unregisterIOTCListener(this);
        handler = null;
        finish();
    }

    /**
     * Frame, session and channel callbacks have nothing to do on this screen; only control replies
     * matter.
     */
    @Override
    public void receiveFrameData(Camera camera, int sessionChannel, Bitmap bmp) {

    }

    @Override
    public void receiveFrameInfo(Camera camera, int sessionChannel, long bitRate, int frameRate, int onlineNm,
            int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {

    }

    @Override
    public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode) {

    }

    @Override
    public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
        // Only replies from this screen's camera are handled. The data is posted to the handler,
        // which runs on the main thread that created it, so the checkboxes are touched only there.
        // Read once: leaving the screen clears the field on the main thread.
        Handler handler = this.handler;
        if (mCamera == camera && handler != null) {
            // The message type goes in "what" so the handler can switch on it. The payload and
            // channel travel in the bundle.
            Bundle bundle = new Bundle();
            bundle.putInt("sessionChannel", sessionChannel);
            bundle.putByteArray("data", data);
            Message msg = new Message();
            msg.what = avIOCtrlMsgType;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The values sent are whatever the checkboxes hold, each 1 or 0, plus a trailing 0
        // argument.
        if (isGetParams && mCamera != null) {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    System.out.println("pushBEnable = " + pushBEnable);
                    mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ,
                            ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_SET_PARAMS, ZILINKEXTCMD.ZILINK_DBELL_PARAMS_PUSHCFG,
                                    ZILINKEXTCMD.ZILINKDBELLDATAPUSHCFG.parseContent(pushAEnable, pushBEnable, 0)));
                    return null;
                }
            }.execute();
        }
        // The activity finishes whether or not a request was sent.
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Created during field initialisation on the main thread with no Looper argument, so it binds
     * to the main looper, and its messages can safely touch the views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("data");
            switch (msg.what) {
                case ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_RESP:
                    if (data == null) break;
                    // Fields are little-endian ints: command at offset 0, subcommand at 8, and
                    // push A and B at 24 and 28. For example, bytes 01 00 00 00 at offset 24 read
                    // as 1.
                    int cmd = Packet.byteArrayToInt_Little(data, 0);
                    int subCmd = Packet.byteArrayToInt_Little(data, 8);

                    // A get reply for another command or subcommand is ignored and leaves the
                    // boxes unchanged.
                    if (cmd != ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS || subCmd != ZILINKEXTCMD.ZILINK_DBELL_PARAMS_PUSHCFG) break;

                    pushAEnable = Packet.byteArrayToInt_Little(data, 24);
                    pushBEnable = Packet.byteArrayToInt_Little(data, 28);
                    // Any nonzero value counts as enabled and checks a box. When setChecked changes
                    // the state it fires the listeners above, which rewrite the field as 1 or 0.
                    if (pushAEnable == 0) {
                        pushA.setChecked(false);
                    } else {
                        pushA.setChecked(true);
                    }

                    if (pushBEnable == 0) {
                        pushB.setChecked(false);
                    } else {
                        pushB.setChecked(true);
                    }

                    // The boxes are enabled and sets allowed only once real values from the camera
                    // are shown.
                    pushA.setEnabled(true);
                    pushB.setEnabled(true);
                    isGetParams = true;
                    break;
                case ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_RESP:
                    if (data == null) {
                        break;
                    }
                    // A set reply carries the command at 0, a result code at 4 and the subcommand
                    // at 8. Only a matching command and subcommand with result 0 count as success.
                    int setCmd = Packet.byteArrayToInt_Little(data, 0);
                    int result = Packet.byteArrayToInt_Little(data, 4);
                    int setSubCmd = Packet.byteArrayToInt_Little(data, 8);

                    if (setCmd != ZILINKEXTCMD.ZILINK_DBELL_SET_PARAMS || setSubCmd != ZILINKEXTCMD.ZILINK_DBELL_PARAMS_PUSHCFG || result != 0) {
                        Toast.makeText(PushSetActvity.this, PushSetActvity.this.getResources().getString(R.string.tips_set_fail)
                                , Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(PushSetActvity.this, PushSetActvity.this.getResources().getString(R.string.tips_set_seccuss)
                                , Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };


}
