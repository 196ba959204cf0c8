/*
 * Gathers app-wide int and string constants, all final except one mutable static boolean flag.
 */
package com.calterel.doorbell.constant;

public class Constant {
	public static final int MOBILETYPE=1;
	public static final int MOBILETYPEJPUSH=3;
	
	public static final String FRAGMENT_FLAG_SIMPLE="simple";
	public static final String FRAGMENT_FLAG_RECORD="record";
	public static final String FRAGMENT_FLAG_PICTUER="pictuer";
	public static final String FRAGMENT_FLAG_VIDEO="video";
	public static final String FRAGMENT_FLAG_CAMREA_LIST="camrea_list";
	
	/**
	 * Each button flag is a distinct single bit (1, 2, 4, 8), so flags can be OR-ed into one int
	 * mask and tested with AND; for example 0x01|0x08 is 9.
	 */
	public static final int BTN_FLAG_CAMREA_LIST = 0x01;
	public static final int BTN_FLAG_CONTACTS = 0x02;
	public static final int BTN_FLAG_NEWS = 0x04;
	public static final int BTN_FLAG_SETTING = 0x08;
	public static final int REQUEST_CODE_CAMERA_NONE = 0x00;
	public static final int REQUEST_CODE_CAMERA_ADD = 0x00;
    public static final int REQUEST_CODE_CAMERA_VIEW = 0x01;
    public static final int REQUEST_CODE_CAMERA_EDIT = 0x02;
    public static final int REQUEST_CODE_CAMERA_HISTORY = 0x03;
    public static final String DATA_UPDATE_RECEIVER = "data_update_receiver";
    public static final int REMOTE_VIDEO=2;
    public static final int LOCAL_VIDEO=1;
	
	public static final int ANSWER_CALL=1;
	public static final int HANG_UP=2;
	
	
	
	public static final String SECRETKEY="YOUR_SECRET_KEY";
	public static final String ACCESSKEY="YOUR_ACCESS_KEY";
	public static final String ACCESSID="YOUR_ACCESS_ID";
	
	public static final String JI_APP_KEY = "YOUR_JI_APP_KEY";
	public static final String JI_SECRET_KEY = "YOUR_JI_SECRET_KEY";

	public static final int INCOMMING_RECORD=0;
	public static final int EVENT_RECORD=1;
	
	
	/**
	 * Not final: one process-wide value shared by every reader and writer, starting false, with no
	 * synchronization or volatile marking.
	 */
	public static boolean isRecoon=false;	


	public static final int STS_SNAPSHOT_SCANED = 98;
	public static final int STS_CHANGE_SNAPSHOT = 99;
	
	public static final int REGXINGGE=0;
	public static final int MOIDFYXINGGE=1;
	public static final int DELEXINGGE=2;
}
