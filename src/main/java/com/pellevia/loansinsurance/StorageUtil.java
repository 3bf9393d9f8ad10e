package com.pellevia.loansinsurance;

import android.os.Environment;

/**
 * The storage that holds the audio cache directory (see AudioCacheMap.getCacheDirPath).
 */
public final class StorageUtil
{
    /**
     * Whether that storage is mounted, so files can be read and written there.
     */
    public static boolean isAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
