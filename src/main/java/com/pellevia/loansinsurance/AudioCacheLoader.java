/*
 * Runs on the IntentService worker thread. Each request reads one saved cache map from an app
 * file, registers it through AudioCacheService, and ends with a local broadcast whose action
 * suffix reports LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.pellevia.loansinsurance;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the app file EXTRA_FILENAME into a new map and registers it under that name
 * (AudioCacheService.putCacheMap). The broadcast carries the filename and the request's
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA_MERGE_AND_DELETE = "com.pellevia.loansinsurance.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try
        {
            // Once the map holds the default size, each further item that load adds drops the
            // least recently used one and deletes that item's file from the cache directory.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.load(this, filename);
            // Registration happens only after a complete load, so a failed read leaves whatever is
            // registered under this name untouched.
            AudioCacheService.putCacheMap(filename, map);
        }
        catch (FileNotFoundException e)
        {
            // This catch must come before the generic one, because FileNotFoundException is itself
            // an Exception.
            result = "FILE_NOT_FOUND";
        }
        catch (Exception e)
        {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.pellevia.loansinsurance.AudioCacheLoader.broadcast." + result)
                        .putExtra(AudioCacheService.EXTRA_FILENAME, filename)
                        .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
