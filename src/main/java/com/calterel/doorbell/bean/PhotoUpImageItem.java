/*
 * A serializable value for one image path, plus a public selection flag that gallery code may
 * toggle.
 */
package com.calterel.doorbell.bean;

import java.io.Serializable;

/**
 * One snapshot file and whether it is selected in the gallery.
 */
public class PhotoUpImageItem implements Serializable {
	private String imagePath;
	public boolean isSelected = false;

	public PhotoUpImageItem(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getImagePath() {
		return imagePath;
	}
}
