/*
 * Lets the user view and change a doorbell's input and output interface settings. onCreate finds
 * the MyCamera matching the dev_uid and dev_uuid extras, registers this activity as its IOTC
 * listener and requests the current interface configuration on an AsyncTask. The reply arrives in
 * receiveIOCtrlData and is passed through handler to the main thread, which fills and enables the
 * radio groups and spinners and sets isGetParams. A menu selection then sends the four values back
 * as a set request and closes the screen. Leaving the screen unregisters the listener and clears
 * handler, so later replies are dropped.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calterel.doorbell.bean.DeviceInfo;
import com.calterel.doorbell.extcmd.ZILINKEXTCMD;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

public class InterfaceSetActivity extends AppCompatActivity implements IRegisterIOTCListener {


    private Toolbar toolbar;

    private DeviceInfo mDevice;
    private MyCamera mCamera;
    //输入接口设置
    private RadioGroup inputRadio;
    private RadioButton inputRadioOpen;
    private RadioButton inputRadioClose;
    //输出接口设置
    private RadioGroup outputRadio;
    private RadioButton outputRadioOpen;
    private RadioButton outputRadioClose;
    //接口关联
    private Spinner inputSpinner;
    private Spinner outputSpinner;

    /**
     * The value 1 means open and 2 means closed, whether set by the radio listeners or read from
     * the camera. A value of 0 means neither has happened yet. These fields are volatile because
     * they are written on the main thread and read by the AsyncTask that sends them.
     */
    private volatile int inputSta=0;
    private volatile int outputSta=0;
    /**
     * Each holds the spinner position plus one, so position 0 is sent as 1 and a value of 0 means
     * no selection has been made.
     */
    private volatile int inputRelation=0;
    private volatile int outputRelation=0;
    /**
     * Set only after a matching GET reply has filled the controls. Until then a menu selection
     * sends nothing, so the starting values of 0 are never written to the camera.
     */
    private volatile boolean isGetParams=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interface_set);

        Bundle bundle = this.getIntent().getExtras();
        // Both extras are required: getExtras() and the two strings are used without null checks.
        String uuid = bundle.getString("dev_uuid");
        String devUID = bundle.getString("dev_uid");
        // Both UUID and UID must match, ignoring case, and the first match wins. If no camera
        // matches, mCamera stays null, no request is sent and the controls stay disabled.
        for (DeviceInfo device : MainActivity.deviceList) {
            if (uuid.equalsIgnoreCase(device.UUID) && devUID.equalsIgnoreCase(device.UID)) {
                mDevice = device;
                break;
            }
        }
        for (MyCamera camera : MainActivity.cameraList) {
            if (uuid.equalsIgnoreCase(camera.getUUID()) && devUID.equalsIgnoreCase(camera.getUID())) {
                mCamera = camera;
                break;
            }
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getResources().getString(R.string.interface_set));
        toolbar.setNavigationIcon(R.drawable.ic_ab_up_white);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inputRadio=(RadioGroup)this.findViewById(R.id.input_relation_radio);
        inputRadioOpen=(RadioButton)this.findViewById(R.id.input_relation_open);
        inputRadioClose=(RadioButton)this.findViewById(R.id.input_relation_close);

        outputRadio=(RadioGroup)this.findViewById(R.id.output_interface_relation_radio);
        outputRadioOpen=(RadioButton)this.findViewById(R.id.output_relation_open);
        outputRadioClose=(RadioButton)this.findViewById(R.id.output_relation_close);

        inputSpinner=(Spinner)this.findViewById(R.id.input_relation_spinner);
        outputSpinner=(Spinner)this.findViewById(R.id.output_relation_spinner);

        //设置UI组件在初始化数据加载出来之前为不可编辑，当把数据从摄像机中获取到之后设置为可编辑
        inputRadio.setEnabled(false);
        outputRadio.setEnabled(false);
        inputRadioClose.setEnabled(false);
        inputRadioOpen.setEnabled(false);
        outputRadioClose.setEnabled(false);
        outputRadioOpen.setEnabled(false);
        inputSpinner.setEnabled(false);
        outputSpinner.setEnabled(false);

        if (mCamera != null) {
            // The listener is registered before the request goes out, so the reply has a receiver
            // when it comes back.
            mCamera.registerIOTCListener(InterfaceSetActivity.this);
            AsyncTask<Object,Object,Object> register_task= new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object[] params) {
                    //查询输入输出接口设置
                    byte nullCmd = 0;
                    // The request carries a single zero byte as its payload after the command and
                    // sub-command.
                    mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS, ZILINKEXTCMD.ZILINK_DBELL_PARAMS_INTERFACECFG, new byte[]{nullCmd}));
                    return null;
                }
            };

            register_task.execute();
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCamera != null) {
                    mCamera.unregisterIOTCListener(InterfaceSetActivity.this);
                }
                // Clearing handler makes receiveIOCtrlData drop any reply that arrives after this
                // point.
                handler = null;
                InterfaceSetActivity.this.finish();
            }

        });

        // RadioGroup.check in the handler also fires this listener, so loaded values go through
        // the same mapping as user clicks.
        inputRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(inputRadioOpen.getId()==checkedId){
                    inputSta=1;//打开
                }else if(inputRadioClose.getId()==checkedId){
                    inputSta=2;//关闭
                }
            }
        });
        outputRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(outputRadioOpen.getId()==checkedId){
                    outputSta=1;//打开
                }else if(outputRadioClose.getId()==checkedId){
                    outputSta=2;//关闭
                }
            }
        });
        inputSpinner.setAdapter(new ArrayAdapter<String>(this,R.layout.support_simple_spinner_dropdown_item,getResources().getStringArray(R.array.input_relation)));
        outputSpinner.setAdapter(new ArrayAdapter<String>(this,R.layout.support_simple_spinner_dropdown_item,getResources().getStringArray(R.array.ouput_relation)));
        // Spinners report 0-based positions; adding one gives the value that is sent, so the first
        // entry becomes 1 and the second 2.
        inputSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                inputRelation=position+1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        outputSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                outputRelation=position+1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Runs after the listeners are attached; any later selection callback overwrites it with
        // position plus one.
        outputRelation=0;

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item takes this path. The set request goes out only after the current values
        // have been read. Either way the screen finishes at once, without waiting for the reply.
        if(isGetParams) {
            if (mCamera != null) {
                // The four values are packed in the order inputSta, inputRelation, outputSta,
                // outputRelation into a set request for the interface configuration.
                AsyncTask<Object, Object, Object> set_task = new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        //设置输入输出接口相关参数
                        mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ,
                                ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_SET_PARAMS, ZILINKEXTCMD.ZILINK_DBELL_PARAMS_INTERFACECFG, ZILINKEXTCMD.
                                        ZILINKDBELLDATAINTERFACECFG.parseContent(inputSta, inputRelation, outputSta, outputRelation)));
                        return null;
                    }
                };
                set_task.execute();
            }
        }
        InterfaceSetActivity.this.finish();
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onDestroy() {
        // Same cleanup as the navigation and back handlers. Unregistering stops the camera from
        // calling back into a finished activity.
        super.onDestroy();
        if (mCamera != null) {
            mCamera.unregisterIOTCListener(this);
        }
        handler = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape attaches the same cleanup-and-finish listener again; the portrait branch does
        // nothing.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mCamera != null) {
                        mCamera.unregisterIOTCListener(InterfaceSetActivity.this);
                    }
                    handler = null;
                    InterfaceSetActivity.this.finish();
                }

            });
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }



    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity. The listener and handler are still
        // released here, as with the toolbar arrow.
        super.onBackPressed();
        if (mCamera != null) {
            mCamera.unregisterIOTCListener(this);
        }
        handler = null;
        this.finish();
    }

    /**
     * The video and session callbacks are left empty; only receiveIOCtrlData is used by this
     * screen.
     */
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

    /**
     * Built during construction on the main thread, so handleMessage runs there and may touch
     * views. msg.what carries the IOCtrl type, and the payload sits under the key "data".
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            byte[] data = msg.getData().getByteArray("data");
            int cmd = 0;
            int subCmd = 0;
            switch (msg.what) {
                // Replies are read as little-endian ints, with the command at byte 0 and the
                // sub-command at byte 8. Only a GET reply for the interface configuration is
                // handled here; any other GET reply changes nothing.
                case ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_RESP: {
                    if (data != null) {
                        cmd = Packet.byteArrayToInt_Little(data, 0);
                        subCmd = Packet.byteArrayToInt_Little(data, 8);
                        if (cmd == ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS && subCmd == ZILINKEXTCMD.ZILINK_DBELL_PARAMS_INTERFACECFG) {
                            // The interface fields follow at bytes 24, 28, 32 and 36: input state,
                            // input relation, output state and output relation.
                            inputSta = Packet.byteArrayToInt_Little(data, 24);
                            // A state other than 1 or 2 checks no button. It is still kept in
                            // inputSta and would be sent back unchanged.
                            if(inputSta==1){//打开
                                inputRadio.check(inputRadioOpen.getId());
                            }else if(inputSta==2){//关闭
                                inputRadio.check(inputRadioClose.getId());
                            }

                            inputRelation=Packet.byteArrayToInt_Little(data, 28);
                            // Only relation 1 maps to a spinner position here. For example, a
                            // reply with input relation 2 leaves the input spinner where it was.
                            if(inputRelation==1){
                                inputSpinner.setSelection(0);
                            }

                            outputSta =  Packet.byteArrayToInt_Little(data, 32);
                            if(outputSta==1){//打开
                                outputRadio.check(outputRadioOpen.getId());
                            }else if(outputSta==2){//关闭
                                outputRadio.check(outputRadioClose.getId());
                            }

                            outputRelation =  Packet.byteArrayToInt_Little(data, 36);
                            // Example: output relation 2 selects position 1, and the spinner
                            // listener then stores 1 + 1 = 2, so the value comes back unchanged.
                            if(outputRelation==1){
                                outputSpinner.setSelection(0);
                            }else if(outputRelation==2){
                                outputSpinner.setSelection(1);
                            }

                            //从摄像机中获取到数据之后设置为可编辑
                            inputRadio.setEnabled(true);
                            outputRadio.setEnabled(true);
                            inputRadioClose.setEnabled(true);
                            inputRadioOpen.setEnabled(true);
                            outputRadioClose.setEnabled(true);
                            outputRadioOpen.setEnabled(true);
                            inputSpinner.setEnabled(true);
                            outputSpinner.setEnabled(true);

                            // From here on, onOptionsItemSelected sends the values instead of just
                            // closing the screen.
                            isGetParams=true;
                        }
                    }
                }
                break;
                case ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_RESP: {
                    if (data != null) {
                        int setCmd = Packet.byteArrayToInt_Little(data, 0);
                        // The result int sits at byte 4, between the command and the sub-command;
                        // 0 means success.
                        int result = Packet.byteArrayToInt_Little(data, 4);
                        int setSubCmd = Packet.byteArrayToInt_Little(data, 8);
                        // Any other SET reply, including one for a different sub-command or one
                        // with a non-zero result, shows the failure toast.
                        if (setCmd == ZILINKEXTCMD.ZILINK_DBELL_SET_PARAMS && setSubCmd == ZILINKEXTCMD.ZILINK_DBELL_PARAMS_INTERFACECFG && result == 0) {
                            Toast.makeText(InterfaceSetActivity.this, getResources().getString(R.string.tips_set_seccuss), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(InterfaceSetActivity.this, getResources().getString(R.string.tips_set_fail), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            }
        }
    };

    @Override
    public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
        // Callbacks from any other Camera object are ignored. Data is passed through the handler
        // so view updates happen on the main thread.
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
}
