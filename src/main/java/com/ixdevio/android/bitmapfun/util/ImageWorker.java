package com.ixdevio.android.bitmapfun.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Loads images into ImageViews off the main thread. A subclass turns the data given to loadImage
 * (a URL, a file path, ...) into a bitmap in processBitmap, on a background thread; the result is
 * kept in the ImageCache, if one is set, and shown on the main thread.
 */
public abstract class ImageWorker {
    private static final int FADE_IN_TIME = 200;

    /** The load running for each ImageView; a new load on the same view cancels it. Main thread only. */
    private static final WeakHashMap<ImageView, LoadTask> runningLoads = new WeakHashMap<ImageView, LoadTask>();

    protected Context mContext;
    protected Resources mResources;

    private ImageCache mImageCache;
    private boolean mFadeInBitmap = true;
    private int mLoadingImageId = 0;
    private int mBrokenImageId = 0;

    protected ImageWorker(Context context) {
        mContext = context;
        mResources = context.getResources();
    }

    /**
     * Shows the image for data in the view: at once when it is in the memory cache, otherwise
     * after it has been loaded in the background (the loading image shows meanwhile). A load
     * still running for the same view is cancelled.
     */
    public void loadImage(Object data, ImageView imageView) {
        cancelLoad(imageView);
        if (data == null) {
            return;
        }

        Bitmap bitmap = null;
        if (mImageCache != null) {
            bitmap = mImageCache.getBitmapFromMemCache(String.valueOf(data));
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }

        if (mLoadingImageId != 0) {
            imageView.setImageResource(mLoadingImageId);
        } else {
            imageView.setImageDrawable(null);
        }
        LoadTask task = new LoadTask(data, imageView);
        runningLoads.put(imageView, task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setImageCache(ImageCache imageCache) {
        mImageCache = imageCache;
    }

    protected ImageCache getImageCache() {
        return mImageCache;
    }

    /** Whether a loaded image fades in over the loading image. */
    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    /** The drawable shown while an image loads. */
    public void setLoadingImage(int resId) {
        mLoadingImageId = resId;
    }

    /** The drawable shown when an image could not be loaded. */
    public void setBrokenImage(int resId) {
        mBrokenImageId = resId;
    }

    /**
     * Makes the bitmap for data; runs on a background thread. Returns null when it fails.
     */
    protected abstract Bitmap processBitmap(Object data);

    private static void cancelLoad(ImageView imageView) {
        LoadTask previous = runningLoads.remove(imageView);
        if (previous != null) {
            previous.cancel(true);
        }
    }

    private void showBitmap(ImageView imageView, Bitmap bitmap) {
        if (mFadeInBitmap) {
            Drawable[] layers = new Drawable[] {
                    new ColorDrawable(Color.TRANSPARENT),
                    new BitmapDrawable(mResources, bitmap)
            };
            TransitionDrawable transition = new TransitionDrawable(layers);
            imageView.setImageDrawable(transition);
            transition.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final Object data;
        private final WeakReference<ImageView> imageViewReference;

        LoadTask(Object data, ImageView imageView) {
            this.data = data;
            this.imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            String key = String.valueOf(data);
            ImageCache cache = mImageCache;
            Bitmap bitmap = null;

            if (cache != null && !isCancelled()) {
                bitmap = cache.getBitmapFromDiskCache(key);
            }
            if (bitmap == null && !isCancelled()) {
                bitmap = processBitmap(data);
            }
            if (bitmap != null && cache != null) {
                cache.addBitmapToCache(key, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = imageViewReference.get();
            // The view may have been given another image since this load started.
            if (imageView == null || runningLoads.get(imageView) != this) {
                return;
            }
            runningLoads.remove(imageView);

            if (bitmap != null) {
                showBitmap(imageView, bitmap);
            } else if (mBrokenImageId != 0) {
                imageView.setImageResource(mBrokenImageId);
            }
        }
    }
}
