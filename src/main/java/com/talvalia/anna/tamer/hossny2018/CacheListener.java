package com.talvalia.anna.tamer.hossny2018;

/**
 * Told when a cache item's state changes.
 */
public interface CacheListener {
    void onStatusChanged(String fileName, CacheItem.CacheState status);
}
