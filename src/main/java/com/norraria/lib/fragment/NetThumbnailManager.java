package com.norraria.lib.fragment;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.norraria.lib.R;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thumbnails for remote resources. Each instance keeps an LRU hard cache of up to 20 bitmaps.
 * Entries it evicts move into a static soft-reference cache shared by all instances. Downloads
 * finish through the client listener callbacks.
 */
public class NetThumbnailManager extends AbstractThumbnailManager {	
	private WebServiceClient mClient;

	public NetThumbnailManager() {
		mClient = new WebServiceClient(WebSession.getInstance());
		mClient.setListener(this);
	}

	
	public void loadThumbnail(RemoteResource resource, ImageView picture) {

		Bitmap bitmap = getBitmapFromCache(resource);
		// A null result clears whatever a recycled view was still showing. Thumbnails are fitted
		// as downloaded ones are; only the placeholder below is centred.
		picture.setScaleType(ScaleType.FIT_XY);
		picture.setImageBitmap(bitmap);
		
		// This is registered before any request so that downloadedFile can find this view. Putting
		// an existing view again remaps it, so only its latest resource updates it.
		addResourceRelationship(picture, resource);
		
		if(bitmap == null) {
			// see if the file exists...
			File thumbFile = new File(resource.thumbnailPath());
			if(thumbFile.exists()) {
				bitmap = BitmapFactoryInstrumentation.decodeFile(thumbFile.getAbsolutePath(), null);
				
				addBitmapToCache(resource, bitmap);
				picture.setImageBitmap(bitmap);
				
			}
			// show a placeholder and request the thumbnail link; the image is set once the download finishes
			else {
				picture.setScaleType(ScaleType.CENTER);
				picture.setImageResource(R.drawable.file_type_image);
				mClient.getResourceThumbnailLink(resource);
			}
		}
	}


	@Override
	public void downloadedFile(RemoteResource remoteResource) {
		// Runs once the thumbnail download ends. If no file is there, nothing changes and the
		// placeholder stays.
		File thumbFile = new File(remoteResource.thumbnailPath());
		if(thumbFile.exists()) {
			Bitmap bitmap = BitmapFactoryInstrumentation.decodeFile(thumbFile.getAbsolutePath(), null);
			addBitmapToCache(remoteResource, bitmap);
			populatePhotoIfReferenced(remoteResource, bitmap);
		}
	}
	
	
	public void destroy() {
		mClient.clear();
	}
	
	public void populatePhotoIfReferenced(RemoteResource resource, Bitmap bitmap) {
		Set<ImageView> keys = mLinkMap.keySet();

		for(ImageView v:keys) {
			// This compares identity, so the same RemoteResource instance given to loadThumbnail
			// must come back here. Only the first matching view, in insertion order, is updated.
			if(mLinkMap.get(v) == resource) {
				v.setScaleType(ScaleType.FIT_XY);
				v.setImageBitmap(bitmap);
				break;
			}
		}
	}
	
    private static final ConcurrentHashMap<RemoteResource, SoftReference<Bitmap>> sSoftBitmapCache =
        new ConcurrentHashMap<RemoteResource, SoftReference<Bitmap>>(10);
    private static final int HARD_CACHE_CAPACITY = 20;
    
	private LinkedHashMap<ImageView,RemoteResource> mLinkMap = new LinkedHashMap<ImageView, RemoteResource>(); 
	
    // Hard cache with a fixed maximum capacity
    private final HashMap<RemoteResource, Bitmap> mHardBitmapCache =
        new LinkedHashMap<RemoteResource, Bitmap>(10, 0.75f, true) {

        private static final long serialVersionUID = -6748636861645733436L;

        // Access order (the true flag) makes the eldest entry the least recently used one. The
        // 21st put moves it to the soft cache instead of dropping it.
        @Override
        protected boolean removeEldestEntry(Map.Entry<RemoteResource, Bitmap> eldest) {
            if (size() > HARD_CACHE_CAPACITY) {
                // Entries push-out of hard reference cache are transferred to soft reference cache
                sSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
                return true;
            } else
                return false;
        }
    };
	
    private Bitmap getBitmapFromCache(RemoteResource resource) {
        // First try the hard reference cache
        synchronized (mHardBitmapCache) {
            final Bitmap bitmap = mHardBitmapCache.get(resource);
            if (bitmap != null) {
                // Bitmap found in hard cache
                // Move element to the most recent position, so that it is removed last
                mHardBitmapCache.remove(resource);
                mHardBitmapCache.put(resource, bitmap);
                return bitmap;
            }
        }

        // Then try the soft reference cache
        SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(resource);
        // A soft hit is returned without being promoted back to the hard cache. A cleared
        // reference is removed so the map keeps no dead keys.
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

    private void addBitmapToCache(RemoteResource resource, Bitmap bitmap) {
        // Null bitmaps, such as a failed decode, are never cached, so the next load tries the file
        // again.
        if (bitmap != null) {
            // Add bitmap to cache
            synchronized (mHardBitmapCache) {
                mHardBitmapCache.put(resource, bitmap);
            }
        }
    }
    
    private void addResourceRelationship(ImageView imageView, RemoteResource resource) {
    	mLinkMap.put(imageView, resource);
    }
    
    /**
     * Drops only the view links; cached bitmaps remain. Later downloads no longer update any view.
     */
    public void reset() {
    	mLinkMap.clear();
    }


	@Override
	public void gotSharedToList(boolean success, List<ShareObject> shares) {
	}


	@Override
	public void gotMembersList(boolean success, List<ShareMemberObject> members) {
	}
}
