/*
 * Caches segments by id in an LRU memory tier and, when enabled and successfully opened, in a disk
 * tier that stores each segment as one Java-serialized object. Reads try memory first and copy
 * disk hits into memory, so later reads skip deserialization. Writes go to disk first when that
 * tier is active, and then always to memory. When the disk cache removes an entry, this object is
 * told through onEntryRemoved and passes a sequence number parsed from the key on to the optional
 * CacheListener.
 */
package com.galvilor.core.segment;

import android.util.LruCache;

import sdk.core.common.util.cache.disk.DiskCache;
import sdk.core.common.util.cache.disk.EntryRemovedListener;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Two-level segment cache keyed by segment id: an LRU memory tier always, plus an optional
 * serialized disk tier.
 */
public class SegmentCache implements EntryRemovedListener {

    /**
     * Bounded by entry count, not bytes; it receives this cache when built in the constructor.
     */
    private LruCache<String, Segment> memoryCache;
    private DiskCache diskCache;
    /**
     * Set once in the constructor and cleared if opening fails; every disk access checks it first.
     */
    private boolean diskEnabled;
    /**
     * May be null, in which case removals are only logged.
     */
    CacheListener removalListener;

    public interface CacheListener {
        void onSegmentRemoved(long sn);
        void onMemoryEvicted(long sn);
    }

    public void setRemovalListener(CacheListener removalListener) {
        this.removalListener = removalListener;
    }

    /**
     * memoryCacheCountMax limits memory entries; diskCacheSizeMax and diskCacheDir apply only when
     * enableDiskCache is true.
     */
    public SegmentCache(int memoryCacheCountMax, long diskCacheSizeMax, boolean enableDiskCache, File diskCacheDir) {
        this.diskEnabled = enableDiskCache;
        if (memoryCache == null) {
            memoryCache = new SegmentLruCache(this, memoryCacheCountMax);
        }
        if (enableDiskCache) {
            int versionCode = (int) new Date().getTime() / 1000;
            // If opening fails, the disk tier is turned off and only memory is used.
            if (diskCache == null || diskCache.isClosed()) {
                try {
                    // Each entry holds a single value, which is why streams always use index 0.
                    diskCache = DiskCache.open(diskCacheDir, versionCode, 1, diskCacheSizeMax);
                    // Routes disk-side removals to onEntryRemoved below.
                    diskCache.setEntryRemovedListener(this);
                } catch (IOException e) {
                    e.printStackTrace();
                    diskEnabled = false;
                }
            }
        }
    }

    /**
     * Returns null on a miss and also when reading or deserializing fails; those errors are only
     * printed.
     */
    public Segment getSegment(String segId) {
        Segment segment;
        if (diskEnabled) {
            segment = memoryCache.get(segId);
            if (segment == null) {
                InputStream inputStream = null;
                ObjectInputStream objectInputStream = null;
                try {
                    DiskCache.Snapshot snapshot = diskCache.get(segId);
                    if (snapshot != null) {
                        inputStream = snapshot.getInputStream(0);
                        objectInputStream = new ObjectInputStream(inputStream);
                        // Only objects written by put with a compatible Segment class deserialize
                        // here; anything else ends in a caught exception.
                        segment = (Segment) objectInputStream.readObject();
                        // Promotes the disk hit into memory.
                        if (segment != null)
                            memoryCache.put(segId, segment);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (objectInputStream != null) {
                        try {
                            objectInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        else
            segment = memoryCache.get(segId);
        return segment;
    }

    /**
     * Checks disk before memory, so an entry held only in memory still counts; the memory lookup
     * also refreshes that entry's LRU position.
     */
    public boolean contains(String segId) {
        boolean exist = false;
        if (diskEnabled && !diskCache.isClosed()) {
            try {
                DiskCache.Snapshot snapshot = diskCache.get(segId);
                if (snapshot != null)
                    exist = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (exist || (memoryCache.get(segId) != null))
            return true;
        else
            return false;
    }

    /**
     * Disk failures are printed and do not stop the memory write, so a failed disk save still
     * leaves the segment in memory.
     */
    public void put(String segId, Segment segment) {
        if (diskEnabled && !diskCache.isClosed()) {
            DiskCache.Editor editor = null;
            OutputStream outputStream = null;
            ObjectOutputStream objectOutputStream = null;
            try {
                editor = diskCache.edit(segId);
                // A null editor skips the disk write for this id.
                if (editor != null) {
                    Logger.d("diskCache save segment " + segId + " length " + segment.getBuffer().length);
                    outputStream = editor.newOutputStream(0);
                    objectOutputStream = new ObjectOutputStream(outputStream);
                    objectOutputStream.writeObject(segment);
                    // Commits before flushing so the new entry is recorded before the journal is
                    // written out.
                    editor.commit();
                    diskCache.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } finally {
                if (objectOutputStream != null) {
                    try {
                        objectOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Runs whether or not the disk tier is active.
        memoryCache.put(segId, segment);
    }

    /**
     * Empties memory and deletes the whole disk cache; put and contains check isClosed before
     * using the disk again.
     */
    public void clear() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
        if (diskEnabled && diskCache != null) {
            try {
                diskCache.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onEntryRemoved(String evicted) { // 磁盘缓存被清除
        // Keys must contain a dash with a numeric second part, e.g. "abc-42" gives sn 42; other
        // keys throw.
        String[] strs = evicted.split("-");
        long sn = Long.parseLong(strs[1]);
        // Only onSegmentRemoved is invoked from this class.
        if (removalListener != null) {
            removalListener.onSegmentRemoved(sn);
        }
        Logger.i("onEntryRemoved " + sn);
    }

}
