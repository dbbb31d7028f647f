package sdk.core.common.util.cache.disk;

/**
 * Told of each key that the DiskCache evicts.
 */
public interface EntryRemovedListener {

    /**
     * Called while the cache holds its lock, after the key's files are deleted.
     */
    void onEntryRemoved(String key);
}
