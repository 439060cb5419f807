/*
 * Holds the device's last backup time, last known IP, location and recent changes. The location is
 * parsed into the private Location class and handed out only as a Google Maps LatLng.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.google.android.gms.maps.model.LatLng;
import com.norraria.lib.web.webmodel.BaseResponseModel;

import java.util.Date;
import java.util.List;

public class DeviceInfoFlowResponse extends BaseResponseModel {
	public static class RecentFile {
		private String resource_id;

		public String getResource_id() {
			return resource_id;
		}
	}

	public static class Location {
		private double latitude;
		private double longitude;
	}

	private Date last_backup;
	private String last_known_ip;
	private Location last_known_location;
	private List<RecentFile> recent_changes;

	public Date getLast_backup() {
		return last_backup;
	}
	public String getLast_known_ip() {
		return last_known_ip;
	}
	/**
	 * Null when the server knows no location for the device.
	 */
	public LatLng getLastKnownCoords() {
		if (last_known_location == null) {
			return null;
		}
		// Builds a new LatLng on each call from the raw doubles; the outer class can read the
		// private fields of Location because Location is nested in it.
		return new LatLng(last_known_location.latitude, last_known_location.longitude);
	}
	public List<RecentFile> getRecent_changes() {
		return recent_changes;
	}
}
