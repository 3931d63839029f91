package com.talvalia.anna.tamer.hossny2018;

/**
 * What holds the cache of downloaded tracks: its items, keyed by each track's URL, and their files.
 */
public interface CacheServiceHolder {
    boolean hasItem(String fileName);

    String getCacheDirectory();

    boolean isCached(String fileName);

    CacheItem.CacheState getStatus(String fileName);

    CacheItem getItem(String fileName);

    String getFilePath(String fileName);

    String getFileNameFor(String fileURL);

    String createFilePath(String fromURL);

    void setListener(CacheListener listener);

    void setProgress(String fileName, int progress);

    void setProgressAndStatus(String fileName, int progress, CacheItem.CacheState status);

    void setStatus(String fileName, CacheItem.CacheState status);

    void setPath(String fileName, String path);

    void setDownloaded(String fileName, boolean downloaded);
}
