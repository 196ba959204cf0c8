/*
 * Each request runs 50 ms later on one daemon thread named IOTC, and every callback comes from
 * that thread. connect does nothing while a session exists, and a listener already registered is
 * not added again. After the first startShow, frames tick every 200 ms but go out only while
 * shown, with the channel on. The audio calls only set flags, which SimulatedDoorbell reads.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the P2P camera SDK's Camera, a native library in real life. A session reaches the
 * simulated doorbell with the same UID (SimulatedDoorbell) in this process. Every call is queued
 * on the SDK thread and every answer comes back from there, as it would over the network.
 */
public class Camera {
	public static final int DEFAULT_AV_CHANNEL = 0;
	public static final int CONNECTION_STATE_CONNECTING = 1;
	public static final int CONNECTION_STATE_CONNECTED = 2;
	public static final int CONNECTION_STATE_DISCONNECTED = 3;
	public static final int CONNECTION_STATE_UNKNOWN_DEVICE = 4;
	public static final int CONNECTION_STATE_WRONG_PASSWORD = 5;

	private static final int FRAME_MS = 200;
	/** How long a request takes to reach the doorbell, as over a network. */
	private static final int LATENCY_MS = 50;
	static final ScheduledExecutorService SDK = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "IOTC");
		thread.setDaemon(true);
		return thread;
	});

	private final List<IRegisterIOTCListener> listeners = new CopyOnWriteArrayList<>();
	private volatile SimulatedDoorbell device;
	private volatile boolean channelOn;
	private volatile boolean showing;
	private volatile boolean ticking;
	volatile boolean listening;
	volatile boolean playing;
	volatile boolean speaking;
	private volatile byte stream;
	private volatile Bitmap lastFrame;
	private OutputStream recording;

	public static st_LanSearchInfo2[] SearchLAN() {
		List<st_LanSearchInfo2> found = new ArrayList<>();
		byte[] address = InetAddress.getLoopbackAddress().getHostAddress().getBytes();
		for (SimulatedDoorbell doorbell : SimulatedDoorbell.onLan()) {
			if (doorbell.isUp()) {
				found.add(new st_LanSearchInfo2(doorbell.getUID().getBytes(), address, 0));
			}
		}
		return found.toArray(new st_LanSearchInfo2[0]);
	}

	public boolean registerIOTCListener(IRegisterIOTCListener listener) {
		return !listeners.contains(listener) && listeners.add(listener);
	}

	public boolean unregisterIOTCListener(IRegisterIOTCListener listener) {
		return listeners.remove(listener);
	}

	public void connect(String uid) {
		connect(uid, null);
	}

	/** The password is checked by start, as the doorbell does. */
	public void connect(final String uid, String password) {
		later(() -> {
			if (device != null) {
				return;
			}
			for (IRegisterIOTCListener listener : listeners) {
				listener.receiveSessionInfo(this, CONNECTION_STATE_CONNECTING);
			}
			SimulatedDoorbell found = SimulatedDoorbell.get(uid);
			int result = found == null ? CONNECTION_STATE_UNKNOWN_DEVICE
					: found.attach(this) ? CONNECTION_STATE_CONNECTED : CONNECTION_STATE_DISCONNECTED;
			if (result == CONNECTION_STATE_CONNECTED) {
				device = found;
			}
			for (IRegisterIOTCListener listener : listeners) {
				listener.receiveSessionInfo(this, result);
			}
		});
	}

	public void start(final int avChannel, final String account, final String password) {
		later(() -> {
			SimulatedDoorbell doorbell = device;
			if (doorbell == null) {
				return;
			}
			channelOn = doorbell.login(account, password);
			for (IRegisterIOTCListener listener : listeners) {
				listener.receiveChannelInfo(this, avChannel, channelOn ? CONNECTION_STATE_CONNECTED : CONNECTION_STATE_WRONG_PASSWORD);
			}
		});
	}

	public void stop(int avChannel) {
		later(() -> channelOn = false);
	}

	public void disconnect() {
		later(() -> {
			SimulatedDoorbell doorbell = device;
			device = null;
			channelOn = false;
			if (doorbell != null) {
				doorbell.detach(this);
			}
		});
	}

	private static void later(Runnable task) {
		SDK.schedule(task, LATENCY_MS, TimeUnit.MILLISECONDS);
	}

	/** The doorbell ended the session, as on a reboot. */
	void dropped() {
		SDK.execute(() -> {
			device = null;
			channelOn = false;
			for (IRegisterIOTCListener listener : listeners) {
				listener.receiveSessionInfo(this, CONNECTION_STATE_DISCONNECTED);
			}
		});
	}

	public boolean isSessionConnected() {
		return device != null;
	}

	public boolean isChannelConnected(int avChannel) {
		return device != null && channelOn;
	}

	public void sendIOCtrl(int avChannel, final int type, byte[] data) {
		final byte[] copy = data.clone();
		later(() -> {
			SimulatedDoorbell doorbell = device;
			if (doorbell != null && channelOn) {
				doorbell.ioctrl(this, type, copy);
			}
		});
	}

	/** An IO control message from the doorbell; runs on the SDK thread. */
	void receive(int type, byte[] data) {
		if (channelOn) {
			for (IRegisterIOTCListener listener : listeners) {
				listener.receiveIOCtrlData(this, DEFAULT_AV_CHANNEL, type, data);
			}
		}
	}

	public void startShow(int avChannel) {
		showing = true;
		if (!ticking) {
			ticking = true;
			SDK.scheduleAtFixedRate(this::frame, FRAME_MS, FRAME_MS, TimeUnit.MILLISECONDS);
		}
	}

	public void stopShow(int avChannel) {
		showing = false;
	}

	private void frame() {
		SimulatedDoorbell doorbell = device;
		if (!showing || !channelOn || doorbell == null) {
			return;
		}
		Bitmap bmp = doorbell.frame(stream);
		lastFrame = bmp;
		synchronized (this) {
			if (recording != null) {
				bmp.compress(Bitmap.CompressFormat.JPEG, 80, recording);
			}
		}
		for (IRegisterIOTCListener listener : listeners) {
			listener.receiveFrameData(this, DEFAULT_AV_CHANNEL, bmp);
		}
	}

	public Bitmap Snapshot(int avChannel) {
		return lastFrame;
	}

	/** 1 selects the main stream, 0 the sub stream. */
	public void setSupportStream(byte stream) {
		this.stream = stream;
	}

	public void swtichRateData(byte stream) {
		this.stream = stream;
	}

	public int getCamIndex() {
		return DEFAULT_AV_CHANNEL;
	}

	public void startListening(int avChannel) {
		listening = true;
	}

	public void stopListening(int avChannel) {
		listening = false;
	}

	public void startPlayAudio() {
		playing = true;
	}

	public void stopPlayAudio() {
		playing = false;
	}

	public void startSpeaking(int avChannel) {
		speaking = true;
	}

	public void stopSpeaking(int avChannel) {
		speaking = false;
	}

	/** Writes the shown stream to the file as a sequence of JPEG frames until stopTakeVideo. */
	public synchronized void startRecording(File file) {
		try {
			recording = new FileOutputStream(file);
		} catch (IOException e) {
			recording = null;
		}
	}

	public synchronized boolean isTakeVideo() {
		return recording != null;
	}

	public synchronized void stopTakeVideo() {
		if (recording != null) {
			try {
				recording.close();
			} catch (IOException e) {
			}
			recording = null;
		}
	}
}
