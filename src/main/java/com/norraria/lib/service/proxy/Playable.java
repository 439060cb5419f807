/*
 * Gives the player what it needs to choose between a local file and a link, and lets the link be
 * replaced after the item was made.
 */
package com.norraria.lib.service.proxy;

/**
 * Something PlaybackService can play: a local file, or a stream fetched through a download link.
 */
public interface Playable {

	String getId();

	boolean isStream();

	String getUrl();

	void updateURL(String url);

	String getLocalPath();
}
