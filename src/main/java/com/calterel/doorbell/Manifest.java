/*
 * Defines the app's custom JPush message permission name as a constant.
 */
package com.calterel.doorbell;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE="com.calterel.doorbell.permission.JPUSH_MESSAGE";
	}
}
