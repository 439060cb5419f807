/*
 * Tracks one photo or video file for backup by its path, numeric ID and media type, plus flags for
 * backed-up, skipped, aborted and excluded. Folder and file name are derived from the path by its
 * last slash, and the size is read from disk when asked.
 */
package com.norraria.lib.model;

import com.norraria.lib.Utils;

import java.io.File;

public class BackupMediaItem {
	
	public static enum BackupMediaType {
        Photo,
        Video,
    }
	
	private String filePath;
	private int itemID;
	private boolean isBackedUp;
	private boolean skipped;
	private boolean aborted;
	private boolean excluded;
	
	private BackupMediaType type;
	
	public BackupMediaItem(String filePath, int itemID, BackupMediaType type) {
		super();
		this.filePath = filePath;
		this.itemID = itemID;
		this.type = type;
	}
	
	
	/**
	 * Returns the path before the last slash, but only when that slash is at index 2 or later. For
	 * example, "/sdcard/a.jpg" gives "/sdcard", while "/a.jpg" (slash at 0) or a path with no
	 * slash gives null.
	 */
	public String getFolder() {
		String substr = null;
		if((getFilePath()!=null) && (getFilePath().length()>1) && getFilePath().lastIndexOf("/")>1)
			substr = getFilePath().substring(0,getFilePath().lastIndexOf("/"));
		return substr;
	}
	
	public String getFilePath() {
		return filePath;
	}
	/**
	 * Returns the text after the last slash. For example, "/sdcard/a.jpg" gives "a.jpg". With no
	 * slash, lastIndexOf returns -1, so the whole path comes back. A null or one-character path
	 * gives null.
	 */
	public String getFilename() {
		String fName = null;
		if((getFilePath()!=null) && (getFilePath().length()>1))
			fName = getFilePath().substring(getFilePath().lastIndexOf("/")+1);
		return fName;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public int getItemID() {
		return itemID;
	}
	public void setItemID(int itemID) {
		this.itemID = itemID;
	}
	public boolean isBackedUp() {
		return isBackedUp;
	}
	public void setBackedUp(boolean isBackedUp) {
		this.isBackedUp = isBackedUp;
	}

	@Override
	public String toString() {
		return "BackupPhoto [filePath=" + filePath + ", photoID=" + itemID + ", isBackedUp=" + isBackedUp + "]";
	}


	public boolean isSkipped() {
		return skipped;
	}


	public void setSkipped(boolean skipped) {
		this.skipped = skipped;
	}
	
	public boolean isAborted() {
		return aborted;
	}


	public void setAborted(boolean aborted) {
		this.aborted = aborted;
	}
	
	/**
	 * Formats the on-disk length through Utils.readableFileSize. When the file does not exist, it
	 * returns an empty string instead.
	 */
	public String getFileSize() {
		File file = new File(getFilePath());
		if (file.exists()) {
			return Utils.readableFileSize(file.length());
		}
		return "";
	}

	public boolean isExcluded() {
		return excluded;
	}


	public void setExcluded(boolean excluded) {
		this.excluded = excluded;
	}


	/**
	 * The prefix is "photo" for videos too, because it does not depend on type. Item 42 gives
	 * "photo42".
	 */
	public String getRefID() {
		return "photo"+getItemID();
	}


	public BackupMediaType getType() {
		return type;
	}


	public void setType(BackupMediaType type) {
		this.type = type;
	}

}
