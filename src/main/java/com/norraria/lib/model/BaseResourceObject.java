/*
 * The serializable base for remote resources read from JSON, with Gson mapping resource_id and
 * resource_type onto the fields. Identity rests on resourceID alone: equals and hashCode ignore
 * type and state. The stored int type and string state are turned into enum constants by using
 * them as ordinals.
 */
package com.norraria.lib.model;

import com.google.gson.annotations.SerializedName;
import com.norraria.util.ALog;

import java.io.Serializable;

public class BaseResourceObject implements Serializable {

	private static final long serialVersionUID = -6836276461396404485L;
	
	@SerializedName(value = "resource_id")
	private String resourceID;
	
	@SerializedName(value = "resource_type")
	private int resourceType;
	
	private String state;

	

	/**
	 * Constant order matters because the stored int is used as an index here: 0 is Any, 1 is File,
	 * 2 is Folder.
	 */
	public enum ResourceType {
		ResourceTypeAny,
		ResourceTypeFile,
		ResourceTypeFolder,
	}
	
	
	public BaseResourceObject() {
		super();
	}

	public String getResourceID() {
		return resourceID;
	}


	public void setResourceID(String resourceID) {
		this.resourceID = resourceID;
	}


	/**
	 * A stored value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
	 */
	public ResourceType getResourceType() {
        return ResourceType.values()[resourceType];
	}


	public void setResourceType(int resourceType) {
		this.resourceType = resourceType;
	}
	
	public String getState() {
		return state;
	}
	
	/**
	 * Parses the state string as an ordinal of ResourceObject.ResourceState, so "1" gives the
	 * second constant. A null or non-numeric state makes parseInt throw NumberFormatException,
	 * which leaves ResourceStateUnknown. An out-of-range number is not caught.
	 */
	public ResourceObject.ResourceState getStateInt() {
        ResourceObject.ResourceState resourceState = ResourceObject.ResourceState.ResourceStateUnknown;

        try {
            resourceState = ResourceObject.ResourceState.values()[Integer.parseInt(getState())];
        } catch (NumberFormatException nfe) {
            ALog.out();
        }
        return resourceState;
    }


	public void setState(String state) {
		this.state = state;
	}


	@Override
	public String toString() {
		return "BaseResourceObject [resourceID=" + resourceID + ", resourceType=" + resourceType + ", state=" + state
				+ "]";
	}


	/**
	 * Unlike equals, this skips the class check and dereferences the argument's ID, so both the
	 * argument and its ID must be non-null.
	 */
	public boolean isEqual(BaseResourceObject object) {
		return object.getResourceID().equals(getResourceID());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		BaseResourceObject that = (BaseResourceObject) o;

		// Two null IDs count as equal; otherwise the ID strings are compared.
		return !(resourceID != null ? !resourceID.equals(that.resourceID) : that.resourceID != null);

	}

	@Override
	public int hashCode() {
		// Matches equals by hashing only the ID; a null ID hashes to 0.
		return resourceID != null ? resourceID.hashCode() : 0;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

}
