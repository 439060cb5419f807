/*
 * Immutable pair of a MediaStore ID and a file path, set in the constructor and only read
 * afterwards.
 */
package com.norraria.lib.model;

/**
 * A photo of the device's MediaStore library: its _ID and the path of its file.
 */
public class LibraryPhoto {

	private long photoID;
	private String filePath;

	public LibraryPhoto(long photoID, String filePath) {
		this.photoID = photoID;
		this.filePath = filePath;
	}

	public long getPhotoID() {
		return photoID;
	}

	public String getFilePath() {
		return filePath;
	}
}
