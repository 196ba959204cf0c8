/*
 * Little-endian packing: 0x01020304 becomes the bytes 04 03 02 01.
 */
package com.tutk.IOTC;

/**
 * Stand-in for the P2P camera SDK's byte helpers: little-endian int and short conversions.
 */
public class Packet {
	public static byte[] intToByteArray_Little(int value) {
		return new byte[] { (byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24) };
	}

	public static int byteArrayToInt_Little(byte[] data, int from) {
		return (data[from] & 0xff) | (data[from + 1] & 0xff) << 8 | (data[from + 2] & 0xff) << 16 | (data[from + 3] & 0xff) << 24;
	}

	public static byte[] shortToByteArray_Little(short value) {
		return new byte[] { (byte) value, (byte) (value >>> 8) };
	}

	public static short byteArrayToShort_Little(byte[] data, int from) {
		return (short) ((data[from] & 0xff) | (data[from + 1] & 0xff) << 8);
	}
}
