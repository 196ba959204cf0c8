/*
 * Holds int codes for extended IO-control requests and responses, sub-commands, events, parameter
 * groups and audio settings, plus nested classes whose static parseContent methods each return a
 * new zero-filled byte array of fixed size. These methods read only their arguments, and no code
 * here sets or reads the nested classes' instance fields. Any body they build can be passed to
 * SMSGAVIOCTRLSMSGEXT.parseContent, which writes cmd and sub_cmd into a 24-byte header and copies
 * the body after it. Byte arrays are copied at their own length, so one longer than its slot
 * spills into the next field or throws.
 */
package com.calterel.doorbell.extcmd;

import com.tutk.IOTC.Packet;

public class ZILINKEXTCMD {

	/****************OPERATION MODE IOTYPE**********************************/
	public final static int IOTYPE_USER_IPCAM_GET_EXT_REQ = 0x9901;  
	/**
	 * Each response code is its request code plus one: 0x9901 pairs with 0x9902, and 0x9903 with
	 * 0x9904.
	 */
	public final static int IOTYPE_USER_IPCAM_GET_EXT_RESP = 0x9902;  
	public final static int IOTYPE_USER_IPCAM_SET_EXT_REQ = 0x9903;  
	public final static int IOTYPE_USER_IPCAM_SET_EXT_RESP = 0x9904;  
 

	/****************DBELL SUBMODE IOTYPE************************************/
	public final static int ZILINK_PUSH_ADD_TOKEN            =     9000;
	/**
	 * Sub-command codes run consecutively from 9000 to 9008 and are written in decimal, unlike the
	 * hexadecimal request codes above.
	 */
	public final static int ZILINK_PUSH_DEL_TOKEN            =    9001;
	public final static int ZILINK_DBELL_GET_PARAMS          =       9002;
	public final static int ZILINK_DBELL_SET_PARAMS          =       9003;
	public final static int ZILINK_DBELL_REBOOT_DEV          =       9004;
	public final static int ZILINK_DBELL_RESTORE_DEV         =       9005;
	public final static int ZILINK_DBELL_CMD_OPENLOCK        =     9006;
	public final static int ZILINK_DBELL_CMD_CALLRESP        =     9007;
	public final static int ZILINK_DBELL_CMD_HANGUP          =     9008;
	

	/****************AVIOCTRL EVENT************************************/
	public final static int AVIOCTRL_EVENT_DOORBELL_START	= 0xA0;
	public final static int AVIOCTRL_EVENT_DOORBELL_STOP    = 0xA1;
	public final static int AVIOCTRL_EVENT_SERIAL_ALARM 	= 0xA2;


	/***************************DBELL PARAMS**************************************/
	public static final int ZILINK_DBELL_PARAMS_SYSTEMCFG		=		0x0001;
	/**
	 * Parameter-group IDs run from 0x0001 to 0x000d with no gaps; 0x000a is 10 and 0x000d is 13.
	 */
	public static final int ZILINK_DBELL_PARAMS_USERCFG			=		0x0002;
	public static final int ZILINK_DBELL_PARAMS_INTERFACECFG	=		0x0003;
	public static final int ZILINK_DBELL_PARAMS_ALARMCFG	    =		0x0004;
	public static final int ZILINK_DBELL_PARAMS_LOCKCFG	    =		0x0005;
	public static final int ZILINK_DBELL_PARAMS_TIMECFG			=		0x0006;
	public static final int ZILINK_DBELL_PARAMS_PUSHCFG		   =		0x0007;
	public static final int ZILINK_DBELL_PARAMS_GETCALLIMG	   =		0x0008;

	public static final int ZILINK_DBELL_PARAMS_CALLIMG_PACKET =		0x0009;
	public static final int ZILINK_DBELL_PARAMS_CALLLOG        =		0x000a;
	public static final int ZILINK_DBELL_PARAMS_ALARMLOG	   =		0x000b;
	public static final int ZILINK_DBELL_PARAMS_AUDIOCFG	   =		0x000c;
	public static final int ZILINK_DBELL_PARAMS_CALLSTATUS	   =		0x000d;
	

