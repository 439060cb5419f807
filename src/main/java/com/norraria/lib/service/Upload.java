/*
 * Describes one file upload: its local source, destination ids, name, size and byte progress,
 * checksum values, cloud credentials and lifecycle status. It can be Java-serialized, where the
 * transient notification id and failed time are lost, or parcelled, where only the path, the two
 * ids, the name and the device flag survive. As a ViewableFile it derives a display type from the
 * extension of its resource name.
 */
package com.norraria.lib.service;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.norraria.lib.Utils;
import com.norraria.lib.model.AWSCredentialsObject;
import com.norraria.lib.model.GCSCredentials;
import com.norraria.lib.model.ViewableFile;

import java.io.Serializable;

public class Upload implements Serializable, Parcelable, ViewableFile {

	/**
	 * Status is changed only through setStatus and cancel; a new upload starts as
	 * UploadStatusCreated.
	 */
	public enum UploadStatus {
		UploadStatusCreated, // Initial State
		UploadStatusUploading, // Uploading
		UploadStatusFailed, // An error has occurred
		UploadStatusComplete, // Upload is complete
		UploadStatusCancelled
	};

	private static final long serialVersionUID = 8581317440954251045L;

	private String localPath;
	private String parentResourceID;
	private String targetDeviceID;
	private String resourceName;
	private AWSCredentialsObject uploadCredentials;
	private GCSCredentials gCredentials;
	private long fileSize;
	private long uploadedBytes;
	private String checksum;
	private String sigHash;
	private UploadStatus status = UploadStatus.UploadStatusCreated;
	private boolean destinationIsDevice = false;

	/**
	 * Transient fields reset to 0 after deserialization. getNotificationID then assigns a fresh
	 * id, so uniqueID can differ between a copy and its source.
	 */
	private transient int notificationID = 0;
	private transient long failedTime = 0;
	/**
	 * Not transient, so the cancelled flag survives Java serialization, unlike the two fields
	 * above.
	 */
	private boolean cancelled = false;

