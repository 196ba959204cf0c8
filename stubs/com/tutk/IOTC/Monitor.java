/*
 * Keeps its channel's latest frame, centred and fitted to the view: a 320×240 frame in a 640×640
 * view scales by 2 to 640×480, with its top at 80.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the P2P camera SDK's video view: it draws the latest frame of the attached camera,
 * scaled to fit.
 */
public class Monitor extends View implements IRegisterIOTCListener {
	private Camera camera;
	private int channel;
	private float maxZoom = 1.0f;
	private volatile Bitmap frame;

	public Monitor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	public synchronized void attachCamera(Camera camera, int channel) {
		deattachCamera();
		this.camera = camera;
		this.channel = channel;
		if (camera != null) {
			camera.registerIOTCListener(this);
		}
	}

	public synchronized void deattachCamera() {
		if (camera != null) {
			camera.unregisterIOTCListener(this);
		}
		camera = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bmp = frame;
		if (bmp != null) {
			float scale = Math.min((float) getWidth() / bmp.getWidth(), (float) getHeight() / bmp.getHeight());
			int width = (int) (bmp.getWidth() * scale);
			int height = (int) (bmp.getHeight() * scale);
			int left = (getWidth() - width) / 2;
			int top = (getHeight() - height) / 2;
			canvas.drawBitmap(bmp, null, new Rect(left, top, left + width, top + height), null);
		}
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		if (avChannel == channel) {
			frame = bmp;
			postInvalidate();
		}
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
	}
}