	/**
	 * Namespace of int codec constants 0 to 9; it has no instance fields, so only its static
	 * values carry meaning.
	 */
	public static class PT_AENC_TYPE_E{
		public static final int PT_AENC_NONE = 						0;
		public static final int PT_AENC_G726 = 						1;
		public static final int PT_AENC_G722 = 						2;
		public static final int PT_AENC_G711A = 					3;
		public static final int PT_AENC_ADPCM = 					4;
		public static final int PT_AENC_MP3 = 						5;
		public static final int PT_AENC_PCM = 						6;
		public static final int PT_AENC_G711U = 					7;
		public static final int PT_AENC_AACLC = 					8;
		public static final int PT_AENC_AMRNB = 					9;	

			
	}

	/**
	 * Each value is the rate it names, for example AI_SAMPLE_RATE_44100 is 44100, so it can be
	 * used directly as a numeric rate.
	 */
	public static class AI_SAMPLERATE_E{
		public static final int AI_SAMPLE_RATE_8000 = 		8000;
		public static final int AI_SAMPLE_RATE_11025 = 		11025;
		public static final int AI_SAMPLE_RATE_16000 = 		16000;
		public static final int AI_SAMPLE_RATE_22050 = 		22050;
		public static final int AI_SAMPLE_RATE_24000 = 		24000;  
		public static final int AI_SAMPLE_RATE_32000 = 		32000;  
		public static final int AI_SAMPLE_RATE_44100 = 		44100;  	 
		public static final int AI_SAMPLE_RATE_48000 = 		48000;  
		
		
	}

	public static class PT_G726_BPS_E{
		public static final int PT_G726_16K = 			16000; // 16kbps
		public static final int PT_G726_24K = 			24000; // 24kbps
		public static final int PT_G726_32K = 			32000; // 32kbps
		public static final int PT_G726_40K = 			40000; // 40kbps
		public static final int PT_G726_128K = 			128000;// 128kbps
		
		
	}



	/**
	 * Unlike the config classes below, this class and the two after it declare fields only and
	 * have no parseContent to encode them.
	 */
	public static class AENC_CODEC_S{
		int dwSize;
		int bAEC;
		AI_SAMPLERATE_E[] eSampleRate;
		int[] eBitrate;
		PT_AENC_TYPE_E[] eAencType;
		byte byRes[];
		
		
	}

	
	//////////////////////////////Dbell audio config ///////////
	public static class ZILINK_DBELL_DATA_AUDIOCFG {
		int bEnable;
		byte bMicLine;
		byte bAecEnable;
		byte byBitsPerSamp;
		byte byChnNum;
		byte byAD;	
		short wVolumeIn;
		short wVolumeOut;
		int dwSize;
		PT_AENC_TYPE_E eAencType;
		AI_SAMPLERATE_E eSampleRate;
		PT_G726_BPS_E eBitrate;
		AENC_CODEC_S stCodec;
		byte szName[];
		byte byRes[];




	}
	
	
	//////////////////////////////Dbell callstatus ///////////
	public static class ZILINK_DBELL_DATA_CALLSTATUS {
		int call_status;
		int call_flag;
		/**
		 * Each of these times can be encoded with ZILINKDBELLDATADTIMEINFO.parseContent, which
		 * gives 28 bytes.
		 */
		ZILINKDBELLDATADTIMEINFO begin_time;
		ZILINKDBELLDATADTIMEINFO end_time;
		byte reserv[];



	}
	
	
	// All parseContent helpers pack their fields little-endian into a fixed-size buffer.
	public static class ZILINKDBELLDATADTIMEINFO {
		int      nYear;
		int      nMonth;
		int      nDay;
		int      nHour;
		int      nMinute;
		int      nSecond;
		int      nMiSecond;

		/**
		 * Seven ints fill the 28 bytes exactly, four bytes each at offsets 0 through 24; for
		 * example nMonth lands in bytes 4-7 and nMiSecond in bytes 24-27. Values are copied as
		 * given, with no range check.
		 */
		static public byte[] parseContent(int nYear,int nMonth,int nDay,int nHour,int nMinute,int nSecond,int nMiSecond){
			byte[] buf = new byte[28];
			System.arraycopy(Packet.intToByteArray_Little(nYear), 0, buf, 0,4);
			System.arraycopy(Packet.intToByteArray_Little(nMonth), 0, buf, 4,4);
			System.arraycopy(Packet.intToByteArray_Little(nDay), 0, buf, 8,4);
			System.arraycopy(Packet.intToByteArray_Little(nHour), 0, buf, 12,4);
			System.arraycopy(Packet.intToByteArray_Little(nMinute), 0, buf, 16,4);
			System.arraycopy(Packet.intToByteArray_Little(nSecond), 0, buf, 20,4);
			System.arraycopy(Packet.intToByteArray_Little(nMiSecond), 0, buf, 24,4);	
			return buf;
		}

	}

