/*
 * Lets the user view and edit the three whitelist accounts stored on a doorbell device: an admin
 * slot and two user slots. onCreate finds the device record and camera connection that match the
 * UUID and UID passed in the intent, registers as the camera's listener, and requests the user
 * configuration on a background task. The reply arrives through receiveIOCtrlData and goes to the
 * handler on the main thread, which parses it into mDevice.userInfos, shows the names in the three
 * rows and marks the list as loaded. Tapping a row opens a dialog that edits that slot in memory
 * only. Choosing a menu item encodes all three slots, sends them back and closes the screen.
 */
package com.calterel.doorbell;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calterel.doorbell.bean.DeviceInfo;
import com.calterel.doorbell.bean.WhiteListInfo;
import com.calterel.doorbell.extcmd.ZILINKEXTCMD;
import com.calterel.doorbell.utils.Utils;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

/**
 * Implements the camera listener so the device's control replies reach receiveIOCtrlData; the
 * frame, session and channel callbacks are empty.
 */
public class WhiteListSetActivity extends AppCompatActivity implements IRegisterIOTCListener {

    /**
     * Stays null if no camera in MainActivity.cameraList matches; then no request is sent and a
     * menu selection only closes the screen.
     */
    private Camera mCamera;

    /**
     * The userInfos array holds the three slots at indexes 0, 1 and 2. The handler overwrites it
     * from device replies and the dialog edits it in place.
     */
    private DeviceInfo mDevice;

    private EditText pwd;
    private Toolbar toolbar;

