package se.synenia.media.reader.replica.renderer.cache;

import androidx.collection.LruCache;

public class BitmapLruCache extends LruCache<String, CacheableBitmap> {
    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public void entryRemoved(boolean evicted, String key, CacheableBitmap oldValue, CacheableBitmap newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
        oldValue.clear();
    }

    @Override
    public int sizeOf(String key, CacheableBitmap value) {
        // The cache size will be measured in kilobytes rather than
        // number of items.
        return value.getMemorySize();
    }
}