	public static class ZILINKDBELLDATATIMECFG {
		int timeZone;
		int ntpEnable;
		byte[] ntpServer;
		int ntpPort;
		byte[] curDatetime;
		byte reserv[];


		/**
		 * Layout: time_zone at 0-3, ntp_enable at 4-7, ntp_server from 8, ntpPort at 72-75, and
		 * curDatetime from 76 to the end at 119. ntp_server must be non-null; beyond 64 bytes its
		 * tail is overwritten by ntpPort, and beyond 112 bytes the copy throws.
		 */
		static public byte[] parseContent(int time_zone,int ntp_enable,byte ntp_server[],int ntpPort,byte curDatetime[]){
			byte[] buf = new byte[120];
			System.arraycopy(Packet.intToByteArray_Little(time_zone), 0, buf, 0,4);
			System.arraycopy(Packet.intToByteArray_Little(ntp_enable), 0, buf, 4,4);
			System.arraycopy(ntp_server, 0, buf, 8,ntp_server.length);
			System.arraycopy(Packet.intToByteArray_Little(ntpPort), 0, buf, 72,4);
			
			// the current date/time is only sent when NTP is disabled
			if(ntp_enable == 0){
				// curDatetime is read only in this branch, so it may be null when ntp_enable is
				// nonzero; here it must fit the 44 bytes from 76 to 119, which the 28-byte output
				// of ZILINKDBELLDATADTIMEINFO.parseContent does.
				System.arraycopy(curDatetime, 0, buf, 76,curDatetime.length);
			}

			return buf;

		}




	}

	public static class ZILINKDBELLDATAPUSHCFG {
		int push1_enable;
		int push2_enable;
		int push3_enable;
		byte reserv[];




		/**
		 * Only bytes 0 to 11 are written; bytes 12 to 27 stay zero.
		 */
		static public byte[] parseContent(int push1_enable,int push2_enable,int push3_enable){
			byte[] buf = new byte[28];
			// The three flags go to offsets 0, 4 and 8, in argument order.
			System.arraycopy(Packet.intToByteArray_Little(push1_enable), 0, buf, 0,4);
			System.arraycopy(Packet.intToByteArray_Little(push2_enable), 0, buf, 4,4);
			System.arraycopy(Packet.intToByteArray_Little(push3_enable), 0, buf, 8,4);

			return buf;

		}


	}


	public static class ZILINKDBELLCALLLOGINFO {
		byte szUserName[];
		short event_year;;
		byte event_month;
		byte event_day;
		byte event_hour;
		byte event_minute;
		byte event_second;
		byte event_state;
		byte reserv;

		/**
		 * The name is copied from offset 0 at its own length and zero-padded to 44 bytes; a
		 * 44-byte name gets no trailing zero, and a longer one throws.
		 */
		static public byte[] parseContent(byte szUserNamee[]){
			byte[] buf = new byte[44];
			System.arraycopy(szUserNamee, 0, buf, 0,szUserNamee.length);

			return buf;
		}
	}

	public static class ZILINKDBELLCALLLOGCFG {
		byte packet_num;
		byte packet_id;
		byte log_num;
		byte reserv1;
		byte reserv2;
		ZILINKDBELLCALLLOGINFO logInfo[];

		/**
		 * Every byte except buf[1] stays zero; index 1 lines up with packet_id, the second
		 * declared byte field, with packet_num at index 0.
		 */
		static public byte[] parseContent(byte pkid){
			byte[] buf = new byte[56];
			buf[1] = pkid;

			return buf;
		}


	}

	public static class ZILINKDBELLALARMLOGINFO {
		short event_year;;
		byte event_month;
		byte event_day;
		byte event_hour;
		byte event_minute;
		byte event_second;
		byte event_type;
		byte reserv;
	}

	public static class ZILINKDBELLALARMLOGCFG {
		byte packet_num;
		byte packet_id;
		byte log_num;
		byte reserv1;
		byte reserv2[];
		ZILINKDBELLALARMLOGCFG[] log_info;
	}

	public static class ZILINKDBELLCTRLOPENLOCK {
		byte[] lockPwd;
		byte reserv[];