	public Upload() {
		super();
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	/**
	 * Returns the uploaded fraction from 0 upward. For example, 250 of 1000 bytes gives 0.25. A
	 * size of 0 returns 0 rather than dividing by zero.
	 */
	public float getProgress() {
		float progress = 0;
		if (fileSize > 0) {
			progress = (float) uploadedBytes / (float) fileSize;
		}
		return progress;
	}

	public boolean isEqual(Upload upload) {

		// Matches on local path alone. This upload's localPath must be non-null, and so must the
		// argument.
		return (localPath.equals(upload.getLocalPath()));

	}

	public UploadStatus getStatus() {
		return status;
	}

	public void setStatus(UploadStatus status) {
		this.status = status;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Upload> CREATOR = new Parcelable.Creator<Upload>() {
		public Upload createFromParcel(Parcel in) {
			return new Upload(in);
		}

		public Upload[] newArray(int size) {
			return null;
		}
	};

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in the private Parcel constructor. Size, byte
		// progress, checksums, credentials and status are not written, so a parcelled copy has
		// default values for them.
		out.writeString(localPath);
		out.writeString(parentResourceID);
		out.writeString(targetDeviceID);

		out.writeString(resourceName);
		// Written as 1 or 0, and read back as true only for exactly 1.
		out.writeInt(isDestinationIsDevice() ? 1 : 0);

	}

	private Upload(Parcel in) {
		super();
		localPath = in.readString();
		parentResourceID = in.readString();
		targetDeviceID = in.readString();

		resourceName = in.readString();
		destinationIsDevice = in.readInt() == 1;
	}

	public String getParentResourceID() {
		return parentResourceID;
	}

	public void setParentResourceID(String parentResourceID) {
		this.parentResourceID = parentResourceID;
	}

	public String getTargetDeviceID() {
		return targetDeviceID;
	}

	public void setTargetDeviceID(String targetDeviceID) {
		this.targetDeviceID = targetDeviceID;
	}

	@Override
	public String toString() {
		return "Upload [localPath=" + localPath + ", parentResourceID=" + parentResourceID
				+ ", targetDeviceID=" + targetDeviceID + ", resourceName=" + resourceName
				+ ", status=" + status + "]";
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getUploadedBytes() {
		return uploadedBytes;
	}

	public void addUploadedBytes(long newUploadedBytes) {
		// Bytes accumulate across calls; resetUploadedBytes clears them, for example before a
		// retry.
		this.uploadedBytes += newUploadedBytes;
	}

	public void resetUploadedBytes() {
		this.uploadedBytes = 0;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getSigHash() {
		return sigHash;
	}

	public void setSigHash(String sigHash) {
		this.sigHash = sigHash;
	}

	public int getNotificationID() {
		// 0 marks the id as unassigned, so it is created on first use and then stays the same for
		// this instance.
		if (this.notificationID == 0) {
			this.notificationID = Utils.uniqueInt();
		}
		return notificationID;
	}

	public String localPath() {
		return getLocalPath();
	}

	public Bitmap getThumbnail() {
		return null;
	}

	public String extension() {
		// Returns the text after the last dot. For example, "IMG.1.JPG" gives "JPG", and "a."
		// gives an empty string. A null name or a name with no dot gives null.
		return getResourceName() != null && getResourceName().lastIndexOf(".") > -1 ? getResourceName().substring(
				getResourceName().lastIndexOf(".") + 1) : null;
	}

	public boolean isFolder() {
		return false;
	}

	public String readableName() {
		return getResourceName();
	}

	public String thumbnailPath() {
		return null;
	}

	public String uniqueID() {
		return "Upload:" + getNotificationID();
	}

	private String getExt() {
		return extension();
	}

	/**
	 * Extensions are compared case-insensitively, so "PHOTO.JPG" is a photo. No extension, or one
	 * not listed, gives unknown. Because isFolder returns false, the folder branch is never taken
	 * here.
	 */
	public ViewableFileType fileType() {
		if (isFolder()) {
			return ViewableFileType.ViewFileTypeFolder;
		}
		if (getExt() != null) {
			if (getExt().equalsIgnoreCase("mov") || getExt().equalsIgnoreCase("mp4")
					|| getExt().equalsIgnoreCase("m4v") || getExt().equalsIgnoreCase("avi")) {
				return ViewableFileType.ViewFileTypeMovie;
			} else if (getExt().equalsIgnoreCase("mp3") || getExt().equalsIgnoreCase("ogg")
					|| getExt().equalsIgnoreCase("m4a")) {
				return ViewableFileType.ViewFileTypeMusic;
			} else if (getExt().equalsIgnoreCase("jpg") || getExt().equalsIgnoreCase("jpeg")
					|| getExt().equalsIgnoreCase("png") || getExt().equalsIgnoreCase("bmp")
					|| getExt().equalsIgnoreCase("gif")) {
				return ViewableFileType.ViewFileTypePhoto;
			} else if (getExt().equalsIgnoreCase("pdf") || getExt().equalsIgnoreCase("doc")
					|| getExt().equalsIgnoreCase("xls") || getExt().equalsIgnoreCase("rtf")
					|| getExt().equalsIgnoreCase("txt") || getExt().equalsIgnoreCase("ppt")) {
				return ViewableFileType.ViewFileTypeDocument;
			} else if (getExt().equalsIgnoreCase("zip")) {
				return ViewableFileType.ViewFileTypeArchive;
			}
		}
		return ViewableFileType.ViewFileTypeUnknown;
	}

	public long getFailedTime() {
		return failedTime;
	}

	public void setFailedTime(long failedTime) {
		this.failedTime = failedTime;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void cancel() {
		// Sets both the cancelled flag and the status, so checks on either one see the
		// cancellation.
		cancelled = true;
		setStatus(UploadStatus.UploadStatusCancelled);
	}

	public boolean isDestinationIsDevice() {
		return destinationIsDevice;
	}

	public void setDestinationIsDevice(boolean destinationIsDevice) {
		this.destinationIsDevice = destinationIsDevice;
	}

	public String getDataKey() {
		// Builds "checksum.sigHash". If either part is missing the key is null rather than
		// partial.
		if ((getChecksum() == null) || (getSigHash() == null)) {
			return null;
		}
		return getChecksum() + "." + getSigHash();
	}

	public AWSCredentialsObject getUploadCredentials() {
		return uploadCredentials;
	}

	public void setUploadCredentials(AWSCredentialsObject uploadCredentials) {
		this.uploadCredentials = uploadCredentials;
	}

	public long fileSize() {
		return getFileSize();
	}

	public GCSCredentials getGoogleCredentials()
	{
		return gCredentials;
	}
	public void setGoogleCredentials(GCSCredentials googleCredentials)
	{
		this.gCredentials = googleCredentials;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}
}
