/*
 * Holds one share_key, set by the constructor and read back only by serialization.
 */
package com.norraria.lib.web.webmodel;

/**
 * Names the share a share/delete call removes.
 */
public class ShareRequestPayload extends BaseRequestPayload {
	private static final long serialVersionUID = 1L;
	private String share_key;

	public ShareRequestPayload(String share_key) {
		this.share_key = share_key;
	}
}
