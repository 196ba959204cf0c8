/*
 * Shows an incoming doorbell call for one device. It finds the device's camera and DeviceInfo by
 * UUID in MainActivity's shared lists. It then connects the camera off the main thread if its
 * session is down, starts video into the Monitor view, loops a ringtone and counts down a ring
 * timeout. Hanging up sends a hang-up command and closes the screen; answering sends a call
 * response and passes the device's details to LiveActivity. IO-control replies reach the UI thread
 * through the handler, where a doorbell-stop event ends the call and a parameter reply refreshes
 * the stored timing. A new intent hangs up the current call and repeats the whole setup for the
 * device it names.
 */
package com.calterel.doorbell;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calterel.doorbell.bean.DeviceInfo;
import com.calterel.doorbell.bean.TimeInfo;
import com.calterel.doorbell.extcmd.ZILINKEXTCMD;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.Packet;

/**
 * Registered as the camera's listener so that frame and IO-control callbacks reach it. The
 * hang-up, answer, timeout and stop-event paths each unregister it before calling finish.
 */
public class ICallActivity extends AppCompatActivity implements IRegisterIOTCListener {

    /**
     * Picked from MainActivity.cameraList by a case-insensitive UUID match. It stays null when
     * nothing matches, and then no connect or command is sent.
     */
    private MyCamera mCamera;
    /**
     * Null whenever no tone is playing, so stopRingtone can be called any number of times.
     */
    private MediaPlayer mMediaPlayer;

    private String mDevUID;
    /**
     * UUID from the intent's "dev_uuid" extra; it is the key for both the camera lookup and the
     * device lookup.
     */
    private String mDevUUID;

    private TextView title;
    private ImageView hangUp, answerCall;
    private LinearLayout progressView;

    private Monitor monitor = null;

    /**
     * Shared DeviceInfo for the same UUID. It supplies the UID, view credentials, channel index,
     * nickname and ring timing used throughout.
     */
    private DeviceInfo mDevice;

    /**
     * Runs on the main thread and decodes the IO-control messages posted by receiveIOCtrlData. It
     * also drives timeRunnable's one-second ticks, so removeCallbacks on it stops the countdown.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            // Resolves the DeviceInfo and camera again from the UUID stored in the message; each
            // stays null when no entry in the shared lists matches.
            String requestDevice = bundle.getString("requestDevice");
            bundle.getInt("sessionChannel");
            byte[] data = bundle.getByteArray("data");
            int i;
            DeviceInfo devInfo = null;
            MyCamera camera = null;
            for (i = 0; i < MainActivity.deviceList.size(); i++) {
                if (MainActivity.deviceList.get(i).UUID.equalsIgnoreCase(requestDevice)) {
                    devInfo = MainActivity.deviceList.get(i);
                    break;
                }
            }
            for (i = 0; i < MainActivity.cameraList.size(); i++) {
                if (MainActivity.cameraList.get(i).getUUID().equalsIgnoreCase(requestDevice)) {
                    camera = MainActivity.cameraList.get(i);
                    break;
                }
            }
            // msg.what holds the IO-control message type copied in receiveIOCtrlData.
            switch (msg.what) {
            //事件通知
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_EVENT_REPORT: {
                    if (data != null) {
                        Packet.byteArrayToInt_Little(data, 12);
                        // The event code is the little-endian int at byte offset 16 of the report.
                        int event = Packet.byteArrayToInt_Little(data, 16);
                        // Only the doorbell-stop event is acted on. Timer, ringtone and video are
                        // stopped through quit, then the listener is removed before the screen
                        // closes.
                        if (event == ZILINKEXTCMD.AVIOCTRL_EVENT_DOORBELL_STOP) {
                            quit();
                            camera.unregisterIOTCListener(ICallActivity.this);
                            finish(); //挂断
                        }
                    }
                }
                break;
                //扩展命令返回
                case ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_RESP: {
                    if (data != null) {
                        // Command id sits at offset 0 and sub-command at offset 8, both
                        // little-endian.
                        int cmdId = Packet.byteArrayToInt_Little(data, 0);
                        int subCmd = Packet.byteArrayToInt_Little(data, 8);
                        // Timing values are taken only from a 9002 reply with sub-command 1. They are
                        // three little-endian ints at offsets 32, 36 and 40.
                        if (cmdId == ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS && subCmd == ZILINKEXTCMD.ZILINK_DBELL_PARAMS_SYSTEMCFG) {
                            int liveTime = Packet.byteArrayToInt_Little(data, 32);
                            int talkTime = Packet.byteArrayToInt_Little(data, 36);
                            int talkWaitTime = Packet.byteArrayToInt_Little(data, 40);

                            // The record is created on the first reply and overwritten field by
                            // field afterwards. Other readers of the same shared DeviceInfo
                            // therefore see the new values.
                            if (devInfo.timeInfo == null) {
                                TimeInfo timeInfo = new TimeInfo();
                                timeInfo.liveTime = liveTime;
                                timeInfo.talkTime = talkTime;
                                timeInfo.talkWaitTime = talkWaitTime;
                                devInfo.timeInfo = timeInfo;
                            } else {
                                devInfo.timeInfo.liveTime = liveTime;
                                devInfo.timeInfo.talkTime = talkTime;
                                devInfo.timeInfo.talkWaitTime = talkWaitTime;
                            }
                        }

                        // Runs for every ext reply, not only the params one. A missing record or a
                        // zero wait falls back to 60 seconds, then the seconds already rung are
                        // subtracted. Example: talkWaitTime 45 and mDoneTime 10 give 35.
                        time = (mDevice.timeInfo == null || mDevice.timeInfo.talkWaitTime == 0) ? 60 : mDevice.timeInfo.talkWaitTime;
                        time -= mDoneTime;

                        if (mDevice != null && mDevice.equals(devInfo)) {

                        }
                    }

                }
                break;
            }
        }

    };

    /**
     * Seconds left before the call times out; timeRunnable counts it down. It can start at zero or
     * below when mDoneTime reaches the wait, and then the call ends on the first tick.
     */
    private int time = 60;

