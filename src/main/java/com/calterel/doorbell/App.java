package com.calterel.doorbell;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

public class App extends Application {
	public static boolean isLeaveMainActivity = false;
	/** True while no main screen is up. */
	public boolean isFirstLaunch = true;
	public boolean isShowCallNotify = false;
	/** Created here, so it outlives MainActivity, which the live view's CLEAR_TASK destroys. */
	private MainActivity.MyHandler handler;

	/**
	 * Registered on every camera. It hands each session, channel and IO control callback to the
	 * handler, with the camera's UUID as "requestDevice".
	 */
	public final IRegisterIOTCListener iOTCListener = new IRegisterIOTCListener() {
		@Override
		public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		}

		@Override
		public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
		}

		@Override
		public void receiveSessionInfo(Camera camera, int resultCode) {
			send(camera, resultCode, new Bundle());
		}

		@Override
		public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", avChannel);
			send(camera, resultCode, bundle);
		}

		@Override
		public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", avChannel);
			bundle.putByteArray("data", data);
			send(camera, avIOCtrlMsgType, bundle);
		}

		private void send(Camera camera, int what, Bundle bundle) {
			bundle.putString("requestDevice", ((MyCamera) camera).getUUID());
			Message msg = handler.obtainMessage();
			msg.what = what;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new MainActivity.MyHandler(this);
	}

	public MainActivity.MyHandler getHandler() {
		return handler;
	}
}
