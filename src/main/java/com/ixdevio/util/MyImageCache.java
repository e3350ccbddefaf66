/*
 * Hands out image workers that all share one in-memory ImageCache. getCache creates the cache
 * lazily with the disk cache turned off. Each factory sizes its worker from the
 * in_memory_image_size dimension, then attaches the shared cache and turns on fade-in.
 */
package com.ixdevio.util;

import android.content.res.Resources;

import com.ixdevio.android.bitmapfun.util.ImageCache;
import com.ixdevio.android.bitmapfun.util.ImageFetcher;
import com.ixdevio.android.bitmapfun.util.ImageResizer_path;
import com.ixdevio.android.bitmapfun.util.ImageWorker;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.R;

public class MyImageCache {
    private static ImageCache memoryCache = null;
	
    
    
    
	public static ImageWorker makeImageFetcher(){
		Resources r = BaseApplication.getContext().getResources();
		// getDimension returns a float in pixels, which the cast truncates.
		int imageSize = (int) r.getDimension(R.dimen.in_memory_image_size);
		ImageFetcher imageFetcher = new ImageFetcher(BaseApplication.getContext(), imageSize, imageSize);
		return setImageWorker(imageFetcher);
	}
	
	public static ImageWorker makeImageResizer_path(){
		Resources r = BaseApplication.getContext().getResources();
		int imageSize = (int) r.getDimension(R.dimen.in_memory_image_size);
		ImageResizer_path imageFetcher = new ImageResizer_path(BaseApplication.getContext(), imageSize, imageSize);
		return setImageWorker(imageFetcher);
	}
	
	private static ImageWorker setImageWorker(ImageWorker imageWorker){
		imageWorker.setImageCache(getCache());
		imageWorker.setImageFadeIn(true);
		return imageWorker;
	}
	
	public static void clearCache(){
		// There is nothing to clear if no worker or caller has created the cache yet.
		if (memoryCache != null){
			memoryCache.clearCaches();
		}
	}
	
	public static ImageCache getCache(){
		if (memoryCache == null){
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("ixdevio_cache");
	    	cacheParams.diskCacheEnabled = false;
	    	memoryCache = new ImageCache(BaseApplication.getContext(), cacheParams);
		}
		return memoryCache;
	}
}