		/**
		 * The password fills the bytes from 0 and the rest of the 48 stay zero; a null array, or
		 * one longer than 48, throws.
		 */
		static public byte[] parseContent(byte[] lock_pwd){
			byte[] buf = new byte[48];
			System.arraycopy(lock_pwd, 0, buf, 0,lock_pwd.length);

			return buf;
		}

	}

 
	public static class ZILINKDBELLDATALOCKCFG {
		int lock_type;
		int lock_time;
		int view_unlock;
		int mdpwd_enable;
		byte[] old_pwd;
		byte[] new_pwd;
		byte reserv[];

		/**
		 * Layout: four ints at 0-15, old_pwd from 16 and new_pwd from 48. new_pwd is copied last,
		 * so an old_pwd longer than 32 bytes has its overlap with new_pwd overwritten; new_pwd may
		 * span 48 bytes, up to offset 95.
		 */
		static public byte[] parseContent(int lock_type,int lock_time,int view_unlock,int mdpwd_enable,byte[] old_pwd,byte[] new_pwd){
			byte[] buf = new byte[96];
			System.arraycopy(Packet.intToByteArray_Little(lock_type), 0, buf, 0,4);
			System.arraycopy(Packet.intToByteArray_Little(lock_time), 0, buf, 4,4);
			System.arraycopy(Packet.intToByteArray_Little(view_unlock), 0, buf, 8,4);
			System.arraycopy(Packet.intToByteArray_Little(mdpwd_enable), 0, buf, 12,4);
			System.arraycopy(old_pwd, 0, buf, 16,old_pwd.length);
			System.arraycopy(new_pwd, 0, buf, 48,new_pwd.length);

			return buf;

		}


	}


	public static class ZILINKDBELLDATAALARMCFG {
		int motion_alarm;
		int io_alarm1;
		int output_alarm1;
		int input_alarm2;
		int output_alarm2;
		byte reserv[];

		/**
		 * Only two of the five declared ints are written: motion_alarm at 0 and io_alarm at 4, the
		 * slot of io_alarm1; the other 20 bytes stay zero.
		 */
		static public  byte[] parseContent(int motion_alarm,int io_alarm){
			byte[] buf = new byte[28];
			System.arraycopy(Packet.intToByteArray_Little(motion_alarm), 0, buf, 0,4);
			System.arraycopy(Packet.intToByteArray_Little(io_alarm), 0, buf, 4,4);

			return buf;
		}

	}


	public static class ZILINKDBELLDATAINTERFACECFG {
		int inputType;
		int inputLink;
		int outputType;
		int outputLink;
		byte reserv[];



		/**
		 * Four ints fill bytes 0-15 in argument order; bytes 16-31 stay zero.
		 */
		static public byte[] parseContent(int input_type,int input_link,int output_type,int output_link){
			byte[] buf = new byte[32];
			System.arraycopy(Packet.intToByteArray_Little(input_type), 0, buf, 0,4);
			System.arraycopy(Packet.intToByteArray_Little(input_link), 0, buf, 4,4);
			System.arraycopy(Packet.intToByteArray_Little(output_type), 0, buf, 8,4);
			System.arraycopy(Packet.intToByteArray_Little(output_link), 0, buf, 12,4);

			return buf;

		}


	}


	public static class ZILINKDBELLCTRLCALLRESP {
		int resp_type;
		byte[] resp_name;
		byte reserv[];


		/**
		 * resp_type takes bytes 0-3 and resp_name starts at 4, so the name may be up to 48 bytes;
		 * shorter names are zero-padded.
		 */
		static public byte[] parseContent(int resp_type,byte resp_name[]){
			byte[] buf = new byte[52];
			System.arraycopy(Packet.intToByteArray_Little(resp_type), 0, buf, 0,4);
			System.arraycopy(resp_name, 0, buf, 4,resp_name.length);

			return buf;
		}


	}


	//description: 系统配置
	public static class ZILINKDBELLDATASYSTEMCFG {
		int voiceEnable;
		int configEnable;
		int liveviewTime;
		int talkTime;
		int callWaitTime;
		byte reserv[];




