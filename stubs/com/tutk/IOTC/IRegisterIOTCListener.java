/*
 * The stub Camera calls these on its SDK thread and never calls receiveFrameInfo.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

/**
 * Stand-in for the P2P camera SDK's listener interface: the callbacks a Camera makes to the
 * screens that registered on it.
 */
public interface IRegisterIOTCListener {
	void receiveFrameData(Camera camera, int avChannel, Bitmap bmp);

	void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount);

	void receiveSessionInfo(Camera camera, int resultCode);

	void receiveChannelInfo(Camera camera, int avChannel, int resultCode);

	void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data);
}
