package com.ixdevio.stuff_from_passport_lib.util;

import android.content.Context;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A directory of files, one per key. A key (usually a URL) is hashed into a safe file name.
 * Callers write the files themselves at createFilePath(key). Opening the cache deletes the
 * least recently modified files while the directory holds more than its size limit.
 */
public class DiskLruCache {

    private static final String CACHE_FILENAME_PREFIX = "cache_";

    private final File directory;
    private final long maxByteSize;

    private DiskLruCache(File directory, long maxByteSize) {
        this.directory = directory;
        this.maxByteSize = maxByteSize;
    }

    /**
     * The folder uniqueName inside the app's cache directory. It is not created here.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        return new File(context.getCacheDir(), uniqueName);
    }

    /**
     * Creates the folder when needed. Never returns null.
     */
    public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        DiskLruCache cache = new DiskLruCache(cacheDir, maxByteSize);
        cache.trimToSize();
        return cache;
    }

    public String createFilePath(String key) {
        return new File(directory, CACHE_FILENAME_PREFIX + hashKey(key)).getAbsolutePath();
    }

    public boolean containsKey(String key) {
        return new File(createFilePath(key)).exists();
    }

    private void trimToSize() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        if (size <= maxByteSize) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            if (size <= maxByteSize) {
                break;
            }
            long length = file.length();
            if (file.isFile() && file.delete()) {
                size -= length;
            }
        }
    }

    private static String hashKey(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(key.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
