/*
 * Loads the library photos once through a LoadImagesFromSDCard task, caches the resulting list and
 * hands it to the most recently given listener. Later loadImages calls answer straight from the
 * cache, and destroy drops the listener and cache and cancels a running task.
 */
package com.norraria;

import android.content.Context;

import com.norraria.lib.model.LibraryPhoto;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.List;

public class PhotoFetcher implements ImageFetchListener 
{
	private List<LibraryPhoto> mPhotos;
	private ImageFetchListener mListener;
	private LoadImagesFromSDCard task = null;
	 
	boolean taskComplete = false;
	
	public void destroy ()
	{
		mListener = null;
		mPhotos = null;
		
		if (task != null)
			task.cancel (true);
	}
	
	public ImageFetchListener getListener ()
	{
		return mListener;
	}
	
	public void loadImages (Context context, ImageFetchListener listener) 
	{
		mListener = listener;
		
		if (mPhotos != null)
		{
			if (mListener != null)
				mListener.fetchComplete (mPhotos);
		}
		else
		{
			// A call made while the task is still running only replaces the listener and starts no
			// second task.
			if (task == null)
			{
				task = new LoadImagesFromSDCard(context, this);
				AsyncTaskInstrumentation.execute(task, new Object[0]);
			}
		}
	}
	
	public List<LibraryPhoto> getPhotos ()
	{
		return mPhotos;
	}
	
	@Override
	public void fetchComplete (List<LibraryPhoto> photos) 
	{
		mPhotos = photos;
		
		// A null result is still cached but is not passed to the listener.
		if (mListener != null && photos != null)
			mListener.fetchComplete(mPhotos);
	}	
}
