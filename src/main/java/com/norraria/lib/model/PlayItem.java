/*
 * Holds one playlist track's identity, display text and sources for the player. The public
 * constructor copies what it needs from a ResourceObject, while the Parcel constructor and
 * writeToParcel carry every field across an Intent in one fixed order. isStream decides on each
 * call whether the cache file or the URL is used. needsMetadata and setMetadata work as a pair:
 * once tags are set, a cached track is not asked for them again, and that flag survives
 * parcelling.
 */
package com.norraria.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.norraria.lib.service.proxy.Playable;

import java.io.File;

/**
 * A queued track: a cloud music file, played from its cache file once that exists, otherwise
 * streamed from its download link. Items are equal when they share the resource ID, so a copy
 * that came through an Intent finds its place in the playlist.
 */
public class PlayItem implements Playable, Parcelable {

	private String id;
	private String title;
	private String subtitle;
	private String url;
	private String localPath;
	private boolean playing;
	/**
	 * Set by setMetadata even when both tags were empty, so a cached file without tags is read
	 * only once.
	 */
	private boolean hasMetadata;

	public PlayItem(ResourceObject resource, String url) {
		this.id = resource.getResourceID();
		this.title = resource.readableName();
		this.subtitle = resource.getHumanSize();
		this.localPath = resource.localPath();
		this.url = url;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; a new field must go at the
	 * same position in both.
	 */
	private PlayItem(Parcel in) {
		id = in.readString();
		title = in.readString();
		subtitle = in.readString();
		url = in.readString();
		localPath = in.readString();
		// Booleans travel as ints, 1 for true and 0 for anything else.
		playing = in.readInt() == 1;
		hasMetadata = in.readInt() == 1;
	}

	@Override
	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	@Override
	public String getUrl() {
		return url;
	}

	/**
	 * The link can change after construction; isStream still decides from the cache file, so a new
	 * URL matters only while the track is uncached.
	 */
	@Override
	public void updateURL(String url) {
		this.url = url;
	}

	@Override
	public String getLocalPath() {
		return localPath;
	}

	/**
	 * A track streams until its cache file exists; downloads are written aside and renamed into
	 * place when complete.
	 */
	@Override
	public boolean isStream() {
		// The file system is checked on every call, so the answer changes as soon as the cache
		// file appears, with no refresh of the item.
		return !new File(localPath).exists();
	}

	/**
	 * Tags are read from the cache file, so only a cached track that has none yet needs them.
	 */
	public boolean needsMetadata() {
		return !hasMetadata && !isStream();
	}

	/**
	 * Empty tags keep the name and size shown so far.
	 */
	public void setMetadata(String title, String artist) {
		if (title != null && title.length() > 0) {
			this.title = title;
		}
		if (artist != null && artist.length() > 0) {
			this.subtitle = artist;
		}
		hasMetadata = true;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	@Override
	public boolean equals(Object o) {
		// Only the id counts: title, URL, playing state and metadata flag may differ between two
		// equal items, such as a copy unparcelled from an Intent and the one in the playlist.
		return o instanceof PlayItem && id != null && id.equals(((PlayItem) o).id);
	}

	@Override
	public int hashCode() {
		// Matches equals by hashing only the id, with 0 for a null id.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(subtitle);
		dest.writeString(url);
		dest.writeString(localPath);
		dest.writeInt(playing ? 1 : 0);
		dest.writeInt(hasMetadata ? 1 : 0);
	}

	public static final Parcelable.Creator<PlayItem> CREATOR = new Parcelable.Creator<PlayItem>() {
		@Override
		public PlayItem createFromParcel(Parcel in) {
			return new PlayItem(in);
		}

		@Override
		public PlayItem[] newArray(int size) {
			return new PlayItem[size];
		}
	};
}
