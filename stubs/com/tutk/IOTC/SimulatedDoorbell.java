/*
 * Keeps one doorbell per upper-cased UID, made lazily in factory state the first time get finds
 * that UID listed. Camera delivers requests to ioctrl on the SDK thread, and answers go back
 * through Camera.receive, which drops them while the channel is off. Extended replies are 988
 * bytes: command, result and sub-command at 0, 4 and 8, then the payload from 24. A restart drops
 * every session, stays down for 1 s and, on a factory reset, comes back with its settings and logs
 * cleared.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the doorbell, a device: a simulated doorbell per UID, in this process. The setting
 * "iotc.simulated" (a system property) lists the UIDs on the simulated LAN, comma separated; each
 * answers at this machine's loopback address. A doorbell checks account and password, sends
 * frames while shown, keeps its settings, logs, Wi-Fi and push tokens, and answers the extended
 * commands on the SDK thread. A run can press its button, raise an alarm and read its state.
 */
public class SimulatedDoorbell {
	public static final String SETTING = "iotc.simulated";
	private static final Map<String, SimulatedDoorbell> DOORBELLS = new LinkedHashMap<>();
	private static final int PAGE = 20;
	private static final int REBOOT_MS = 1000;
	private static final String[] NETWORKS = { "Home", "Guest" };
	private static final byte[] NETWORK_SECURITY = { 6, 1 };

	private final String uid;
	private final List<Camera> sessions = new CopyOnWriteArrayList<>();
	private final List<String> pushTokens = new ArrayList<>();
	private final List<byte[]> callLog = new ArrayList<>();
	private final List<byte[]> alarmLog = new ArrayList<>();
	private boolean up = true;
	private String[] userNames;
	private String[] userPasswords;
	private int[] userPriorities;
	private int[] system;
	private int[] interfaces;
	private int[] alarms;
	private int lockType, lockTime, viewUnlock;
	private String lockPassword;
	private int timeZone, ntpEnable, ntpPort;
	private String ntpServer;
	private long clockOffset;
	private int[] push;
	private short volumeIn, volumeOut;
	private String wifiSsid;
	private byte wifiMode, wifiSecurity;
	private int unlocks;
	private boolean ringing;
	private long ringStart;
	private ScheduledFuture<?> ringTimeout;

	private SimulatedDoorbell(String uid) {
		this.uid = uid;
		factoryState();
	}

	/** The doorbell with this UID if the setting puts it on the LAN, else null. */
	public static synchronized SimulatedDoorbell get(String uid) {
		for (String listed : System.getProperty(SETTING, "").split(",")) {
			String key = listed.trim().toUpperCase();
			if (!key.isEmpty() && key.equalsIgnoreCase(uid)) {
				SimulatedDoorbell doorbell = DOORBELLS.get(key);
				if (doorbell == null) {
					doorbell = new SimulatedDoorbell(listed.trim());
					DOORBELLS.put(key, doorbell);
				}
				return doorbell;
			}
		}
		return null;
	}

	static List<SimulatedDoorbell> onLan() {
		List<SimulatedDoorbell> found = new ArrayList<>();
		for (String listed : System.getProperty(SETTING, "").split(",")) {
			if (!listed.trim().isEmpty()) {
				found.add(get(listed.trim()));
			}
		}
		return found;
	}

	/** Forgets every doorbell, so the next use finds them in factory state. */
	public static synchronized void forgetAll() {
		DOORBELLS.clear();
	}

	private void factoryState() {
		userNames = new String[] { "admin", "", "" };
		userPasswords = new String[] { "admin", "", "" };
		userPriorities = new int[] { 1, 0, 0 };
		system = new int[] { 1, 0, 30, 60, 30 };
		interfaces = new int[] { 1, 1, 1, 1 };
		alarms = new int[] { 1, 1 };
		lockType = 1;
		lockTime = 5;
		viewUnlock = 1;
		lockPassword = "123456";
		timeZone = 0;
		ntpEnable = 1;
		ntpServer = "pool.ntp.org";
		ntpPort = 123;
		clockOffset = 0;
		push = new int[] { 1, 1, 0 };
		volumeIn = 50;
		volumeOut = 50;
		wifiSsid = NETWORKS[0];
		wifiMode = 1;
		wifiSecurity = NETWORK_SECURITY[0];
		pushTokens.clear();
		callLog.clear();
		alarmLog.clear();
	}

	public String getUID() {
		return uid;
	}

	synchronized boolean isUp() {
		return up;
	}

