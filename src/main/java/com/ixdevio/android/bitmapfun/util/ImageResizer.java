package com.ixdevio.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An ImageWorker that decodes images sampled down toward a target width and height, so large
 * pictures do not take more memory than the view needs. The data it loads itself is a drawable
 * resource id; subclasses load other kinds of data.
 */
public class ImageResizer extends ImageWorker {
    protected int mImageWidth;
    protected int mImageHeight;

    /**
     * Initialize providing a target image width and height.
     */
    public ImageResizer(Context context, int imageWidth, int imageHeight) {
        super(context);
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    /**
     * Initialize providing a single target image size (used for both width and height).
     */
    public ImageResizer(Context context, int imageSize) {
        this(context, imageSize, imageSize);
    }

    /**
     * The data must be an Integer drawable resource id.
     */
    @Override
    protected Bitmap processBitmap(Object data) {
        int resId = (Integer) data;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(mResources, resId, options);

        options.inSampleSize = calculateInSampleSize(options, mImageWidth, mImageHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(mResources, resId, options);
    }

    /**
     * Decodes the image file, sampled down by a power of two as far as it stays at least
     * reqWidth by reqHeight. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }

    /**
     * The largest power of two that, dividing both sides of the image in options, keeps it at
     * least reqWidth wide and reqHeight high.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
