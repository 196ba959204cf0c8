/*
 * Holds nothing but the title.
 */
package com.tencent.android.tpush;

/**
 * Stand-in for the XG push SDK's clicked-notification result: the title of the tapped notification.
 */
public class XGPushClickedResult {
	private final String title;

	public XGPushClickedResult(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