	synchronized boolean attach(Camera camera) {
		if (up) {
			sessions.add(camera);
		}
		return up;
	}

	void detach(Camera camera) {
		sessions.remove(camera);
	}

	synchronized boolean login(String account, String password) {
		for (int i = 0; i < 3; i++) {
			if (!userNames[i].isEmpty() && userNames[i].equals(account) && userPasswords[i].equals(password)) {
				return true;
			}
		}
		return false;
	}

	/** A frame of the stream: the main stream (1) is larger than the sub stream (0). */
	Bitmap frame(int stream) {
		int width = stream == 1 ? 320 : 160;
		Bitmap bmp = Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(stream == 1 ? Color.rgb(30, 60, 110) : Color.rgb(30, 90, 60));
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setTextSize(width / 12f);
		canvas.drawText(uid, width / 16f, width / 8f, paint);
		canvas.drawText(String.format("%tT", now()), width / 16f, width / 4f, paint);
		return bmp;
	}

	synchronized void ioctrl(Camera from, int type, byte[] data) {
		switch (type) {
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ:
				from.receive(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP, ints(new byte[12], 0, 2, 0, 1));
				break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ: {
				byte[] info = new byte[48];
				text(info, 0, "DB-SIM-1", 16);
				text(info, 16, "Simulated", 16);
				ints(info, 32, 0x01000200, 1);
				from.receive(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP, info);
				break;
			}
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ: {
				byte[] list = new byte[4 + 36 * NETWORKS.length];
				ints(list, 0, NETWORKS.length);
				for (int i = 0; i < NETWORKS.length; i++) {
					text(list, 4 + 36 * i, NETWORKS[i], 32);
					list[36 + 36 * i] = 1;
					list[37 + 36 * i] = NETWORK_SECURITY[i];
					list[38 + 36 * i] = (byte) (80 - 30 * i);
					list[39 + 36 * i] = (byte) (NETWORKS[i].equals(wifiSsid) ? 1 : 0);
				}
				from.receive(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP, list);
				break;
			}
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ: {
				String ssid = text(data, 0, 32);
				if (!ssid.isEmpty()) {
					wifiSsid = ssid;
					wifiMode = data[64];
					wifiSecurity = data[65];
				}
				from.receive(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_RESP, ints(new byte[4], 0, ssid.isEmpty() ? 1 : 0));
				break;
			}
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETWIFI_REQ: {
				byte[] wifi = new byte[68];
				text(wifi, 0, wifiSsid, 32);
				wifi[64] = wifiMode;
				wifi[65] = wifiSecurity;
				wifi[66] = (byte) (Arrays.asList(NETWORKS).contains(wifiSsid) ? 80 : 0);
				wifi[67] = 1;
				from.receive(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETWIFI_RESP, wifi);
				break;
			}
			case 0x9901:
				get(from, data);
				break;
			case 0x9903:
				set(from, data);
				break;
		}
	}

