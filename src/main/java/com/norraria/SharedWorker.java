/*
 * Owns at most one PhotoFetcher, created on the first fetch and reused until cancelFetchImages
 * destroys and drops it, so the next fetch starts with a new fetcher.
 */
package com.norraria;

import android.content.Context;

public class SharedWorker 
{
	Context mContext;
	private PhotoFetcher photoFetcher;
	
	public SharedWorker (Context context)
	{
		mContext = context;
	}
	
	public void fetchImages (ImageFetchListener listener)
	{
		if (photoFetcher == null)
			photoFetcher = new PhotoFetcher ();
		
		photoFetcher.loadImages(mContext, listener);
	}
	
	public void cancelFetchImages ()
	{
		if (photoFetcher != null)
		{
			photoFetcher.destroy();
			photoFetcher = null;
		}
	}
}
