package com.pellevia.loansinsurance;

/**
 * What AudioCacheService offers its clients.
 */
public interface AudioCacheApi
{
    /**
     * Told of every state change of an item in the cache map.
     */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.Status state);
    }
}