    /**
     * Comes from the intent's "done_time" long extra, cast to int; zero when the extra is absent.
     */
    private int mDoneTime = 0; //已经响过的时间

    /**
     * Posted on handler one second after setup and reposts itself every second. When time runs out
     * it ends the call like a hang-up but sends no hang-up command.
     */
    private Runnable timeRunnable = new Runnable() {
        public void run() {
            // The check comes before the decrement. With time 3, the runs leave 2, 1, 0, and the
            // fourth run ends the call about four seconds after posting.
            if (time <= 0) {
                quit();
                mCamera.unregisterIOTCListener(ICallActivity.this);
                finish();
                return;
            }
            time--;
            handler.postDelayed(this, 1000);
        }

    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // The window feature must be requested before setContentView. The flags let the call show
        // over the lock screen, dismiss the keyguard, wake the display and keep it on.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.icall);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            mDevUID = bundle.getString("dev_uid");
            mDevUUID = bundle.getString("dev_uuid");

            mDoneTime = (int) bundle.getLong("done_time", 0);
        }

        // Linear case-insensitive search in which the first match wins; later duplicates are
        // ignored.
        for (int i = 0; i < MainActivity.cameraList.size(); i++) {
            if (MainActivity.cameraList.get(i).getUUID().equalsIgnoreCase(mDevUUID)) {
                mCamera = MainActivity.cameraList.get(i);
                break;
            }
        }

        for (int i = 0; i < MainActivity.deviceList.size(); i++) {
            if (MainActivity.deviceList.get(i).UUID.equalsIgnoreCase(mDevUUID)) {
                mDevice = MainActivity.deviceList.get(i);
                break;
            }

        }

