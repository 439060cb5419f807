/*
 * Gives the file lists one common view of very different kinds of files, so a row can be drawn and
 * classified without knowing where the file is kept.
 */
package com.norraria.lib.model;

import android.graphics.Bitmap;

/**
 * Anything the file lists can show: server resources, shares, uploads and local files. The enum's
 * ordinals are stored in fragment arguments, so its order must stay as it is.
 */
public interface ViewableFile {
	/**
	 * New constants go at the end, after ViewFileTypeUnknown, so the stored ordinals of the
	 * existing ones stay valid.
	 */
	enum ViewableFileType {
		ViewFileTypeFolder,
		ViewFileTypePhoto,
		ViewFileTypeMovie,
		ViewFileTypeMusic,
		ViewFileTypeDocument,
		ViewFileTypeArchive,
		ViewFileTypeUnknown
	}

	String localPath();

	String thumbnailPath();

	Bitmap getThumbnail();

	String extension();

	String readableName();

	String uniqueID();

	boolean isFolder();

	ViewableFileType fileType();

	long fileSize();
}
