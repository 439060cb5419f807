/*
 * Holds one device record as parsed by Gson, with SerializedName mapping the JSON keys onto the
 * fields, and carries the device's resource tree alongside it. Equality and hash code depend on
 * the device ID alone, and DataEngine uses that to match refreshed device entries with cached
 * ones. getRootResource creates the tree root when it is first needed and resets it from the
 * device fields on every call.
 */
package com.norraria.lib.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class DeviceObject implements Serializable {
	
	private static final long serialVersionUID = 2094692809747047036L;
	
	/**
	 * Possible values of computerType; the demo devices use android and macbook.
	 */
	public static final String DEVICE_TYPE_MAC = "mac";
	public static final String DEVICE_TYPE_LINUX = "linux";
	public static final String DEVICE_TYPE_PC = "pc";
	public static final String DEVICE_TYPE_MACBOOK = "macbook";
	public static final String DEVICE_TYPE_MACBOOKPRO = "macbookpro";
	public static final String DEVICE_TYPE_MACBOOKAIR = "macbookair";
	public static final String DEVICE_TYPE_MACPRO = "macpro";
	public static final String DEVICE_TYPE_LAPTOP = "laptop";
	public static final String DEVICE_TYPE_SERVER = "server";
	public static final String DEVICE_TYPE_IPAD = "ipad";
	public static final String DEVICE_TYPE_IPHONE = "iphone";
	public static final String DEVICE_TYPE_ANDROID = "android";
	public static final String DEVICE_TYPE_BLACKBERRY = "blackberry";
	public static final String DEVICE_TYPE_TABLET = "tablet";
	public static final String DEVICE_TYPE_PHONE = "phone";
	public static final String DEVICE_TYPE_WINMO = "windowsmobile";
	public static final String DEVICE_TYPE_OTHER = "other";	
	
	@SerializedName("device_id")
	private String computerID;
	
	@SerializedName("computer_identify")
	private String computerUDID;
	
	@SerializedName("device_name")
	private String computerName;
	
	@SerializedName("device_type")
	private String computerType;
	
	@SerializedName("created")
	private Date created;
	
	@SerializedName("licence")
	private boolean licence;
	
	@SerializedName("os")
	private String os;
	
	@SerializedName("resource_root")
	private String rootResourceID;
	
	@SerializedName("backupPercent")
	private int backupPercent;
	
	@SerializedName("last_backup")
	private Date lastBackup;

    @SerializedName("state")
    private int state;


	/**
	 * Has no SerializedName, so Gson maps it by its field name, and DataEngine's device file
	 * stores the whole tree along with the device.
	 */
	private ResourceObject rootResource;

	public DeviceObject() {
		
	}
	
	/**
	 * Two devices are equal when their computer IDs are equal or both null; name, type and tree
	 * are not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		DeviceObject that = (DeviceObject) o;

		if (computerID != null ? !computerID.equals(that.computerID) : that.computerID != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Matches equals by hashing only the ID; a null ID hashes to 0.
		return computerID != null ? computerID.hashCode() : 0;
	}

	public String getComputerID() {
		return computerID;
	}
	public void setComputerID(String computerID) {
		this.computerID = computerID;
	}
	public String getComputerUDID() {
		return computerUDID;
	}
	public void setComputerUDID(String computerUDID) {
		this.computerUDID = computerUDID;
	}
	public String getComputerName() {
		return computerName;
	}
	public void setComputerName(String computerName) {
		this.computerName = computerName;
	}
	public String getComputerType() {
		return computerType;
	}
	public void setComputerType(String computerType) {
		this.computerType = computerType;
	}
	public Date getCreated() {
		return created;
	}
	public void setCreated(Date created) {
		this.created = created;
	}
	public boolean isLicence() {
		return licence;
	}
	public void setLicence(boolean licence) {
		this.licence = licence;
	}
	public String getOs() {
		return os;
	}
	public void setOs(String os) {
		this.os = os;
	}
	public String getRootResourceID() {
		return rootResourceID;
	}
	public void setRootResourceID(String rootResourceID) {
		this.rootResourceID = rootResourceID;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getBackupPercent() {
		return backupPercent;
	}

	public void setBackupPercent(int backupPercent) {
		this.backupPercent = backupPercent;
	}

	public Date getLastBackup() {
		return lastBackup;
	}

	public void setLastBackup(Date lastBackup) {
		this.lastBackup = lastBackup;
	}

	@Override
	public String toString() {
		// The leading newline puts each device on its own line when DataEngine logs the whole
		// list.
		return "\nDeviceObject [computerID=" + computerID + ", computerUDID="
				+ computerUDID + ", computerName=" + computerName
				+ ", computerType=" + computerType + ", root_resource="
				+ rootResourceID + ", rootResource=" + rootResource + "]";
	}
	
	/**
	 * Never returns null. Each call overwrites the root's ID with rootResourceID, blanks its
	 * names, and sets the device name and the device-root flag, so values set on the root
	 * elsewhere are replaced while its children are kept.
	 */
	public ResourceObject getRootResource() {
		if(null == rootResource) {
			rootResource = new ResourceObject();
		}
		/*
		 * The device info does not come with a resource child so we will use the root resource ID
		 */
		rootResource.setResourceID(getRootResourceID());
		rootResource.setResourceFolderName("");
		rootResource.setResourceName("");
		rootResource.setDeviceName(getComputerName());
		rootResource.setDeviceRoot(true);
		return rootResource;
	}

	/**
	 * A tree set here is still reset from the device fields on the next getRootResource call.
	 */
	public void setRootResource(ResourceObject rootResource) {
		this.rootResource = rootResource;
	}
}
