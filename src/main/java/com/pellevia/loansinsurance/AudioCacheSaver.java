package com.pellevia.loansinsurance;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under EXTRA_FILENAME (AudioCacheService.getCacheMap) to that app file.
 * Started with startForegroundService, so it stays in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_saver_notification, getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "SAVED";
        try
        {
            AudioCacheService.getCacheMap(filename).save(this, filename);
        }
        catch (Exception e)
        {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.pellevia.loansinsurance.AudioCacheSaver.broadcast." + result)
                        .putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification getNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }
}
