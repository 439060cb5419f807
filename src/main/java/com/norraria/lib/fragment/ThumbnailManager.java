/*
 * Fetches resource thumbnails through its own web client, decodes each downloaded file into a
 * bitmap, caches it and shows it in the first view linked to that resource. Callers link views
 * with addResourceRelationship, then call downloadThumb; the listener on the lazily made client
 * decodes, caches and displays when the file arrives. Bitmaps sit in a 20-entry,
 * least-recently-used hard cache per instance, and entries pushed out move to a soft-reference
 * cache shared by all instances, which the garbage collector may empty. reset only forgets view
 * links, not cached bitmaps.
 */
package com.norraria.lib.fragment;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebServiceClientListenerImpl;
import com.norraria.lib.web.WebSession;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ThumbnailManager {
	private WebServiceClient mApiClient;
	/**
	 * Keyed by view, so re-linking a view replaces its resource. Lookups by resource compare
	 * identity, so the downloaded object must be the same instance that was linked.
	 */
	private LinkedHashMap<ImageView, RemoteResource> mLinkMap = new LinkedHashMap<ImageView, RemoteResource>();
	
	private final static int HARD_CACHE_CAPACITY = 20;
	
	// Soft cache for bitmaps kicked out of hard cache
    private static final ConcurrentHashMap<RemoteResource, SoftReference<Bitmap>> sSoftBitmapCache =
            new ConcurrentHashMap<RemoteResource, SoftReference<Bitmap>>(HARD_CACHE_CAPACITY / 2);

	/**
	 * The third argument gives access order, so reads move an entry to the end. After each put,
	 * removeEldestEntry drops the least recently used entry once size exceeds 20, so the 21st
	 * distinct put sends the eldest to the soft cache.
	 */
	private final HashMap<RemoteResource, Bitmap> mHardBitmapCache = new LinkedHashMap<RemoteResource, Bitmap>(HARD_CACHE_CAPACITY / 2, 0.75f, true) {
	        private static final long serialVersionUID = -6748636861645733436L;

	        @Override
	        protected boolean removeEldestEntry(Map.Entry<RemoteResource, Bitmap> eldest) {
	            if (size() > HARD_CACHE_CAPACITY) {
	                // Entries push-out of hard reference cache are transferred to soft reference cache
	                sSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
	                return true;
	            }
	            else
	                return false;
	        }
    };
    
	public void downloadThumb(RemoteResource resource) {
		getApiClient().getResourceThumbnailLink(resource);
	}
	
	public void populatePhotoIfReferenced(RemoteResource resource, Bitmap bitmap) {
		Set<ImageView> keys = mLinkMap.keySet();
		ImageView image = null;
		
		for (ImageView key : keys) {
			// Identity comparison; an equal but different RemoteResource object is not matched.
			if (mLinkMap.get(key) == resource) {
				image = key;
				break;
			}
		}
		
		if (image != null) {
			// FIT_XY stretches the thumbnail to fill the view.
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			image.setImageBitmap(bitmap);
		}
	}
	
	public Bitmap getBitmapFromCache(RemoteResource resource) {
        // First try the hard reference cache
        synchronized (mHardBitmapCache) {
            final Bitmap bitmap = mHardBitmapCache.get(resource);
            if (bitmap != null) {
                // Bitmap found in hard cache
                // Move element to the most recently used position, so that it is removed last
                mHardBitmapCache.remove(resource);
                mHardBitmapCache.put(resource, bitmap);
                return bitmap;
            }
        }

        // Then try the soft reference cache
        SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(resource);
        if (bitmapReference != null) {
            final Bitmap bitmap = bitmapReference.get();
            if (bitmap != null) {
                // Bitmap found in soft cache
                return bitmap;
            } else {
                // Soft reference has been Garbage Collected
                sSoftBitmapCache.remove(resource);
            }
        }
        
		return null;
	}

    /**
     * Adds this bitmap to the cache.
     * @param bitmap The newly downloaded bitmap.
     */
    public void addBitmapToCache(RemoteResource resource, Bitmap bitmap) {
        // A null bitmap, as from a failed decode, is not cached.
        if (bitmap != null) {
            synchronized (mHardBitmapCache) {
                mHardBitmapCache.put(resource, bitmap);
            }
        }
    }
    
	public void addResourceRelationship(ImageView photo, RemoteResource resource) {
		mLinkMap.put(photo, resource);
	}
	
	public void reset() {
		// Cached bitmaps are kept; only the view links are dropped.
		mLinkMap.clear();
	}
	
	public WebServiceClient getApiClient() {
		// Created on first use with the decode-and-show listener; a client passed to setApiClient
		// does not get that listener.
		if (mApiClient == null) {
			mApiClient = new WebServiceClient(WebSession.getInstance());
			mApiClient.setListener(new WebServiceClientListenerImpl() {
				@Override
				public void downloadedFile(RemoteResource remoteResource) {
					File thumbFile = new File(remoteResource.thumbnailPath());
					
					// If no thumbnail file exists, nothing is cached or shown.
					if (thumbFile.exists()) {
						// Decoded through the instrumented BitmapFactory wrapper with no options,
						// so at full size.
						Bitmap bitmap = BitmapFactoryInstrumentation.decodeFile(thumbFile.getAbsolutePath(), null);
						addBitmapToCache(remoteResource, bitmap);
						populatePhotoIfReferenced(remoteResource, bitmap);
					}
				}
			});
		}
		
		return mApiClient;
	}

	public void setApiClient(WebServiceClient apiClient) {
		this.mApiClient = apiClient;
	}
}
