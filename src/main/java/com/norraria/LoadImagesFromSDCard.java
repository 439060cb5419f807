/*
 * Runs a MediaStore image query on a background thread and passes the resulting LibraryPhoto list
 * to an ImageFetchListener on the main thread. The caller constructs the task with a context and a
 * listener, then executes it.
 */
package com.norraria;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.norraria.lib.model.LibraryPhoto;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads every photo of the MediaStore library, newest first, and hands the list to the listener.
 * A cancelled task reports nothing.
 */
public class LoadImagesFromSDCard extends AsyncTask<Object, Void, List<LibraryPhoto>>
{
	private Context mContext;
	private ImageFetchListener mListener;

	public LoadImagesFromSDCard (Context context, ImageFetchListener listener)
	{
		// Keeps the application context so a running task does not hold a reference to the calling
		// activity.
		mContext = context.getApplicationContext();
		mListener = listener;
	}

	@Override
	protected List<LibraryPhoto> doInBackground (Object... params)
	{
		List<LibraryPhoto> photos = new ArrayList<LibraryPhoto>();
		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");

		// A null cursor skips the loop, and an empty list is still delivered to the listener.
		if (cursor != null)
		{
			// The isCancelled check on each row stops a long scan early; AsyncTask then calls
			// onCancelled instead of onPostExecute.
			while (!isCancelled() && cursor.moveToNext())
			{
				// Columns are read by position, so index 0 is _ID and index 1 is DATA, in
				// projection order.
				photos.add(new LibraryPhoto(cursor.getLong(0), cursor.getString(1)));
			}
			cursor.close();
		}
		return photos;
	}

	@Override
	protected void onPostExecute (List<LibraryPhoto> photos)
	{
		// AsyncTask runs this on the main thread, so the listener may touch views directly.
		mListener.fetchComplete(photos);
	}
}
