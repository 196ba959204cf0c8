/*
 * Reads and changes a doorbell's input and output audio volume over the camera's IO control
 * channel. onCreate finds the device and camera, registers this activity as the camera's listener
 * and sends an audio-parameter request on a background thread. Replies pass through
 * receiveIOCtrlData to the handler, which keeps the raw block in data, loads the two volumes and
 * enables the sliders. The sliders change only inputV and outputV until a menu item is chosen; the
 * volumes are then patched into the stored block and sent as a set request, and the set reply
 * becomes a toast. Every exit path unregisters the listener and clears handler.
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calterel.doorbell.bean.DeviceInfo;
import com.calterel.doorbell.extcmd.ZILINKEXTCMD;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

public class VoiceActivity extends AppCompatActivity implements IRegisterIOTCListener {
	
	private Toolbar toolbar = null;
	private DeviceInfo mDevice = null;
	private Camera mCamera = null;
	private SeekBar inputVSeekBar;
    private TextView inputVText;
    private SeekBar outputVSeekBar;
    private TextView outputVText;
    
    /**
     * Written by the sliders and the reply handler on the main thread and read by the save task on
     * a background thread.
     */
    private volatile short inputV;
    private volatile short outputV;
    /**
     * Becomes true only after a matching audio-parameter reply; until then saving does nothing.
     */
    private volatile boolean isGetParam;

    /**
     * The most recent reply payload of any type. It is used as the template that the save task
     * patches and sends back.
     */
    private volatile byte[] data;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.voice_set);
		
		Bundle bundle = this.getIntent().getExtras();
		// Both extras must be present; every caller must put "dev_uuid" and "dev_uid", as
		// VideoFragment does.
		String devUUID = bundle.getString("dev_uuid");
		String devUID = bundle.getString("dev_uid");
    	data = null;

    	// The first entry whose UUID and UID both match, ignoring case, is used; if none matches
    	// the field stays null.
    	for(DeviceInfo deviceInfo : MainActivity.deviceList) {
    		
    		if (devUUID.equalsIgnoreCase(deviceInfo.UUID) && devUID.equalsIgnoreCase(deviceInfo.UID)) {
    			
    			mDevice = deviceInfo;
    			break;
    		}
    	}
    	
    	// Without a matching camera, nothing is registered or sent, the sliders stay disabled and
    	// isGetParam stays false.
    	for(MyCamera camera : MainActivity.cameraList) {
    		
    		if (devUUID.equalsIgnoreCase(camera.getUUID()) && devUID.equalsIgnoreCase(camera.getUID())) {
    			
    			mCamera = camera;
    			break;
    		}
    	}

    	toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getResources().getString(R.string.voice_set));
        toolbar.setNavigationIcon(R.drawable.ic_ab_up_white);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); 

        inputVSeekBar = (SeekBar) findViewById(R.id.sb_input_volume);
        inputVText = (TextView) findViewById(R.id.tx_input_volume);
        outputVSeekBar = (SeekBar) findViewById(R.id.sb_output_volume);
        outputVText = (TextView) findViewById(R.id.tx_output_volume);
        // Kept disabled until the current values arrive, so the user cannot start from the
        // layout's default positions.
        inputVSeekBar.setEnabled(false);
        outputVSeekBar.setEnabled(false);
        
        if(mCamera != null) {
        	
			// The listener is registered before the request is sent so the reply cannot arrive
			// unheard.
			mCamera.registerIOTCListener(VoiceActivity.this);
			// The send runs off the main thread; its reply comes back through receiveIOCtrlData.
			new AsyncTask() {
				
				@Override
				protected Object doInBackground(Object[] params) {

	    			mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ, 
	    					ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS, ZILINKEXTCMD.ZILINK_DBELL_PARAMS_AUDIOCFG, null));
	
					return null;
				}
			}.execute();
        }
        
        inputVSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {   
            
        	@Override            
        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                
        		// Also fires when the handler calls setProgress with the received value, which
        		// simply writes the same value back.
        		inputV = (short)progress;
        		inputVText.setText("" + inputV);
            }                
            
        	@Override            
            public void onStartTrackingTouch(SeekBar seekBar) {}                
                
        	@Override            
            public void onStopTrackingTouch(SeekBar seekBar) {}                
     });                
        
        outputVSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {   
            
        	@Override            
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                
        		outputV = (short)progress;
        		outputVText.setText("" + outputV);
            }                
            
        	@Override            
            public void onStartTrackingTouch(SeekBar seekBar) {}                
                
        	@Override            
            public void onStopTrackingTouch(SeekBar seekBar) {}                
     });    
        
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
            	 
            	if (mCamera != null) mCamera.unregisterIOTCListener(VoiceActivity.this);
            	// With handler null, receiveIOCtrlData stops posting replies for this screen.
            	handler = null;
                finish();
             }
        });
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// In landscape the same close behaviour is installed again; the portrait branch changes
		// nothing.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { 
			
        	toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	
                	if (mCamera != null) mCamera.unregisterIOTCListener(VoiceActivity.this);
               	    handler = null;
                    finish();
                }
           });
		
        }
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

		}
	}
	
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		
		// The same cleanup as the toolbar button. Repeating it in onDestroy covers exits that skip
		// both.
		if (mCamera != null) mCamera.unregisterIOTCListener(VoiceActivity.this);
		handler = null;
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		if (mCamera != null) mCamera.unregisterIOTCListener(VoiceActivity.this);
		handler = null;
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
    	getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
    	// Any menu item triggers the save, but only after the current block has been received.
    	if(isGetParam && mCamera != null) {
    		
    		new AsyncTask() {
				
				@Override
				protected Object doInBackground(Object[] params) {
					
					// Takes one reference so a reply that replaces data during the task does not
					// swap arrays halfway through. The volumes are written into the received array
					// in place.
					byte[] block = data;
					// 272 is the end of the output volume: 270 plus 2 bytes. A shorter or missing
					// block is never sent.
					if (block == null || block.length < 272) {
						return null;
					}
					
					byte[] inputVs = Packet.shortToByteArray_Little(inputV);
	    			byte[] outputVs = Packet.shortToByteArray_Little(outputV);
	    			
	    			// volumes live at offsets 268 and 270 of the received parameter block
	    			block[268] =inputVs[0];
	    			block[269] =inputVs[1];
	    			block[270] =outputVs[0];
	    			block[271] =outputVs[1];
	    			
	    			// resend the block without its 24-byte header
	    			byte[] temData = new byte[block.length-24];
	    			// Worked example: a 300-byte block yields 276 bytes, copied from offset 24
	    			// onward.
	    			System.arraycopy(block, 24, temData, 0, temData.length);
	    			
	    			mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ, 
	    					ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_SET_PARAMS, ZILINKEXTCMD.ZILINK_DBELL_PARAMS_AUDIOCFG, temData));
	    			
	    			// Finishes right after sending; the set reply is still handled if it arrives
	    			// while the handler is set.
	    			finish();

					return null;
				}
			}.execute();
    	}
        return super.onOptionsItemSelected(item);
    }
    

    private Handler handler = new Handler() {     
        
        @Override
        public void handleMessage(Message msg) {    
        	
        	super.handleMessage(msg); 
        	Bundle bundle = msg.getData(); 
        	// Replaced on every message, set replies included, before the type is checked.
        	data = bundle.getByteArray("data");
        	
        	switch(msg.what) {
        	
        		case ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_RESP:
        			
        			// Same 272-byte minimum as the save task, so both volume offsets can be read.
        			if (data != null && data.length >= 272) {
        				
        				// Command at offset 0 and sub-command at offset 8; the set reply below
        				// also reads a result at offset 4.
        				int cmd = Packet.byteArrayToInt_Little(data, 0);
        				int subCmd = Packet.byteArrayToInt_Little(data, 8);
        				
        				if (cmd == ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS && subCmd == ZILINKEXTCMD.ZILINK_DBELL_PARAMS_AUDIOCFG) {
        					
        					isGetParam = true;
        					inputVSeekBar.setEnabled(true);
        					outputVSeekBar.setEnabled(true);
        					
        					inputV = Packet.byteArrayToShort_Little(data, 268);
        					outputV = Packet.byteArrayToShort_Little(data, 270);

        					inputVSeekBar.setProgress(inputV);
        					outputVSeekBar.setProgress(outputV);
        					
        					inputVText.setText("" + inputV);
        					outputVText.setText("" + outputV);
        				}
        			}
        			
        			break;
        			
        		case ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_RESP:
        			
        			// 12 bytes hold the three ints at offsets 0, 4 and 8. A shorter reply shows no
        			// toast at all.
        			if (data != null && data.length >= 12) {
        				
        				int setCmd = Packet.byteArrayToInt_Little(data, 0);
        				int result = Packet.byteArrayToInt_Little(data, 4);
        				int setSubCmd = Packet.byteArrayToInt_Little(data, 8);
        				
        				// Success needs the matching command, the matching sub-command and a
        				// result of 0; any other combination shows the failure toast.
        				if (setCmd == ZILINKEXTCMD.ZILINK_DBELL_SET_PARAMS && setSubCmd == ZILINKEXTCMD.ZILINK_DBELL_PARAMS_AUDIOCFG && result == 0) {
        					
        					Toast.makeText(VoiceActivity.this, 
        							VoiceActivity.this.getResources().getString(R.string.tips_set_seccuss), Toast.LENGTH_SHORT).show();
        				}
        				else {
        					
        					Toast.makeText(VoiceActivity.this, 
        							VoiceActivity.this.getResources().getString(R.string.tips_set_fail), Toast.LENGTH_SHORT).show();
        				}
        			}
        			
        			break;
        	}       
        }     
    };    
    
    /**
     * Session, channel and frame callbacks are not needed for volume settings and do nothing.
     */
    @Override
	public void receiveSessionInfo(Camera camera, int resultCode) {}
	
	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {}
	
	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		
		// Only replies from this screen's camera are handled. The message moves the work onto the
		// handler's thread, where the views are updated.
		// Read once: leaving the screen clears the field on the main thread.
		Handler handler = this.handler;
		// The comparison is by object identity, the instance found in onCreate.
		if (mCamera == camera && handler != null) {
			
			Bundle bundle = new Bundle();  
            bundle.putInt("sessionChannel", avChannel);  
            bundle.putByteArray("data", data);
        	Message msg = new Message();  
        	msg.what = avIOCtrlMsgType;  
        	msg.setData(bundle);  
        	handler.sendMessage(msg);  
		}
	}
	
	/**
	 * Video frames are ignored on this screen.
	 */
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {}
	
	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount) {}
}
