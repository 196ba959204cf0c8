/*
 * Holds a priority, a name and a password; unlike name, pwd starts non-null.
 */
package com.calterel.doorbell.bean;

/**
 * 白名单信息
 */
public  class WhiteListInfo{
	public int dwPriority;
	public String pwd="";//默认为空
	public String name;
}
