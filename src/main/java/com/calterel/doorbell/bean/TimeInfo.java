/*
 * Holds three public int fields for live, talk and talk-wait time.
 */
package com.calterel.doorbell.bean;

public class TimeInfo{
	public int liveTime;
	public int talkTime;
	public int talkWaitTime;
}