		/**
		 * Five ints fill bytes 0-19 in argument order, for example callWaitTime in 16-19; bytes
		 * 20-35 stay zero.
		 */
		static public byte[] parseContent(int voiceEnable,int configEnable,int liveviewTime,int talkTime,int callWaitTime){
			byte[] buf = new byte[36];
			System.arraycopy(Packet.intToByteArray_Little(voiceEnable), 0, buf, 0,4);
			System.arraycopy(Packet.intToByteArray_Little(configEnable), 0, buf, 4,4);
			System.arraycopy(Packet.intToByteArray_Little(liveviewTime), 0, buf, 8,4);
			System.arraycopy(Packet.intToByteArray_Little(talkTime), 0, buf, 12,4);
			System.arraycopy(Packet.intToByteArray_Little(callWaitTime), 0, buf, 16,4);

			return buf;

		}


	}


	//description: username config
	public static class ZILINKDBELLDATAUSERCFG {
		int dwSize;
		byte[] szUserName; //32
		byte[] szPassword;
		int dwPriority;
		int bExist;
		byte byIeMethod;
		byte[] byRes;


		/**
		 * Layout: bytes 0-7 stay zero, dw_priority is at 8-11, szUserName starts at 12 and
		 * szPassword at 44. This buffer order differs from the declared field order, where dwSize
		 * comes first and dwPriority follows both arrays. A name longer than 32 bytes has its
		 * overlap overwritten by the password, which is copied later; the password may run to 160
		 * bytes (44+160=204).
		 */
		static public byte[] parseContent(int dw_priority,byte[] szUserName,byte[] szPassword){
			byte[] buf = new byte[204];
			System.arraycopy(Packet.intToByteArray_Little(dw_priority), 0, buf, 8,4);
			System.arraycopy(szUserName, 0, buf, 12,szUserName.length);
			System.arraycopy(szPassword, 0, buf, 12+32,szPassword.length);

			return buf;


		}

	}







	//description: push token config
	public static class ZILINKPUSHTOKENCONFIGBUF {
		int mobile_type;
		byte[] token_data;
		byte[] access_id;    
		byte[] access_key;
		byte[] secret_key;
		int oper_type;
		byte[] dev_alias;

		/**
		 * Layout: mobile_type at 0-3, then token, access_id, access_key and secret_key at 4, 132,
		 * 260 and 388, oper_type at 516-519, and dev_alias from 520 to the end at 647. Each string
		 * slot is 128 bytes, so a longer encoded string spills into the next slot, and a dev_alias
		 * longer than 128 bytes throws. Strings are encoded with getBytes(), which uses the
		 * platform default charset, and a null string throws.
		 */
		static public byte[] parseContent(int mobile_type,String token,String access_id,String access_key,String secret_key,int  oper_type,String dev_alias){
			byte[] buf = new byte[648];
			System.arraycopy(Packet.intToByteArray_Little(mobile_type), 0, buf, 0,4);
			System.arraycopy(token.getBytes(), 0, buf, 4,token.getBytes().length);
			System.arraycopy(access_id.getBytes(), 0, buf, 132,access_id.getBytes().length);
			System.arraycopy(access_key.getBytes(), 0, buf, 260,access_key.getBytes().length);
			System.arraycopy(secret_key.getBytes(), 0, buf, 388,secret_key.getBytes().length);
			System.arraycopy(Packet.intToByteArray_Little(oper_type), 0, buf, 516,4);
			System.arraycopy(dev_alias.getBytes(), 0, buf, 520,dev_alias.getBytes().length);

			return buf;
		}


	}









	/******************************************************************************
	 *
	 * DESCRIPTION  Message Head
	 *
	 *
	 ******************************************************************************/



	public static class SMSGAVIOCTRLSMSGEXT{
		int cmd;
		int sub_cmd;
		byte[] cmd_reserve;
		int result;
		byte[] buf;



		/**
		 * cmd fills bytes 0-3 and sub_cmd fills 8-11; bytes 4-7 and 12-23 stay zero, and the body
		 * starts at 24. A null buf yields just the header; otherwise the body may be up to 964
		 * bytes (988-24), so the largest helper here, the 648-byte push-token body, lands at
		 * 24-671.
		 */
		static public byte[] parseContent(int cmd,int sub_cmd,byte[] buf){
			byte[] bufs = new byte[988];
			System.arraycopy(Packet.intToByteArray_Little(cmd), 0, bufs, 0,4);
			System.arraycopy(Packet.intToByteArray_Little(sub_cmd), 0, bufs, 8,4);
			if(buf != null)
				System.arraycopy(buf, 0, bufs, 24,buf.length);

			return bufs;
		}

	}








}