    private App app;
    private volatile boolean isModify1;
    private volatile boolean isModify2;
    private volatile boolean isModify3;
    private RelativeLayout adminLayout;
    private RelativeLayout user1Layout;
    private RelativeLayout user2Layout;
    private TextView adminText;
    private TextView user1Text;
    private TextView user2Text;
    private EditText userName;
    /**
     * Holds the dialog most recently opened by editDialog; its buttons dismiss it through this
     * field.
     */
    private AlertDialog dialog;
    /**
     * Set once a complete user list has been parsed; until then a menu selection sends nothing, so
     * slots that were never loaded are not written back.
     */
    private volatile boolean isGetParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_white_list);

        // The intent must carry both dev_uuid and dev_uid; if either is missing, the
        // equalsIgnoreCase calls below throw.
        Bundle bundle = getIntent().getExtras();
        String devUUID = bundle.getString("dev_uuid");
        String devUID = bundle.getString("dev_uid");

        // Both lookups match UUID and UID together, ignoring case, and keep the first hit; mDevice
        // is used later without a null check, so a match is assumed.
        for (DeviceInfo deviceInfo : MainActivity.deviceList) {
            if (devUUID.equalsIgnoreCase(deviceInfo.UUID) && devUID.equalsIgnoreCase(deviceInfo.UID)) {
                mDevice = deviceInfo;
                break;
            }
        }

        for (MyCamera camera : MainActivity.cameraList) {
            if (devUUID.equalsIgnoreCase(camera.getUUID()) && devUID.equalsIgnoreCase(camera.getUID())) {
                mCamera = camera;
                break;
            }
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getResources().getString(R.string.white_list_set));
        toolbar.setNavigationIcon(R.drawable.ic_ab_up_white);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        adminLayout = (RelativeLayout) findViewById(R.id.admin_layout);

        user1Layout = (RelativeLayout) findViewById(R.id.user1_layout);

        user2Layout = (RelativeLayout) findViewById(R.id.user2_layout);

        adminText = (TextView) findViewById(R.id.admin);

        user1Text = (TextView) findViewById(R.id.user1);

        user2Text = (TextView) findViewById(R.id.user2);


        // The listener is registered before the request is sent so the reply has a receiver. The
        // send runs on an AsyncTask to keep the network call off the main thread.
        if (mCamera != null) {
            mCamera.registerIOTCListener(WhiteListSetActivity.this);
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    // Request the user list from the device
                    mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS, ZILINKEXTCMD.ZILINK_DBELL_PARAMS_USERCFG, new byte[]{0}));
                    return null;
                }
            }.execute();
        }

        // Each row passes the slot index the dialog edits: 0 for the admin row, 1 and 2 for the
        // user rows.
        adminLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editDialog(0);
            }
        });
        user1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editDialog(1);
            }
        });
        user2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editDialog(2);
            }
        });

        // Leaving by the up arrow unregisters and nulls the handler before finishing, so replies
        // that arrive while the activity closes are dropped in receiveIOCtrlData.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCamera != null) {
                    mCamera.unregisterIOTCListener(WhiteListSetActivity.this);
                }
                handler = null;
                finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In landscape the same up-arrow listener as in onCreate is installed again; portrait
        // leaves it as it is.
        if (WhiteListSetActivity.this.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCamera != null) {
                        mCamera.unregisterIOTCListener(WhiteListSetActivity.this);
                    }
                    handler = null;
                    finish();
                }
            });
        } else if (WhiteListSetActivity.this.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity first; the cleanup after it matches the
        // up-arrow path, and onDestroy repeats it.
        super.onBackPressed();
        if (mCamera != null) {
            mCamera.unregisterIOTCListener(this);
        }
        handler = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        if (mCamera != null) {
            mCamera.unregisterIOTCListener(this);
        }
        handler = null;
        super.onDestroy();
    }


    /**
     * Builds a dialog for slot i with name, new password and confirm fields. Confirm dismisses the
     * dialog first, then checks that the trimmed name is not empty and differs from the other two
     * slots' names, then that both password fields match. Any failed check shows a toast and
     * leaves the slot unchanged. Two empty password fields count as a match. Only mDevice is
     * updated: nothing is sent and the row label is not refreshed here.
     */
    private void editDialog(final int i) {
        View view = getLayoutInflater().inflate(R.layout.white_list_dialog, null);

        final EditText user_name = (EditText) view.findViewById(R.id.user_name);
        final EditText new_pwd = (EditText) view.findViewById(R.id.new_pwd);
        final EditText confirm_pwd = (EditText) view.findViewById(R.id.confirm_pwd);
        Button cansel = (Button) view.findViewById(R.id.cancel);
        Button confirm = (Button) view.findViewById(R.id.confirm);

        cansel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String newPwd = new_pwd.getText().toString().trim();
                String confirmPwd = confirm_pwd.getText().toString().trim();
                String userName = user_name.getText().toString().trim();
                if (TextUtils.isEmpty(userName)) {
                    Toast.makeText(WhiteListSetActivity.this, getResources().getString(R.string.name_no_null), Toast.LENGTH_SHORT).show();
                } else {
                    // Each branch compares against the other two slots only, so re-entering the
                    // slot's own current name passes. For i == 1, if slot 0 already has the typed
                    // name, the toast shows and return skips the password step. The entries are
                    // dereferenced, so all three must already be populated.
                    if (i == 0) {
                        if (mDevice.userInfos[1].name.equals(userName) || mDevice.userInfos[2].name.equals(userName)) {
                            Toast.makeText(WhiteListSetActivity.this, getResources().getString(R.string.name_used), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else if (i == 1) {
                        if (mDevice.userInfos[0].name.equals(userName) || mDevice.userInfos[2].name.equals(userName)) {
                            Toast.makeText(WhiteListSetActivity.this, getResources().getString(R.string.name_used), Toast.LENGTH_SHORT).show();
                            return;

                        }
                    } else if (i == 2) {
                        if (mDevice.userInfos[0].name.equals(userName) || mDevice.userInfos[1].name.equals(userName)) {
                            Toast.makeText(WhiteListSetActivity.this, getResources().getString(R.string.name_used), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // Name and password are written together only on a match, so a mismatch keeps
                    // the old name as well.
                    if (newPwd.equals(confirmPwd)) {
                        mDevice.userInfos[i].name = userName;
                        mDevice.userInfos[i].pwd = newPwd;
                    } else {
                        Toast.makeText(WhiteListSetActivity.this, getResources().getString(R.string.new_pwd_diffrent), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // A new builder runs on each call, so every tap creates a fresh dialog and replaces the
        // dialog field.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Any menu item triggers the save. Once the list has loaded, the three slots are encoded and
     * sent on a background task, and the screen finishes either way. The task reads mDevice when
     * it runs, so the edits made before the selection are what get sent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (isGetParam && mCamera != null) {
            new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] params) {
                    // Each encoded record takes 204 bytes, so the payload is 612 bytes with slot i
                    // at offset i * 204; slot 2 starts at 408. The copy takes exactly 204 bytes
                    // from each encoded record, so each must be at least that long or arraycopy
                    // throws.
                    int size = 204;
                    byte[] userIfos = new byte[size * 3];

                    for (int i = 0; i < 3; i++) {
                        // getBytes uses the platform default charset. Priority is carried over
                        // unchanged from the loaded record, because the dialog never edits it.
                        byte[] userIfo = ZILINKEXTCMD.ZILINKDBELLDATAUSERCFG.parseContent(
                                mDevice.userInfos[i].dwPriority,
                                mDevice.userInfos[i].name.getBytes(),
                                mDevice.userInfos[i].pwd.getBytes());
                        System.arraycopy(userIfo, 0, userIfos, i * size, size);
                    }

                    // Send the edited user list back to the device
                    mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_SET_PARAMS, ZILINKEXTCMD.ZILINK_DBELL_PARAMS_USERCFG, userIfos));

                    return null;
                }
            }.execute();
        }
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void receiveFrameData(Camera camera, int sessionChannel, Bitmap bmp) {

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
        // Replies from other cameras are ignored. Posting to the handler moves the view updates
        // onto the thread that created it, which is the main thread because the activity is
        // constructed there.
        // Read once: leaving the screen clears the field on the main thread.
        Handler handler = this.handler;
        if (mCamera == camera && handler != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("sessionChannel", sessionChannel);
            bundle.putByteArray("data", data);
            Message msg = new Message();
            msg.what = avIOCtrlMsgType;
            msg.setData(bundle);
            handler.sendMessage(msg);

        }
    }

    /**
     * Runs on the main thread, where it parses device replies and updates the views. msg.what
     * carries the IO control type and the bundle carries the raw reply bytes.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("data");
            switch (msg.what) {
                case ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_RESP: {
                    // The first 12 bytes hold little-endian ints: the command at offset 0 and the
                    // sub-command at offset 8.
                    if (data != null && data.length >= 12) {
                        int cmd = Packet.byteArrayToInt_Little(data, 0);
                        int subCmd = Packet.byteArrayToInt_Little(data, 8);
                        // Only a user-config reply long enough for three records is parsed: at
                        // least 24 header bytes plus 3 * 204, which is 636 bytes. A shorter reply
                        // is ignored and isGetParam stays false.
                        if (cmd == ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS && subCmd == ZILINKEXTCMD.ZILINK_DBELL_PARAMS_USERCFG && data.length >= 24 + 3 * 204) {//获取用户参数返回
                            int size = 204;
                            int pos = 24;
                            // The three buffers are reused for every record; each copy fills them
                            // completely, so no bytes carry over from the previous record.
                            byte[] user = new byte[size];
                            byte[] name = new byte[32];
                            byte[] pwd = new byte[32];
                            // Record i starts at 24 + i * 204, so record 2 is at 432. Inside a
                            // record, the priority is the little-endian int at offset 8, the name
                            // is the 32 bytes at 12 and the password is the 32 bytes at 44.
                            // Utils.getString turns each fixed-size field into a string.
                            for (int i = 0; i < 3; i++) {
                                System.arraycopy(data, i * size + pos, user, 0, size);
                                //用户参数信息
                                WhiteListInfo userIfno = new WhiteListInfo();
                                userIfno.dwPriority = Packet.byteArrayToInt_Little(user, 8);

                                System.arraycopy(user, 12, name, 0, 32);
                                userIfno.name = Utils.getString(name);

                                System.arraycopy(user, 44, pwd, 0, 32);
                                userIfno.pwd = Utils.getString(pwd);

                                // Each parsed record replaces the slot object, so an unsent edit
                                // to that slot is lost when a reply arrives.
                                mDevice.userInfos[i] = userIfno;

                                if (i == 0) {
                                    adminText.setText(mDevice.userInfos[0] != null ? mDevice.userInfos[0].name : "");
                                }
                                if (i == 1) {
                                    user1Text.setText(mDevice.userInfos[1] != null ? mDevice.userInfos[1].name : "");
                                }
                                if (i == 2) {
                                    user2Text.setText(mDevice.userInfos[2] != null ? mDevice.userInfos[2].name : "");
                                }
                            }
                            // Set only after all three slots are filled, which lets the save path
                            // send the list; the rows are enabled at the same point.
                            isGetParam = true;
                            adminLayout.setEnabled(true);
                            user1Layout.setEnabled(true);
                            user2Layout.setEnabled(true);
                        }
                    }
                }
                break;
                // For a set reply, the first three ints are read but nothing is stored or shown,
                // so the save result does not reach the user.
                case ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_RESP: {
                    if (data != null && data.length >= 12) {
                        Packet.byteArrayToInt_Little(data, 0);
                        Packet.byteArrayToInt_Little(data, 4);
                        Packet.byteArrayToInt_Little(data, 8);
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

}