        if (mCamera != null) {

            mCamera.setSupportStream((byte) 0);
            mCamera.registerIOTCListener(this);

            // Connection work runs on a background thread. If the session is down it connects with
            // the UID and password, starts the default AV channel with the view account, and asks
            // for stream support and device info. startShow then begins video on the device's
            // channel.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    mCamera.registerIOTCListener(ICallActivity.this);

                    if (!mCamera.isSessionConnected()) {
                        mCamera.connect(mDevice.UID, mDevice.View_Password);
                        mCamera.start(Camera.DEFAULT_AV_CHANNEL, mDevice.View_Account, mDevice.View_Password);
                        mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
                        mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
                    }

                    mCamera.startShow(mDevice.ChannelIndex);

                    return null;
                }

            }.execute();
        }

        title = (TextView) this.findViewById(R.id.title);
        hangUp = (ImageView) this.findViewById(R.id.hang_up);
        answerCall = (ImageView) this.findViewById(R.id.answer_call);
        progressView = (LinearLayout) this.findViewById(R.id.progressLayout);

        monitor = (Monitor) this.findViewById(R.id.monitor);

        // From here on mDevice must be non-null, because the title, monitor, listeners and timer
        // all read it.
        title.setText(mDevice.NickName);

        monitor.setMaxZoom(3.0f);
        monitor.attachCamera(mCamera, mDevice.ChannelIndex);

        // Sends the hang-up ext command with sub-command 0 and no payload. quit then stops the
        // timer, ringtone and video before the screen closes.
        hangUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (mCamera != null) {
                    mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_CMD_HANGUP, 0, null));
                }

                quit();

                mCamera.unregisterIOTCListener(ICallActivity.this);
                finish(); //挂断
            }
        });

        answerCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Cancels the countdown and ringtone but, unlike quit, does not stop the video
                // here. onPause detaches the monitor and stops the show as the screen goes away.
                handler.removeCallbacks(timeRunnable);
                timeRunnable = null;

                stopRingtone();

                if (mCamera != null) {
                    // The call response payload carries the value 1 and the view account's bytes
                    // in the platform default charset.
                    mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_CMD_CALLRESP, 0, ZILINKEXTCMD.ZILINKDBELLCTRLCALLRESP.parseContent(1, mDevice.View_Account.getBytes())));
                }

                mCamera.unregisterIOTCListener(ICallActivity.this);

                // Passes the device's identity, credentials and channel to LiveActivity, with
                // isTalkTime set true for this path.
                Bundle bundle = new Bundle();
                bundle.putString("dev_uid", mDevice.UID);
                bundle.putString("dev_uuid", mDevice.UUID);
                bundle.putString("dev_nickname", mDevice.NickName);
                bundle.putString("view_acc", mDevice.View_Account);
                bundle.putString("view_pwd", mDevice.View_Password);
                bundle.putInt("camera_channel", mDevice.ChannelIndex);
                bundle.putBoolean("isTalkTime", true);

                Intent itent = new Intent(ICallActivity.this, LiveActivity.class);
                itent.putExtras(bundle);
                startActivity(itent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });


        startRingtone();

        // Same ring-time formula as in the handler; the first tick is then scheduled one second
        // out.
        time = (mDevice.timeInfo == null || mDevice.timeInfo.talkWaitTime == 0) ? 60 : mDevice.timeInfo.talkWaitTime;
        time -= mDoneTime;
        handler.postDelayed(timeRunnable, 1000);
    }

    /**
     * Restarts the show and reattaches the monitor each time the screen comes back to the
     * foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mCamera != null) {
            mCamera.startShow(mDevice.ChannelIndex);
        }

        if (monitor != null)
            monitor.attachCamera(mCamera, mDevice.ChannelIndex);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (monitor != null)
            monitor.deattachCamera();

        if (mCamera != null) {
            mCamera.stopShow(mDevice.ChannelIndex);
        }
    }

    @Override
    public void receiveFrameData(final Camera camera, int avChannel, Bitmap bmp) {
        if (bmp != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Frame statistics and session and channel results are not used by this screen.
     */
    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate,
                                 int onlineNm, int frameCount, int incompleteFrameCount) {
    }

    @Override
    public void receiveSessionInfo(final Camera camera, int resultCode) {
    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel,
                                  int avIOCtrlMsgType, byte[] data) {
        if (data != null && mCamera == camera) {
            Bundle bundle = new Bundle();
            bundle.putString("requestDevice", ((MyCamera) camera).getUUID());
            bundle.putInt("avChannel", avChannel);
            bundle.putByteArray("data", data);
            Message msg = handler.obtainMessage();
            msg.what = avIOCtrlMsgType;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        startRingtone();

        // Cancels the running countdown so that only one chain of ticks exists after the repost
        // below.
        handler.removeCallbacks(timeRunnable);

        if (mCamera != null) {
            mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_CMD_HANGUP, 0, null));
            mCamera.unregisterIOTCListener(this);
        }

        // If the new intent has no extras, the previous UID, UUID and done time stay in place.
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            mDevUID = bundle.getString("dev_uid");
            mDevUUID = bundle.getString("dev_uuid");

            mDoneTime = (int) bundle.getLong("done_time", 0);
        }

        for (int i = 0; i < MainActivity.cameraList.size(); i++) {
            if (MainActivity.cameraList.get(i).getUUID().equalsIgnoreCase(mDevUUID)) {
                mCamera = MainActivity.cameraList.get(i);
                break;
            }
        }

        for (int i = 0; i < MainActivity.deviceList.size(); i++) {
            if (MainActivity.deviceList.get(i).UUID.equalsIgnoreCase(mDevUUID)) {
                mDevice = MainActivity.deviceList.get(i);
                break;
            }

        }

        if (mCamera != null) {

            mCamera.setSupportStream((byte) 0);

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    mCamera.registerIOTCListener(ICallActivity.this);

                    if (!mCamera.isSessionConnected()) {
                        mCamera.connect(mDevice.UID, mDevice.View_Password);
                        mCamera.start(Camera.DEFAULT_AV_CHANNEL, mDevice.View_Account, mDevice.View_Password);
                        mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
                        mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
                    }

                    // Only this path asks for the system-config parameters. Their wait time comes
                    // back through the handler, which resets the countdown.
                    mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS, ZILINKEXTCMD.ZILINK_DBELL_PARAMS_SYSTEMCFG, null));

                    mCamera.startShow(mDevice.ChannelIndex);

                    return null;
                }

            }.execute();
        }

        title.setText(mDevice.NickName);

        monitor.setMaxZoom(3.0f);
        monitor.attachCamera(mCamera, mDevice.ChannelIndex);

        startRingtone();

        time = (mDevice.timeInfo == null || mDevice.timeInfo.talkWaitTime == 0) ? 60 : mDevice.timeInfo.talkWaitTime;
        time -= mDoneTime;
        handler.postDelayed(timeRunnable, 1000);
    }

    /**
     * Stops any current player, then creates a new looping one from the chosen raw resource and
     * starts it in onPrepared. On an error the player is released and mMediaPlayer cleared, so
     * stopRingtone will not touch it again.
     */
    private void startRingtone() {

        int resId = getRingtoneUri();

        // A stored value of -1 turns the ringtone off.
        if (resId != -1) {

            this.stopRingtone();

            mMediaPlayer = MediaPlayer.create(this, resId);
            mMediaPlayer.setLooping(true);
            mMediaPlayer
                    .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            try {
                                // An IllegalStateException from start is swallowed, which leaves
                                // the tone silent.
                                mediaPlayer.start();
                            } catch (IllegalStateException e) {
                            }
                        }
                    });

            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mp.stop();
                    mp.reset();
                    mp.release();
                    mMediaPlayer = null;
                    return true;
                }
            });
        }
    }

    /**
     * Stops, resets and releases the player, then clears the field. If stop throws
     * IllegalStateException, the later steps are skipped and mMediaPlayer stays set.
     */
    public void stopRingtone() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;

            } catch (IllegalStateException e) {

            }
        }
    }

    /**
     * Reads the resource id saved under "music" in the "musicPath" preferences and falls back to
     * R.raw.shix. The value is a raw resource id, not a URI.
     */
    private int getRingtoneUri() {
        int resId = this.getSharedPreferences("musicPath", AppCompatActivity.MODE_PRIVATE).getInt("music", R.raw.shix);

        return resId;
    }

    /**
     * Shared teardown for ending a call. It cancels the countdown, stops the ringtone, then
     * detaches the monitor and stops the show on a background thread. Callers unregister the
     * listener and finish afterwards.
     */
    private void quit() {
        handler.removeCallbacks(timeRunnable);
        timeRunnable = null;

        stopRingtone();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (monitor != null)
                    monitor.deattachCamera();

                mCamera.stopShow(mDevice.ChannelIndex);
                return null;
            }
        }.execute();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.icall);

            title = (TextView) this.findViewById(R.id.title);
            hangUp = (ImageView) this.findViewById(R.id.hang_up);
            answerCall = (ImageView) this.findViewById(R.id.answer_call);

            progressView = (LinearLayout) this.findViewById(R.id.progressLayout);

            monitor = (Monitor) this.findViewById(R.id.monitor);

            title.setText(mDevice.NickName);

            monitor.setMaxZoom(3.0f);
            monitor.attachCamera(mCamera, mDevice.ChannelIndex);

            // setContentView creates new view objects that have no click listeners, so both
            // buttons must be wired again.
            hangUp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (mCamera != null) {
                        mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_CMD_HANGUP, 0, null));
                    }

                    quit();

                    mCamera.unregisterIOTCListener(ICallActivity.this);
                    finish(); //挂断
                }
            });

            answerCall.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    handler.removeCallbacks(timeRunnable);
                    timeRunnable = null;

                    stopRingtone();

                    if (mCamera != null) {
                        mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_CMD_CALLRESP, 0, ZILINKEXTCMD.ZILINKDBELLCTRLCALLRESP.parseContent(1, mDevice.View_Account.getBytes())));
                    }

                    mCamera.unregisterIOTCListener(ICallActivity.this);

                    Bundle bundle = new Bundle();
                    bundle.putString("dev_uid", mDevice.UID);
                    bundle.putString("dev_uuid", mDevice.UUID);
                    bundle.putString("dev_nickname", mDevice.NickName);
                    bundle.putString("view_acc", mDevice.View_Account);
                    bundle.putString("view_pwd", mDevice.View_Password);
                    bundle.putInt("camera_channel", mDevice.ChannelIndex);
                    bundle.putBoolean("isTalkTime", true);

                    Intent itent = new Intent(ICallActivity.this, LiveActivity.class);
                    itent.putExtras(bundle);
                    startActivity(itent);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    finish();
                }
            });

        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Same steps as the landscape branch. A change made in one branch must be copied to
            // the other and to onCreate.
            setContentView(R.layout.icall);

            title = (TextView) this.findViewById(R.id.title);
            hangUp = (ImageView) this.findViewById(R.id.hang_up);
            answerCall = (ImageView) this.findViewById(R.id.answer_call);
            progressView = (LinearLayout) this.findViewById(R.id.progressLayout);

            monitor = (Monitor) this.findViewById(R.id.monitor);

            title.setText(mDevice.NickName);

            monitor.setMaxZoom(3.0f);
            monitor.attachCamera(mCamera, mDevice.ChannelIndex);

            hangUp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (mCamera != null) {
                        mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_CMD_HANGUP, 0, null));
                    }

                    quit();

                    mCamera.unregisterIOTCListener(ICallActivity.this);
                    finish(); //挂断
                }
            });

            answerCall.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    handler.removeCallbacks(timeRunnable);
                    timeRunnable = null;

                    stopRingtone();

                    if (mCamera != null) {
                        mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_CMD_CALLRESP, 0, ZILINKEXTCMD.ZILINKDBELLCTRLCALLRESP.parseContent(1, mDevice.View_Account.getBytes())));
                    }

                    mCamera.unregisterIOTCListener(ICallActivity.this);

                    Bundle bundle = new Bundle();
                    bundle.putString("dev_uid", mDevice.UID);
                    bundle.putString("dev_uuid", mDevice.UUID);
                    bundle.putString("dev_nickname", mDevice.NickName);
                    bundle.putString("view_acc", mDevice.View_Account);
                    bundle.putString("view_pwd", mDevice.View_Password);
                    bundle.putInt("camera_channel", mDevice.ChannelIndex);
                    bundle.putBoolean("isTalkTime", true);

                    Intent itent = new Intent(ICallActivity.this, LiveActivity.class);
                    itent.putExtras(bundle);
                    startActivity(itent);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    finish();
                }
            });

        }
    }
}
