/*
 * Holds rendered tile bitmaps in a size-bounded LRU map keyed by page id and render area. init
 * must run before find, add or clear, because only init creates the map. add stores an entry only
 * when no valid bitmap already sits under its key. find returns null both for a missing entry and
 * for one whose bitmap is no longer valid.
 */
package se.synenia.media.reader.replica.renderer.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.Objects;

/**
 * Memory cache for rendered tile bitmaps.
 */
public class RenderCache {

    public RenderCache() {}

    public static final RenderCache instance = new RenderCache();

    private BitmapLruCache memoryCache;

    public void init(Context context) {
        final int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getLargeMemoryClass();

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = 1024 * memClass / 8;
		memoryCache = new BitmapLruCache(cacheSize);
    }

    public Bitmap find(String pageId, RectF rect) {
        return getBitmapFromMemCache(getKey(pageId, rect));
    }

    public void add(TileCacheObject obj) {
        final String key = getKey(obj);
        // A stale entry with an invalid bitmap counts as absent here, so put replaces it.
        if (getBitmapFromMemCache(key) == null) {
            memoryCache.put(key, new CacheableBitmap(obj.getBitmap()));
        }
    }

    public void clear() {
        memoryCache.evictAll();
    }

    private String getKey(TileCacheObject obj) {
        return getKey(obj.getPageId(), obj.getRenderArea());
    }

    private String getKey(String pageId, RectF rect) {
        final int hash = Objects.hash(pageId, rect);
        final String k = String.valueOf(hash);
        return k;
    }

    private Bitmap getBitmapFromMemCache(String key) {
        final CacheableBitmap obj = memoryCache.get(key);
        if (obj != null && obj.hasValidBitmap()) {
            return obj.getBitmap();
        }

        return null;
    }
}
