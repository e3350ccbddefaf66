package com.ixdevio.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Holds decoded bitmaps for the image workers: a memory cache bounded in bytes and, when
 * enabled, a disk cache of compressed copies in a folder of the app's cache dir.
 */
public class ImageCache {
    private static final String TAG = "ImageCache";

    /** Memory cache size in bytes: an eighth of the heap. */
    private static final int MEMORY_CACHE_SIZE = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
    /** Disk cache size in bytes. */
    private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;

    /**
     * Settings of a cache. uniqueName is the name of the disk cache folder.
     */
    public static class ImageCacheParams {
        public String uniqueName;
        public boolean diskCacheEnabled = true;

        public ImageCacheParams(String uniqueName) {
            this.uniqueName = uniqueName;
        }
    }

    private final LruCache<String, Bitmap> memoryCache;
    private File diskCacheDir = null;

    public ImageCache(Context context, ImageCacheParams params) {
        memoryCache = new LruCache<String, Bitmap>(MEMORY_CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        if (params.diskCacheEnabled) {
            diskCacheDir = new File(context.getCacheDir(), params.uniqueName);
            if (!diskCacheDir.isDirectory() && !diskCacheDir.mkdirs()) {
                Log.w(TAG, "No disk cache: cannot make " + diskCacheDir);
                diskCacheDir = null;
            }
        }
    }

    /**
     * Keeps the bitmap in memory, and on disk when the disk cache is on.
     */
    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        memoryCache.put(key, bitmap);

        File dir = diskCacheDir;
        if (dir != null) {
            File file = new File(dir, fileName(key));
            if (!file.exists()) {
                OutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    Log.w(TAG, "Could not write " + file, e);
                } finally {
                    closeQuietly(out);
                }
                trimDiskCache(dir);
            }
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        if (key == null) {
            return null;
        }
        return memoryCache.get(key);
    }

    /**
     * Reads the bitmap from the disk cache (null when off or not there). Not for the main thread.
     */
    public Bitmap getBitmapFromDiskCache(String key) {
        File dir = diskCacheDir;
        if (key == null || dir == null) {
            return null;
        }
        File file = new File(dir, fileName(key));
        if (!file.exists()) {
            return null;
        }
        // Touched so the trim, which drops the oldest files first, keeps files in use.
        file.setLastModified(System.currentTimeMillis());
        return BitmapFactory.decodeFile(file.getPath());
    }

    /**
     * Empties the memory cache and the disk cache.
     */
    public void clearCaches() {
        memoryCache.evictAll();
        File dir = diskCacheDir;
        if (dir != null) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    /** Deletes the least recently used files while the folder is over its size. */
    private synchronized void trimDiskCache(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        while (total > DISK_CACHE_SIZE) {
            File oldest = null;
            for (File file : files) {
                if (file.exists() && (oldest == null || file.lastModified() < oldest.lastModified())) {
                    oldest = file;
                }
            }
            if (oldest == null) {
                break;
            }
            total -= oldest.length();
            oldest.delete();
        }
    }

    /** A file name safe for any key: the hex MD5 of the key. */
    private static String fileName(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        } catch (IOException e) {
            return String.valueOf(key.hashCode());
        }
    }

    private static void closeQuietly(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
