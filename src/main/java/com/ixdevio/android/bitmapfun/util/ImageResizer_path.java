package com.ixdevio.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A simple subclass of {@link ImageResizer} that decodes images from file paths, sampled down
 * to a target width and height.
 */
public class ImageResizer_path extends ImageResizer {
    private static final String TAG = "ImageWorker_path";

    /**
     * Initialize providing a target image width and height.
     *
     * @param context
     * @param imageWidth
     * @param imageHeight
     */
    public ImageResizer_path(Context context, int imageWidth,int imageHeight) {
        super(context, imageWidth,imageHeight);
    }
    
    /**
     * Initialize providing a single target image size (used for both width and height);
     *
     * @param context
     * @param imageSize
     */
    public ImageResizer_path(Context context, int imageSize) {
        super(context, imageSize);
    }

    /**
     * Decodes the file at the given path, sampled down to the target size.
     *
     * @param fullFilePath The path to load
     * @return The bitmap
     */
    private Bitmap processBitmap(String fullFilePath) {
        // Sampled down toward the width and height given to the constructor.
        return decodeSampledBitmapFromFile(fullFilePath, mImageWidth, mImageHeight);
    }

    /**
     * The data must be a String file path; any other type throws ClassCastException.
     */
    @Override
    protected Bitmap processBitmap(Object data) {
        return processBitmap((String) data);
    }
}
