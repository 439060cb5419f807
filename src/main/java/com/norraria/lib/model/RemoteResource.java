/*
 * Extends ViewableFile with a server resource ID and a thumbnail link whose expiry time is set
 * together with it in one call.
 */
package com.norraria.lib.model;

/**
 * A file held on the server, with a thumbnail link that expires.
 */
public interface RemoteResource extends ViewableFile {
	String getResourceID();

	String getThumbURL();

	long getThumbnailExpiry();

	boolean isThumbExpired();

	void setThumbURL(String url, long expiry);
}
