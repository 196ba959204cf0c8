/*
 * The request packers return four zero bytes. The Wi-Fi request cuts SSID and password to 32 bytes
 * each and leaves bytes 66 and 67 zero.
 */
package com.tutk.IOTC;

/**
 * Stand-in for the P2P camera SDK's IO control definitions: the message types and request packers
 * that the app names.
 */
public class AVIOCTRLDEFs {
	public static final int IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ = 808;
	public static final int IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP = 809;
	public static final int IOTYPE_USER_IPCAM_DEVINFO_REQ = 816;
	public static final int IOTYPE_USER_IPCAM_DEVINFO_RESP = 817;
	public static final int IOTYPE_USER_IPCAM_LISTWIFIAP_REQ = 832;
	public static final int IOTYPE_USER_IPCAM_LISTWIFIAP_RESP = 833;
	public static final int IOTYPE_USER_IPCAM_SETWIFI_REQ = 834;
	public static final int IOTYPE_USER_IPCAM_SETWIFI_RESP = 835;
	public static final int IOTYPE_USER_IPCAM_GETWIFI_REQ = 836;
	public static final int IOTYPE_USER_IPCAM_GETWIFI_RESP = 837;
	public static final int IOTYPE_USER_IPCAM_STREAM_CTRL = 0x02FF;
	/** Event code at offset 16, the time the event began (seconds) at offset 12. */
	public static final int IOTYPE_USER_IPCAM_EVENT_REPORT = 0x1FFF;

	public static class SMsgAVIoctrlGetSupportStreamReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	public static class SMsgAVIoctrlDeviceInfoReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	public static class SMsgAVIoctrlListWifiApReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	public static class SMsgAVIoctrlGetWifiReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	/** SSID at 0 and password at 32, 32 bytes each; mode at 64, security at 65. */
	public static class SMsgAVIoctrlSetWifiReq {
		public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte enctype) {
			byte[] buf = new byte[68];
			System.arraycopy(ssid, 0, buf, 0, Math.min(ssid.length, 32));
			System.arraycopy(password, 0, buf, 32, Math.min(password.length, 32));
			buf[64] = mode;
			buf[65] = enctype;
			return buf;
		}
	}

	/** One listed network: SSID 32 bytes, then mode, security, signal and status. */
	public static class SWifiAp {
		public byte[] ssid;
		public byte mode;
		public byte enctype;
		public byte signal;
		public byte status;

		public SWifiAp(byte[] ssid, byte mode, byte enctype, byte signal, byte status) {
			this.ssid = ssid;
			this.mode = mode;
			this.enctype = enctype;
			this.signal = signal;
			this.status = status;
		}

		public static int getTotalSize() {
			return 36;
		}
	}
}
