package com.pellevia.loansinsurance;

/**
 * One cached file: its key (the source URI), the file name in the cache directory, whether the
 * file is ready, a use count, the download progress and the state.
 */
public class CacheItem
{
    public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    public final String key;
    public String fileName = "";
    public boolean ready;
    public int count;
    public int progress;
    public Status status = Status.READY;

    CacheItem(String key)
    {
        this.key = key;
    }

    CacheItem(CacheItem other)
    {
        this(other.key);
        fileName = other.fileName;
        ready = other.ready;
        count = other.count;
        progress = other.progress;
        status = other.status;
    }

    /**
     * The item given for a key that is not in the cache.
     */
    public static CacheItem empty()
    {
        return new CacheItem("");
    }
}
