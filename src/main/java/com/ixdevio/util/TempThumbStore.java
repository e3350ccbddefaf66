package com.ixdevio.util;

import android.graphics.Bitmap;
import android.util.SparseArray;

/**
 * Singleton holding temporary thumb bitmaps.
 */
public class TempThumbStore extends SparseArray<TempThumbStore.ThumbHolder> {
    private static final TempThumbStore _thumbList = new TempThumbStore();

    private TempThumbStore() {}

    public static TempThumbStore getInstance() {
        return _thumbList;
    }

    /**
     * Add a new holder to our list and return its key.
     */
    public int addHolder(ThumbHolder holder) {
        // SparseArray keeps its keys sorted, so the last key is the largest. For keys 0, 1 and 4
        // the new key is 5. Freed keys below the largest are never reused.
        int key;
        if(size() == 0)
            key = 0;
        else
            key = keyAt(size() - 1) + 1;
        put(key, holder);
        return key;
    }

    /**
     * Recycle and remove our thumb
     */
    public void removeHolderAtKey(int key) {
        ThumbHolder holder = this.get(key);
        if(holder != null) {
            // Recycles the bitmap before the holder leaves the store, so nobody may draw that
            // bitmap afterwards.
            holder.setThumb(null);
            this.remove(key);
        }
    }

    /**
     * Holder for our thumb images.
     */
    public static class ThumbHolder {
        private Bitmap thumb;

        public Bitmap getThumb() {
            return thumb;
        }

        public void setThumb(Bitmap thumb) {
            // Replacing a thumb recycles the previous bitmap, so callers must not keep using it.
            if(this.thumb != null)
                this.thumb.recycle();
            this.thumb = thumb;
        }
    }
}
