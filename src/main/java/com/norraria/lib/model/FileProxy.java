/*
 * Gives the app's storage locations as Files, creating the cache and uploads folders on every
 * request. It also offers helpers to list storage volumes, size a folder tree and delete one.
 * Volume roots come from the app's own external folders with everything from /Android/data/ onward
 * cut off, then are filtered to readable folders without repeats.
 */
package com.norraria.lib.model;

import android.content.Context;

import com.norraria.lib.web.WebSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Where the app keeps its files: everything lives under the app's external files folder (internal
 * when there is none), with the download cache and the files made for upload in their own folders.
 */
public class FileProxy {

	/**
	 * A storage volume that can be browsed.
	 */
	public static class StorageInfo {
		public final String path;

		public StorageInfo(String path) {
			this.path = path;
		}
	}

	public static File getStorageRoot() {
		// Relies on the session context being set before any path is asked for.
		Context context = WebSession.getSessionContext();
		File root = context.getExternalFilesDir(null);
		// getExternalFilesDir returns null when shared storage is not available; internal storage
		// is used then.
		return root != null ? root : context.getFilesDir();
	}

	public static File getCacheRoot() {
		return folder("cache");
	}

	public static File getUploadsFolder() {
		return folder("uploads");
	}

	public static File getLogFile() {
		return new File(getStorageRoot(), "log.txt");
	}

	private static File folder(String name) {
		File dir = new File(getStorageRoot(), name);
		// Created on every call; mkdirs leaves an existing folder alone.
		dir.mkdirs();
		return dir;
	}

	/**
	 * The root of each volume the app has a folder on, e.g. /storage/emulated/0 from
	 * /storage/emulated/0/Android/data/<package>/files.
	 */
	public static List<StoragePathData> getExternalStorageDirectories(Context context) {
		List<StoragePathData> result = new ArrayList<StoragePathData>();
		for (File dir : context.getExternalFilesDirs(null)) {
			// Entries for volumes that are not currently mounted are null and are skipped.
			if (dir != null) {
				String path = dir.getAbsolutePath();
				int pos = path.indexOf("/Android/data/");
				// When /Android/data/ is not in the path, or sits at its very start, the whole
				// path is kept.
				result.add(new StoragePathData(pos > 0 ? path.substring(0, pos) : path));
			}
		}
		return result;
	}

	/**
	 * The volumes that can be read, each once.
	 */
	public static List<StorageInfo> getStorageList(List<StoragePathData> paths) {
		List<StorageInfo> result = new ArrayList<StorageInfo>();
		List<String> seen = new ArrayList<String>();
		for (StoragePathData data : paths) {
			File dir = new File(data.getPath());
			if (dir.isDirectory() && dir.canRead() && !seen.contains(data.getPath())) {
				seen.add(data.getPath());
				result.add(new StorageInfo(data.getPath()));
			}
		}
		return result;
	}

	public static long dirSize(File dir) {
		long size = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				// Sums file lengths recursively; an unreadable folder, or a plain file passed as
				// dir, adds 0 because listFiles returns null.
				size += file.isDirectory() ? dirSize(file) : file.length();
			}
		}
		return size;
	}

	public static void deleteRecursive(File file) {
		deleteRecursive(file, new String[0]);
	}

	/**
	 * Deletes file and everything below it except the files whose absolute paths are in keep;
	 * folders holding a kept file stay.
	 */
	public static void deleteRecursive(File file, String[] keep) {
		// Kept paths are compared as absolute path strings, so keep must hold them in that form.
		if (Arrays.asList(keep).contains(file.getAbsolutePath())) {
			return;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child, keep);
			}
		}
		file.delete();
	}
}
