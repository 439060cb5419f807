/*
 * Holds url, upload_key and bucket for one upload; nothing in this class sets them, and it only
 * exposes them through getters.
 */
package com.norraria.lib.model;

import java.io.Serializable;

/**
 * An upload session from file/startupload: the file's bytes are sent to url, and upload_key and
 * bucket name the session when the upload is completed.
 */
public class GCSCredentials implements Serializable {
	private static final long serialVersionUID = 1L;
	private String url;
	private String upload_key;
	private String bucket;

	public String getUrl() {
		return url;
	}
	public String getUpload_key() {
		return upload_key;
	}
	public String getBucket() {
		return bucket;
	}
}
