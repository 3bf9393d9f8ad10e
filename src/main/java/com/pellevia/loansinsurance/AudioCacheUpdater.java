package com.pellevia.loansinsurance;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (its registered map,
 * else the map read from its file) and saves that file. The broadcast carries the request's
 * extras. Started with startForegroundService, so it stays in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ("com.pellevia.loansinsurance.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            String filename = intent.getStringExtra("com.pellevia.loansinsurance.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
            String result = "SAVED";
            try
            {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null)
                {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    map.load(this, filename);
                }
                map.setItemFileName(key, new File(intent.getStringExtra(AudioCacheService.EXTRA_PATH)).getName());
                map.setItemFlag(key, true);
                map.setItemState(key, CacheItem.Status.DOWNLOADED);
                map.save(this, filename);
            }
            catch (Exception e)
            {
                result = "ERROR";
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("com.pellevia.loansinsurance.AudioCacheUpdater.broadcast." + result).putExtras(intent));
        }
    }
}
