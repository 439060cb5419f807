/*
 * Builds the backup album list off the main thread. onPreExecute tells the listener fetching
 * began, doInBackground queries images and then videos and groups each item into a PhotoAlbum
 * keyed by its folder, and onPostExecute hands the list back on the main thread with the two
 * flags. A cancelled task stops grouping early, and AsyncTask then calls onCancelled instead of
 * onPostExecute, so no partial list is delivered.
 */
package com.norraria.lib.service.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.norraria.lib.model.BackupMediaItem;
import com.norraria.lib.model.PhotoAlbum;
import com.norraria.util.ALog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's photos and videos from MediaStore and groups them by folder into albums.
 * The two Boolean parameters are handed back unchanged to gotAlbums as userUpload and justLoading.
 */
public class AlbumFetchAsync extends AsyncTask<Boolean, Void, List<PhotoAlbum>> {

	public interface OnAlbumFetchListener {
		void startedFetchingAlbums();

		void gotAlbums(List<PhotoAlbum> albums, boolean userUpload, boolean justLoading);
	}

	private OnAlbumFetchListener mListener;
	private Context mContext;
	private boolean userUpload;
	private boolean justLoading;

	public AlbumFetchAsync(OnAlbumFetchListener listener, Context context) {
		mListener = listener;
		mContext = context;
	}

	@Override
	protected void onPreExecute() {
		mListener.startedFetchingAlbums();
	}

	@Override
	protected List<PhotoAlbum> doInBackground(Boolean... params) {
		// execute must receive two non-null Booleans; fewer throws an index exception, and a null
		// throws on unboxing.
		userUpload = params[0];
		justLoading = params[1];
		// LinkedHashMap keeps albums in the order their folders were first met, so folders holding
		// only videos come after all folders that hold photos.
		Map<String, PhotoAlbum> albums = new LinkedHashMap<String, PhotoAlbum>();
		addMedia(albums, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, BackupMediaItem.BackupMediaType.Photo);
		// Videos go into the same map, so a folder with both kinds yields one album holding its
		// photos first, then its videos.
		addMedia(albums, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, BackupMediaItem.BackupMediaType.Video);
		return new ArrayList<PhotoAlbum>(albums.values());
	}

	private void addMedia(Map<String, PhotoAlbum> albums, Uri uri, BackupMediaItem.BackupMediaType type) {
		// Only _ID and DATA are read, sorted by _ID ascending, so items keep that order within
		// each kind.
		Cursor cursor = mContext.getContentResolver().query(uri,
				new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA}, null, null, MediaStore.MediaColumns._ID);
		// A missing media provider answers null.
		if (cursor == null) {
			ALog.out("no media for " + uri);
			return;
		}
		try {
			while (!isCancelled() && cursor.moveToNext()) {
				// Column 1 is DATA and column 0 is _ID, matching the projection order above.
				BackupMediaItem item = new BackupMediaItem(cursor.getString(1), cursor.getInt(0), type);
				String folder = item.getFolder();
				// Items without a folder are skipped and appear in no album.
				if (folder == null) {
					continue;
				}
				PhotoAlbum album = albums.get(folder);
				if (album == null) {
					album = new PhotoAlbum(folder);
					albums.put(folder, album);
				}
				album.getPhotos().add(item);
			}
		} finally {
			// Closes the cursor even when the loop throws or stops on cancellation.
			cursor.close();
		}
	}

	@Override
	protected void onPostExecute(List<PhotoAlbum> albums) {
		mListener.gotAlbums(albums, userUpload, justLoading);
	}
}
