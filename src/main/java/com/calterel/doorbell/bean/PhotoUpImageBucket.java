/*
 * Serializable so a bucket can travel as an intent extra. The count is set separately and is not
 * derived from the list.
 */
package com.calterel.doorbell.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The snapshots of one doorbell, newest first, and their count.
 */
public class PhotoUpImageBucket implements Serializable {
	private int count = 0;
	/**
	 * getImageList returns this list directly, so callers add to it in place.
	 */
	private List<PhotoUpImageItem> imageList = new ArrayList<>();

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<PhotoUpImageItem> getImageList() {
		return imageList;
	}
}