	private void get(Camera from, byte[] data) {
		int sub = Packet.byteArrayToInt_Little(data, 8);
		byte[] payload = new byte[964];
		int result = 0;
		switch (sub) {
			case 1:
				ints(payload, 0, system);
				break;
			case 2:
				for (int i = 0; i < 3; i++) {
					ints(payload, i * 204 + 8, userPriorities[i]);
					text(payload, i * 204 + 12, userNames[i], 32);
					text(payload, i * 204 + 44, userPasswords[i], 32);
				}
				break;
			case 3:
				ints(payload, 0, interfaces);
				break;
			case 4:
				ints(payload, 0, alarms);
				break;
			case 5:
				ints(payload, 0, lockType, lockTime, viewUnlock);
				break;
			case 6: {
				Calendar now = now();
				ints(payload, 0, timeZone, ntpEnable);
				text(payload, 8, ntpServer, 64);
				ints(payload, 72, ntpPort, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
						now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
				break;
			}
			case 7:
				ints(payload, 0, push);
				break;
			case 10:
				page(payload, callLog, 44, data.length > 25 ? data[25] : 1);
				break;
			case 11:
				page(payload, alarmLog, 10, data.length > 25 ? data[25] : 1);
				break;
			case 12:
				System.arraycopy(Packet.shortToByteArray_Little(volumeIn), 0, payload, 244, 2);
				System.arraycopy(Packet.shortToByteArray_Little(volumeOut), 0, payload, 246, 2);
				break;
			default:
				result = 1;
		}
		from.receive(0x9902, reply(9002, result, sub, payload));
	}

	/** One page of a log, newest first: page count at 0, page at 1, entry count at 2, entries from 12. */
	private static void page(byte[] payload, List<byte[]> log, int size, int page) {
		// Example: with 45 entries there are (45+19)/20 = 3 pages, so a request for page 5 becomes
		// page 3, which starts at entry 40 and holds 5 entries.
		int pages = Math.max(1, (log.size() + PAGE - 1) / PAGE);
		page = Math.max(1, Math.min(page, pages));
		int first = (page - 1) * PAGE;
		int count = Math.max(0, Math.min(PAGE, log.size() - first));
		payload[0] = (byte) pages;
		payload[1] = (byte) page;
		payload[2] = (byte) count;
		for (int i = 0; i < count; i++) {
			System.arraycopy(log.get(first + i), 0, payload, 12 + i * size, size);
		}
	}

	private void set(Camera from, byte[] data) {
		int cmd = Packet.byteArrayToInt_Little(data, 0);
		int sub = Packet.byteArrayToInt_Little(data, 8);
		byte[] payload = Arrays.copyOfRange(data, 24, Math.max(24 + 964, data.length));
		int result = 0;
		switch (cmd) {
			case 9000:
			case 9001: {
				String token = Packet.byteArrayToInt_Little(payload, 0) + ":" + text(payload, 4, 128);
				pushTokens.remove(token);
				if (cmd == 9000) {
					pushTokens.add(token);
				}
				break;
			}
			case 9003:
				result = setParams(sub, payload);
				break;
			case 9004:
			case 9005:
				break;
			case 9006:
				if (text(payload, 0, 48).equals(lockPassword)) {
					unlocks++;
				} else {
					result = 1;
				}
				break;
			case 9007:
				if (ringing) {
					logCall(text(payload, 4, 48), 1);
					endRing();
				}
				break;
			case 9008:
				if (ringing) {
					logCall("", 0);
					endRing();
				}
				break;
			default:
				result = 1;
		}
		from.receive(0x9904, reply(cmd, result, sub, null));
		if (cmd == 9004 || cmd == 9005) {
			restart(cmd == 9005);
		}
	}

	private int setParams(int sub, byte[] p) {
		switch (sub) {
			case 1:
				system = readInts(p, 0, 5);
				return 0;
			case 2:
				for (int i = 0; i < 3; i++) {
					userPriorities[i] = Packet.byteArrayToInt_Little(p, i * 204 + 8);
					userNames[i] = text(p, i * 204 + 12, 32);
					userPasswords[i] = text(p, i * 204 + 44, 32);
				}
				return 0;
			case 3:
				interfaces = readInts(p, 0, 4);
				return 0;
			case 4:
				alarms = readInts(p, 0, 2);
				return 0;
			case 5: {
				int[] lock = readInts(p, 0, 4);
				if (lock[3] == 1 && !text(p, 16, 32).equals(lockPassword)) {
					return 1;
				}
				lockType = lock[0];
				lockTime = lock[1];
				viewUnlock = lock[2];
				if (lock[3] == 1) {
					lockPassword = text(p, 48, 48);
				}
				return 0;
			}
			case 6: {
				int[] time = readInts(p, 0, 2);
				timeZone = time[0];
				ntpEnable = time[1];
				ntpServer = text(p, 8, 64);
				ntpPort = Packet.byteArrayToInt_Little(p, 72);
				clockOffset = 0;
				if (ntpEnable == 0) {
					int[] date = readInts(p, 76, 6);
					Calendar set = now();
					set.set(date[0], date[1] - 1, date[2], date[3], date[4], date[5]);
					clockOffset = set.getTimeInMillis() - System.currentTimeMillis();
				}
				return 0;
			}
			case 7:
				push = readInts(p, 0, 3);
				return 0;
			case 12:
				volumeIn = Packet.byteArrayToShort_Little(p, 244);
				volumeOut = Packet.byteArrayToShort_Little(p, 246);
				return 0;
			default:
				return 1;
		}
	}

	/** Ends every session, is away for a moment and comes back, after a reset in factory state. */
	private void restart(boolean factory) {
		up = false;
		for (Camera camera : sessions) {
			camera.dropped();
		}
		sessions.clear();
		if (factory) {
			factoryState();
		}
		Camera.SDK.schedule(() -> {
			synchronized (SimulatedDoorbell.this) {
				up = true;
			}
		}, REBOOT_MS, TimeUnit.MILLISECONDS);
	}

	/** A visitor presses the button: the doorbell reports the ring once and rings until answered, hung up or its wait time ends. */
	public synchronized void pressButton() {
		if (!ringing) {
			ringing = true;
			ringStart = System.currentTimeMillis();
			ringTimeout = Camera.SDK.schedule(this::visitorLeaves, system[4], TimeUnit.SECONDS);
			event(0xA0);
		}
	}

	/** Nobody answered: the call is logged as missed. */
	public synchronized void visitorLeaves() {
		if (ringing) {
			logCall("", 0);
			endRing();
		}
	}

	private void endRing() {
		ringing = false;
		ringTimeout.cancel(false);
		event(0xA1);
	}

	/** 0 IO, 1 motion (each logged only while its alarm is on), 2 serial. */
	public synchronized void raiseAlarm(int type) {
		// Type 0 is checked against alarms[1] and type 1 against alarms[0], while type 2 is logged
		// whatever the switches say.
		if (type == 2 || alarms[type == 0 ? 1 : 0] == 1) {
			byte[] entry = new byte[10];
			stamp(entry, 0);
			entry[7] = (byte) type;
			alarmLog.add(0, entry);
		}
	}

	private void logCall(String name, int state) {
		byte[] entry = new byte[44];
		text(entry, 0, name, 32);
		stamp(entry, 32);
		entry[39] = (byte) state;
		callLog.add(0, entry);
	}

	private void stamp(byte[] entry, int at) {
		Calendar now = now();
		System.arraycopy(Packet.shortToByteArray_Little((short) now.get(Calendar.YEAR)), 0, entry, at, 2);
		entry[at + 2] = (byte) (now.get(Calendar.MONTH) + 1);
		entry[at + 3] = (byte) now.get(Calendar.DAY_OF_MONTH);
		entry[at + 4] = (byte) now.get(Calendar.HOUR_OF_DAY);
		entry[at + 5] = (byte) now.get(Calendar.MINUTE);
		entry[at + 6] = (byte) now.get(Calendar.SECOND);
	}

	/** Reports an event to every session: the time it began (seconds) at 12, the event at 16. */
	private void event(int event) {
		final byte[] report = ints(new byte[24], 12, (int) (ringStart / 1000), event);
		for (final Camera camera : sessions) {
			Camera.SDK.execute(() -> camera.receive(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_EVENT_REPORT, report));
		}
	}

	private Calendar now() {
		// The zone is a whole-hour GMT offset, and the offset set by a manual clock moves every
		// later reading.
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone(String.format("GMT%+d", timeZone)));
		now.setTimeInMillis(System.currentTimeMillis() + clockOffset);
		return now;
	}

