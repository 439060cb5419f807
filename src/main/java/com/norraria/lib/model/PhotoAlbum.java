/*
 * Groups BackupMediaItems under one album, takes the album's name from its path, and counts
 * included photos and videos. Selecting the album sets each item's excluded flag, and
 * persistExclusions merges those flags by file name into the shared ignore list in albums.pref.
 */
package com.norraria.lib.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norraria.GridApplication;
import com.norraria.lib.service.BackupController;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of local photos and videos (a MediaStore bucket) that can be chosen for backup. The
 * path is the folder of its items, so it equals BackupMediaItem.getFolder() of each of them.
 */
public class PhotoAlbum {

	private String albumPath;
	private String albumName;
	private boolean selected;
	private List<BackupMediaItem> photos = new ArrayList<BackupMediaItem>();

	public PhotoAlbum(String albumPath) {
		this.albumPath = albumPath;
		// The name is the part after the last slash: /storage/emulated/0/DCIM/Camera gives Camera,
		// a path with no slash gives itself, and a trailing slash gives an empty name.
		this.albumName = albumPath.substring(albumPath.lastIndexOf("/") + 1);
	}

	public String getAlbumPath() {
		return albumPath;
	}

	public String getAlbumName() {
		return albumName;
	}

	public List<BackupMediaItem> getPhotos() {
		return photos;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Selecting an album includes all of its items and deselecting it excludes them all.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
		// Only items already in the list are changed; items added afterwards keep their own flag.
		for (BackupMediaItem item : photos) {
			item.setExcluded(!selected);
		}
	}

	public int getSelectedPhotoCount() {
		return countIncluded(BackupMediaItem.BackupMediaType.Photo);
	}

	public int getSelectedVideoCount() {
		return countIncluded(BackupMediaItem.BackupMediaType.Video);
	}

	public int getSelectedTotalCount() {
		return getSelectedPhotoCount() + getSelectedVideoCount();
	}

	private int countIncluded(BackupMediaItem.BackupMediaType type) {
		int count = 0;
		for (BackupMediaItem item : photos) {
			// Items of any other type are not counted in either total.
			if (!item.isExcluded() && item.getType() == type) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Writes this album's excluded file names into the "photos" list of albums.pref (the list
	 * BackupController.restoreAlbumSelection reads) and drops its included ones from it.
	 */
	public void persistExclusions() {
		SharedPreferences prefs = GridApplication.getGlobalContext().getSharedPreferences(BackupController.ALBUM_PREFERENCES, Context.MODE_PRIVATE);
		Gson gson = new Gson();
		List<String> excluded = gson.fromJson(prefs.getString(BackupController.PHOTOS_IGNORED_PREF, null), new TypeToken<List<String>>(){}.getType());
		// A missing pref parses to null, so an empty list is started.
		if (excluded == null) {
			excluded = new ArrayList<String>();
		}
		for (BackupMediaItem item : photos) {
			if (!item.isExcluded()) {
				excluded.remove(item.getFilename());
			} else if (!excluded.contains(item.getFilename())) {
				excluded.add(item.getFilename());
			}
		}
		// commit writes synchronously, so the list is on disk when this method returns.
		prefs.edit().putString(BackupController.PHOTOS_IGNORED_PREF, gson.toJson(excluded)).commit();
	}

	@Override
	public String toString() {
		return "PhotoAlbum [albumPath=" + albumPath + ", selected=" + selected + ", items=" + photos.size() + "]";
	}
}
