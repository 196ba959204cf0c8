/*
 * Holds one LAN search result: UID and IP byte arrays and a port, kept as given.
 */
package com.tutk.IOTC;

/**
 * Stand-in for the P2P camera SDK's LAN search answer: one device's UID, address and port.
 */
public class st_LanSearchInfo2 {
	public byte[] UID;
	public byte[] IP;
	public int port;

	public st_LanSearchInfo2(byte[] UID, byte[] IP, int port) {
		this.UID = UID;
		this.IP = IP;
		this.port = port;
	}
}
