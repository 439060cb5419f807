/*
 * Both fields come from one constructor, so the caller chooses which update is made by which
 * argument it leaves non-null, and a caller passing both sends both.
 */
package com.norraria.lib.web.webmodel;

/**
 * device/update: a new name, or the push registration id (the other one stays null and is left
 * out).
 */
public class DeviceUpdateRequestPayload extends BaseRequestPayload {
	private static final long serialVersionUID = 1L;
	private String device_name;
	private String registration_id;

	public DeviceUpdateRequestPayload(String device_name, String registration_id) {
		this.device_name = device_name;
		this.registration_id = registration_id;
	}
}