	private static byte[] reply(int cmd, int result, int sub, byte[] payload) {
		byte[] buf = ints(new byte[988], 0, cmd, result, sub);
		if (payload != null) {
			System.arraycopy(payload, 0, buf, 24, payload.length);
		}
		return buf;
	}

	private static byte[] ints(byte[] buf, int at, int... values) {
		for (int i = 0; i < values.length; i++) {
			System.arraycopy(Packet.intToByteArray_Little(values[i]), 0, buf, at + 4 * i, 4);
		}
		return buf;
	}

	private static int[] readInts(byte[] buf, int at, int count) {
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = Packet.byteArrayToInt_Little(buf, at + 4 * i);
		}
		return values;
	}

	private static void text(byte[] buf, int at, String text, int room) {
		byte[] bytes = text.getBytes();
		System.arraycopy(bytes, 0, buf, at, Math.min(bytes.length, room));
	}

	private static String text(byte[] buf, int at, int room) {
		int end = at;
		while (end < at + room && end < buf.length && buf[end] != 0) {
			end++;
		}
		return new String(buf, at, end - at);
	}

	// State a run can read.

	public synchronized boolean isRinging() {
		return ringing;
	}

	public synchronized int getUnlocks() {
		return unlocks;
	}

	public synchronized List<String> getPushTokens() {
		return new ArrayList<>(pushTokens);
	}

	/** "name/password/priority" of user slot i. */
	public synchronized String getUser(int i) {
		return userNames[i] + "/" + userPasswords[i] + "/" + userPriorities[i];
	}

	public synchronized String getWifiSsid() {
		return wifiSsid;
	}

	/** Whether a session plays the doorbell's sound, and whether one speaks to it. */
	public boolean isHeard() {
		for (Camera camera : sessions) {
			if (camera.listening && camera.playing) {
				return true;
			}
		}
		return false;
	}

	public boolean isSpokenTo() {
		for (Camera camera : sessions) {
			if (camera.speaking) {
				return true;
			}
		}
		return false;
	}
}
