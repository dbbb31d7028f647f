package com.galvilor.core.segment;

import android.util.LruCache;

/**
 * Memory tier of the SegmentCache: keeps a number of segments and reports each eviction.
 */
class SegmentLruCache extends LruCache<String, Segment> {

    private final SegmentCache cache;

    SegmentLruCache(SegmentCache cache, int maxCount) {
        // The limit counts entries, since sizeOf is not overridden.
        super(maxCount);
        this.cache = cache;
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, Segment oldValue, Segment newValue) {
        // Only evictions for size are reported, not explicit removals or replacements by put.
        if (evicted && cache.removalListener != null) {
            cache.removalListener.onMemoryEvicted(oldValue.getSN());
        }
    }
}
