/*
 * Holds a single device_id that the constructor sets once; there is no setter or getter.
 */
package com.norraria.lib.web.webmodel;

/**
 * Names the device a device/* or backup call is about.
 */
public class DeviceRequestPayload extends BaseRequestPayload {
	private static final long serialVersionUID = 1L;
	private String device_id;

	public DeviceRequestPayload(String device_id) {
		this.device_id = device_id;
	}
}
