/*
 * Runs an Android service, both bound and started, that keeps an in-memory map of cached audio
 * items keyed by source URI, launches download, save, load and update worker services, and reacts
 * to their local broadcasts. A request such as download() marks the item QUEUED, starts
 * FileDownloader, records the URI in pendingDownloads and holds a foreground notification.
 * FileDownloaderReceiver then moves the item to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR and
 * drops that hold. Each status change stamps lastRequestMillis, and saves compare it with the
 * start time of the last completed save to decide whether the map must be written again. The
 * static cacheMaps registry exchanges maps with the workers by file name, while savingFileName,
 * loadingFileName and queuedFileName stop a second save or load of a name already in progress.
 */
package com.pellevia.loansinsurance;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi mostly by delegating to cacheMap, so the accessors below return an
 * empty or false value when no map is set, for example after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{

    /**
     * Actions that onStartCommand compares against; each start intent must carry one of them as
     * its action.
     */
    public static final String ACTION_STARTFOREGROUND  = "com.pellevia.loansinsurance.AudioCache.action.START";
    public static final String ACTION_DELETE           = "com.pellevia.loansinsurance.AudioCache.action.DELETE";
    public static final String ACTION_DOWNLOAD         = "com.pellevia.loansinsurance.AudioCache.action.DOWNLOAD";
    public static final String ACTION_SAVE_CACHE       = "com.pellevia.loansinsurance.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE       = "com.pellevia.loansinsurance.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM         = "com.pellevia.loansinsurance.AudioCache.action.SET_ITEM";
    public static final String EXTRA_FILENAME          = "com.pellevia.loansinsurance.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED   = "com.pellevia.loansinsurance.extra.ONLY_IF_CHANGED";
    /**
     * Actions sent to clients by the notify methods and by the downloader receiver, always through
     * localBroadcastManager with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_SAVED         = "com.pellevia.loansinsurance.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED     = "com.pellevia.loansinsurance.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED       = "com.pellevia.loansinsurance.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADING   = "com.pellevia.loansinsurance.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED    = "com.pellevia.loansinsurance.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_CACHE = "com.pellevia.loansinsurance.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_LOADED        = "com.pellevia.loansinsurance.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ERROR         = "com.pellevia.loansinsurance.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.pellevia.loansinsurance.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_KEY               = "com.pellevia.loansinsurance.extra.KEY";
    public static final String EXTRA_PATH              = "com.pellevia.loansinsurance.extra.PATH";
    /**
     * Private extras shared with the worker services; EXTRA_FROM_URI and EXTRA_TO_PATH carry the
     * item key and the local path into FileDownloader and come back in its broadcasts.
     */
    private static final String EXTRA_FROM_URI          = "com.pellevia.loansinsurance.extra.FROM_URI";
    private static final String EXTRA_TO_PATH           = "com.pellevia.loansinsurance.extra.TO_PATH";
    private static final String EXTRA_FILE              = "com.pellevia.loansinsurance.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE     = "com.pellevia.loansinsurance.extra.ERROR_MESSAGE";
    private static final String EXTRA_ACCEPT_HEADER     = "com.pellevia.loansinsurance.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES     = "com.pellevia.loansinsurance.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_AUTOPLAY           = "com.pellevia.loansinsurance.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT    = "com.pellevia.loansinsurance.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE          = "com.pellevia.loansinsurance.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP          = "com.pellevia.loansinsurance.extra.TIMESTAMP";
    /**
     * Holds CacheItem.Status.name(), so receivers get a plain string rather than the enum.
     */
    private static final String EXTRA_STATUS            = "com.pellevia.loansinsurance.extra.STATUS";
    /**
     * The same id is passed to startForeground and to the progress notify calls, so progress
     * updates replace the foreground notification instead of adding a second one.
     */
    public static final int FOREGROUND_SERVICE_ID       = R.id.audio_download_notification;

    /**
     * Preferences file written by markNotFound; each key is SHARED_PREFERENCE_NOTFOUND_PREFIX
     * followed by a cache file name, with the value true.
     */
    private static final String SHARED_PREFERENCE_ID            = "AudioCacheService";
    private static final String SHARED_PREFERENCE_NOTFOUND_PREFIX = "notfound_";

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this instance, which exposes the
        // AudioCacheApi methods to the client.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Kept in a field because every receiver registration and every notify method below uses
        // it; all traffic stays inside this process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Used by the PROGRESS handler to repost the foreground notification with updated
        // progress.
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels are mandatory for Android versions 8.0 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel id "audio_cache" must match the one given to NotificationCompat.Builder
            // in getNotificationBuilder, or notifications built there have no channel on Android
            // 8.0 and above.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY counts as no map, so a fresh map of getDefaultCacheSize() entries
        // with deleteCallback is built in that case too.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            // Create brand new cache map if one has not been set already
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // The listener is attached even to a map that already existed, so its status changes stamp
        // lastRequestMillis and reach clients through this instance.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered at most once per instance; onDestroy unregisters it and sets
        // the field back to null, which is what these null checks test.
        if (downloaderReceiver == null) // Register broadcast receiver for FileDownloaderReceiver class
        {
            // FileDownloaderReceiver.onReceive compares against these same literal strings, so the
            // filter and the handler must change together.
            IntentFilter filter = new IntentFilter("com.pellevia.loansinsurance.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pellevia.loansinsurance.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pellevia.loansinsurance.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.pellevia.loansinsurance.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pellevia.loansinsurance.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) // Register broadcast receiver for AudioCacheSaverReceiver class
        {
            IntentFilter filter = new IntentFilter("com.pellevia.loansinsurance.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pellevia.loansinsurance.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pellevia.loansinsurance.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from an empty name means startSaver's equality check cannot block the
                // first save; loadingFileName below is reset for the same reason.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) // Register broadcast receiver for AudioCacheLoaderReceiver class
        {
            IntentFilter filter = new IntentFilter("com.pellevia.loansinsurance.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pellevia.loansinsurance.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.pellevia.loansinsurance.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pellevia.loansinsurance.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) // Register broadcast receiver for AudioCacheUpdaterReceiver class
        {
            IntentFilter filter = new IntentFilter("com.pellevia.loansinsurance.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.pellevia.loansinsurance.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.pellevia.loansinsurance.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Actions are matched by equals in turn; an action that matches none falls through to
        // START_NOT_STICKY without doing anything.
        String action = intent.getAction();
        if (action.equals(ACTION_STARTFOREGROUND)) // Nothing to do for this action
        {
        }
        else if (action.equals(ACTION_SAVE_CACHE)) // Save cache file
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing EXTRA_FILENAME falls back to currentFileName; for example, no
            // extra with currentFileName "a.cache" saves "a.cache", and if both are empty
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                filename = currentFileName;
            }
            // With EXTRA_ONLY_IF_CHANGED true the save runs only when isSaveNeeded reports a
            // status change since the last completed save began; without it the map is always
            // written.
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) == false || isSaveNeeded())
            {
                saveFile(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) // Load cache file
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                filename = currentFileName;
            }
            // startLoader skips a name that is already loading, so repeated LOAD requests for one
            // file start a single loader.
            startLoader(filename);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
            // This doesn't do anything for now...
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The PendingIntent is passed through download() to FileDownloader and sent later by a
            // receiver when the download completes with autoplay set.
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromURI, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            // deleteCachedFile acts only on items whose file is ready; others are left untouched.
            deleteCachedFile(fromURI);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no worker broadcast can reach this instance after
        // its map and state are torn down below.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFileName is cleared before saveCurrentFile, so the final save of
            // currentFileName starts even if an earlier save of that name was still running; no
            // receiver remains to see its result.
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentFile();
        if (cacheMap != null)
        {
            // The map stays reachable through the static cacheMaps registry, so its listeners are
            // cleared to stop it calling back into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true; // Have onRebind called when new clients bind later
    }

    /**
     * Every call must be paired with exactly one releaseForeground; download() and the receivers
     * keep that pairing per pending download.
     */
    private void startForegroundNotification(Notification notification)
    {
        foregroundCount++;
        startForeground(FOREGROUND_SERVICE_ID, notification);
    }

    private void releaseForeground()
    {
        // Example: two downloads raise the count to 2; the first completion drops it to 1 and the
        // service stays in the foreground; the second drops it to 0, saves and removes the
        // notification.
        foregroundCount--;
        if (foregroundCount <= 0)
        {
            // A release without a matching start, taking the count to -1, is clamped back to 0 so
            // the next start still counts from 1.
            foregroundCount = 0;
            // The map is saved once the last foreground hold ends, which is when downloads have
            // settled and their status changes need writing.
            saveCurrentFile();
            stopForeground(true);
        }
    }

    /**
     * An empty currentFileName makes startSaver do nothing, so a service that never had a current
     * file saves nothing here.
     */
    private void saveCurrentFile()
    {
        if (isSaveNeeded()) // If the map has been updated since the last time we saved it
        {
            startSaver(currentFileName, cacheMap);
        }
    }
    /**
     * Unlike saveCurrentFile, this ignores isSaveNeeded and always tries to write the map under
     * the given name.
     */
    final void saveFile(String filename)
    {
        startSaver(filename, cacheMap);
    }

    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0 && cacheMap != null)
        {
            // Only a save of the same name is skipped; a different name can start while another
            // save runs, and savingFileName then tracks only the newest, so the saver receiver
            // ignores the older save's result.
            if (filename.equals(savingFileName) == false)
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The intent carries only the file name, so the map is placed in the static
                // registry under that name where getCacheMap can find it.
                putCacheMap(filename, cacheMap);
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFileName = filename;
                // On the matching SAVED broadcast this start time, not the finish time, becomes
                // lastCompletedMillis, so changes made during the save still count as unsaved.
                savingStartMillis = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    final void startLoader(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (filename.equals(loadingFileName) == false)
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFileName = filename;
                startService(intent);
                // A name that is queued and now loading is dropped from the queue, so the saver
                // receiver does not start it a second time.
                if (filename.equals(queuedFileName))
                {
                    queuedFileName = "";
                }
            }
        }
    }

    static int getDefaultCacheSize()
    {
        // Passed as the first constructor argument of every AudioCacheMap created in this class.
        return 1024;
    }

    /**
     * Static, so maps outlive a single service instance; the ConcurrentHashMap is created on first
     * use by putCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null; ///< A mapping of filenames to each a separate audio map used to track all of the audio files to that filenames
    public static void putCacheMap(String filename, AudioCacheMap cacheMap)
    {
        // Null or empty names are ignored, and a null map removes the entry; these checks also
        // matter because ConcurrentHashMap rejects null keys and values.
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null)
            {
                if (cacheMap != null)
                {
                    cacheMaps.put(filename, cacheMap);
                }
                else
                {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    public static AudioCacheMap getCacheMap(String filename)
    {
        // Returns null for a null or empty name, before any put, or when nothing is registered
        // under that name.
        return (filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null);
    }

    AudioCacheMap cacheMap;           ///< The map used to track all of the audio files in the cache
    String      currentFileName = "";           ///< The filename corresponding to the map of items currently in use
    private AudioCacheApi.StatusListener listener;            ///< Callback listener for item status changes
    /**
     * Stays null while empty: addPendingDownload creates it on first use, removePendingDownload
     * drops it after the last key, and isPendingDownload treats null as empty.
     */
    private Set<String> pendingDownloads;       ///< The keys (source URIs) of all of the files currently being downloaded
    /**
     * isSaveNeeded compares this with lastCompletedMillis. Example: change at 1000, save started at
     * 1500 and done gives false; another change at 2000 gives true.
     */
    private long lastRequestMillis;           ///< Time in milliseconds when the cache was last updated (when an item status changes)
    private long lastCompletedMillis;         ///< Time in milliseconds when the last completed save started
    /**
     * Copied into lastCompletedMillis only when a SAVED broadcast arrives for the name in
     * savingFileName.
     */
    private long savingStartMillis;           ///< Time in milliseconds when the save in flight started
    private String loadingFileName;             ///< The filename currently being loading
    private String savingFileName;              ///< The filename currently being saved
    /**
     * Consumed by the saver receiver once the current save ends, whether it was saved, cancelled
     * or failed.
     */
    private String queuedFileName = "";         ///< The next filename to load after the current one is done loading
    LocalBroadcastManager localBroadcastManager; ///< Used to send and receive local broadcasts
    private NotificationCompat.Builder notificationBuilder; ///< Used to update the message of the service's notification with download information
    private NotificationManager notificationManager;
    private int   foregroundCount; ///< Counts the number of times startForeground was called so that the service isn't stopped until everything is finished downloading.

    /**
     * Callback receiver for the deleting of files from the cache directory.
     * This callback is specified when the cachemap is created and doesn't
     * have to set directly for each individual file that's deleted.
     */
    private AudioCacheMap.DeleteListener        deleteCallback = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted)
        {
            // A successful delete broadcasts BROADCAST_DELETED with key and path; a failed one
            // broadcasts BROADCAST_ERROR with the formatted unable_to_delete_file message naming
            // the path.
            if (deleted)
            {
                notifyDeleted(key, path);
            }
            else
            {
                notifyErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /// Callback listener for status changes to every audio item in the cache map.
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status state)
        {
            // Stamping the time makes isSaveNeeded return true, so the next saveCurrentFile or
            // ONLY_IF_CHANGED save writes the map.
            lastRequestMillis = System.currentTimeMillis();
            notifyStatusChanged(key, state);
            if (listener != null)
            {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * A download result is applied to cacheMap only when the broadcast names currentFileName as
     * its cache file or the map already holds the item as saved; otherwise the receiver only
     * handles foreground bookkeeping and updater hand-off.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.pellevia.loansinsurance.extra.AUDIO_CACHE_FILENAME");
            // A missing cache file name is never treated as the current one, even if
            // currentFileName is also empty.
            boolean isCurrentAudioCache = filename != null && filename.equals(currentFileName);
            if ("com.pellevia.loansinsurance.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0 && (isCurrentAudioCache || cacheMap.isItemSaved(fromURI)))
                {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setItemState(fromURI, CacheItem.Status.DOWNLOADING);
                    // The key may already be pending from download(); the set ignores the
                    // duplicate, so one foreground hold still maps to one key.
                    addPendingDownload(fromURI);
                    notifyDownloading(fromURI, toPath);
                }
            }
            if ("com.pellevia.loansinsurance.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0)
                {
                    if (isCurrentAudioCache || cacheMap.isItemSaved(fromURI))
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The flag set here is cleared to false again by deleteCachedFile once the
                        // downloaded file is removed.
                        cacheMap.setItemFlag(fromURI, true);
                        cacheMap.setItemState(fromURI, CacheItem.Status.DOWNLOADED);
                        // For a download recorded in another cache file, the updater receiver sends
                        // the autoplay intent.
                        if ((isCurrentAudioCache || filename == null || filename.isEmpty()) && intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null)
                            {
                                try { pendingIntent.send(); }
                                catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        // Computed before removePendingDownload, because after the removal
                        // isPendingDownload would always be false and the foreground hold taken in
                        // download() would never be released.
                        boolean releaseForeground = (isCurrentAudioCache || isPendingDownload(fromURI));
                        removePendingDownload(fromURI);
                        notifyDownloaded(fromURI, toPath);
                        if (releaseForeground)
                        {
                            releaseForeground();
                        }
                    }
                    // Runs even when the branch above already updated the current map, so the
                    // download is also recorded in the cache file it was requested for.
                    if (isCurrentAudioCache == false)
                    {
                        // Record the download in the cache file it was requested for
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(filename, fromURI, toPath, intent);
                        // With no cache file named, no updater reports back for the download.
                        if ((filename == null || filename.isEmpty()) && isPendingDownload(fromURI))
                        {
                            removePendingDownload(fromURI);
                            releaseForeground();
                        }
                    }
            
                }
            }
            if ("com.pellevia.loansinsurance.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0 && (isCurrentAudioCache || cacheMap.isItemSaved(fromURI)))
                {
                    // Both extras default to 0 when absent; the values are cast to int for
                    // setProgress, which keeps only the low 32 bits of sizes above 2147483647
                    // bytes.
                    long bytesCopied = intent.getLongExtra("com.pellevia.loansinsurance.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.pellevia.loansinsurance.extra.TOTAL_BYTES", 0);
                    String toURI = intent.getStringExtra(EXTRA_TO_PATH);
                    // Only the last path segment is shown, for example "/data/cache/track.mp3"
                    // becomes "track.mp3".
                    String fileTitle = (toURI != null ? getFileNameFromPath(toURI) : "");
                    Notification notification = getNotificationBuilder()
                        .setContentText(fileTitle)
                        .setProgress((int)totalSize,(int)bytesCopied, false)
                        .build();
                    // Reposting under FOREGROUND_SERVICE_ID updates the existing foreground
                    // notification in place.
                    notificationManager.notify(FOREGROUND_SERVICE_ID, notification);
                }
            }
            if ("com.pellevia.loansinsurance.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0)
                {
                    // Cancelled items outside the current map keep their state, and no broadcast
                    // is sent for a cancel. A pending download is released either way.
                    if (isCurrentAudioCache || cacheMap.isItemSaved(fromURI))
                    {
                        cacheMap.setItemState(fromURI, CacheItem.Status.CANCELLED);
                    }
                    if (isCurrentAudioCache || isPendingDownload(fromURI))
                    {
                        removePendingDownload(fromURI);
                        releaseForeground();
                    }
                }
            }
            if ("com.pellevia.loansinsurance.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0)
                {
                    // The error state is set only for items this map tracks, but the foreground
                    // release below is decided separately, so a pending key outside the map is
                    // still released.
                    if (isCurrentAudioCache || cacheMap.isItemSaved(fromURI))
                    {
                        cacheMap.setItemState(fromURI, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            // As in notifyErrorMessage, the message goes in EXTRA_ERROR_MESSAGE and
                            // the key in EXTRA_FILE.
                            Intent bcast = new Intent();
                            bcast.setAction(BROADCAST_ERROR);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            bcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            bcast.putExtra(EXTRA_FILE, fromURI);
                            localBroadcastManager.sendBroadcast(bcast);
                        }
                        else
                        {
                            // Without a message the generic error broadcast carries an empty
                            // EXTRA_FILE, so clients cannot tell which item failed.
                            notifyError();
                        }
                    }
                    if (isCurrentAudioCache || isPendingDownload(fromURI))
                    {
                        removePendingDownload(fromURI);
                        releaseForeground();
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each of the three outcomes is accepted only for the name in savingFileName, clears that
     * marker so the name can be saved again, and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pellevia.loansinsurance.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName))
                {
                    // Changes made while the save ran stay newer than this, so they are saved later.
                    lastCompletedMillis = savingStartMillis;
                    notifySaved(filename);
                    savingFileName = "";
                    // Start loading the queuedFileName asynchronously (if there is one)
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        // startLoader already clears queuedFileName when it starts that name, and
                        // the clear on the next line covers the case where startLoader skipped it
                        // because it was loading.
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.pellevia.loansinsurance.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName))
                {
                    notifyCancelled(filename);
                    savingFileName = "";
                    // Start loading the queuedFileName asynchronously (if there is one)
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.pellevia.loansinsurance.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName))
                {
                    notifyError();
                    savingFileName = "";
                    // Start loading the queuedFileName asynchronously (if there is one)
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Loader results come in two kinds: plain loads of the current or pending file, and
     * MERGE_AND_DELETE loads whose entries are folded into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pellevia.loansinsurance.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0)
                {
                    if (intent.getBooleanExtra("com.pellevia.loansinsurance.extra.MERGE_AND_DELETE", false))
                    {
                        // Merge the cached files we've just loaded with the files we're currently using and delete this cache file
                        if (mergeCacheMap(filename))
                        {
                            // A merge counts as a change, so the merged map is written on the next
                            // conditional save.
                            lastRequestMillis = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFileName))
                    {
                        // Make the loaded cachemap the current map
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFileName))
                        {
                            queuedFileName = "";
                        }
                        lastRequestMillis = System.currentTimeMillis();
                        notifyLoaded(filename);
                        loadingFileName = "";
                    }
                    else if (filename.equals(loadingFileName))
                    {
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.pellevia.loansinsurance.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName))
                {
                    notifyCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.pellevia.loansinsurance.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing merge source is recorded in preferences instead of reported, since a
                // merge file that is already gone is not an error for clients.
                if (intent.getBooleanExtra("com.pellevia.loansinsurance.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFileName))
                {
                    notifyError();
                    loadingFileName = "";
                }
            }
            else if ("com.pellevia.loansinsurance.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are dropped silently; only a failed load of the name in
                // loadingFileName is reported.
                if (intent.getBooleanExtra("com.pellevia.loansinsurance.extra.MERGE_AND_DELETE", false) == false && filename != null && filename.equals(loadingFileName))
                {
                    notifyError();
                    loadingFileName = "";
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles the updater that records downloads in a cache file other than the current one; each
     * outcome releases the foreground hold only if the key is still pending, so one download never
     * releases twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pellevia.loansinsurance.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // The autoplay intent is sent here because the downloader receiver only sends
                    // it for the current or unnamed cache file.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null)
                        {
                            try { pendingIntent.send(); }
                            catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    if (isPendingDownload(key))
                    {
                        removePendingDownload(key);
                        notifyDownloaded(key, path);
                        releaseForeground();
                    }
                    else
                    {
                        // A key already released by the downloader receiver still gets the
                        // DOWNLOADED broadcast, without touching the foreground count.
                        notifyDownloaded(key, path);
                    }
                }
            }
            else if ("com.pellevia.loansinsurance.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0)
                {
                    if (isPendingDownload(key))
                    {
                        removePendingDownload(key);
                        releaseForeground();
                    }
                }
            }
            else if ("com.pellevia.loansinsurance.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0)
                {
                    if (isPendingDownload(key))
                    {
                        removePendingDownload(key);
                        releaseForeground();
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * apply() writes the preference asynchronously; an empty or null file name is ignored.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFERENCE_ID, MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null)
                {
                    editor.putBoolean(SHARED_PREFERENCE_NOTFOUND_PREFIX+filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Strictly greater, so equal times count as saved; both start at 0, so no save is needed until
     * the first status change.
     */
    private boolean isSaveNeeded()
    {
        return(lastRequestMillis > lastCompletedMillis);
    }

    /**
     * Adopts the map registered under otherFilename as the current map, merges the old current
     * entries into it, stores it under currentFileName, deletes the other file and forgets its
     * name; returns false for the current name itself or when no map is registered under the other
     * name.
     */
    private boolean mergeCacheMap(String otherFilename)
    {
        if (otherFilename != null && otherFilename.length() > 0 && otherFilename.equals(currentFileName) == false)
        {
            // We can't merge a cache file with itself
            AudioCacheMap otherMap = getCacheMap(otherFilename);
            if (otherMap != null)
            {
                // Merge the current entries into the loaded map and make it the current one
                otherMap.deleteListener = deleteCallback;
                otherMap.statusListener = statusListener;
                // Merging is skipped when both names already point at the same map object.
                if (otherMap != cacheMap && cacheMap != null)
                {
                    otherMap.merge(cacheMap);
                }
                cacheMap = otherMap;
                // Re-registering under the current name makes later saves of currentFileName write
                // the merged map.
                putCacheMap(currentFileName, cacheMap);
                // Delete the merged cache file
                File otherFile = getFileStreamPath(otherFilename);
                String path = otherFile.getAbsolutePath();
                if (otherFile.exists())
                {
                    new FileDeleteTask(new FileDeleteTask.Callback()
                    {
                        @Override
                        public final void onComplete(boolean result)
                        {
                            // Nothing to do once the merged file is gone
                        }
                    }).execute(path);
                }
                // The name is marked not found even when the file was already absent, and its
                // registry entry is removed below so getCacheMap no longer returns the merged map
                // under it.
                markNotFound(this, otherFilename);
                if (otherFilename != null && otherFilename.length() > 0 && cacheMaps != null)
                {
                    cacheMaps.remove(otherFilename);
                }
                return true;
            }
        }
        return false;
    }

    final void setCurrentFile(String filename, boolean createIfNeeded)
    {
        AudioCacheMap newMap = getCacheMap(filename);
        // With no registered map a fresh empty one is registered and a loader is started to fill
        // it; the outgoing map's entries are not carried over in this path.
        if (newMap == null)
        {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        }
        else
        {
            newMap.deleteListener = deleteCallback;
            newMap.statusListener = statusListener;
            // When createIfNeeded is true the outgoing map's entries are merged into the found
            // map; when false the found map replaces it as it is.
            if (createIfNeeded && cacheMap != null)
            {
                if (newMap != cacheMap)
                {
                    newMap.merge(cacheMap);
                }
            }
            cacheMap = newMap;
        }
        // The name is set last; download() stamps it into every FileDownloader intent so receivers
        // can tell which results belong to this map.
        currentFileName = filename;
    }

    private void addPendingDownload(String fromURI)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromURI);
    }

    private void removePendingDownload(String fromURI)
    {
        if (pendingDownloads != null)
        {
            pendingDownloads.remove(fromURI);
            if (pendingDownloads.isEmpty())
            {
                pendingDownloads = null;
            }
        }
    }

    final boolean isPendingDownload(String fromURI)
    {
        // A null key or an absent set both give false, so the check is usable before any download
        // starts.
        return(pendingDownloads != null && fromURI != null ? pendingDownloads.contains(fromURI) : false);
    }

    public final CacheItem getCacheItem(String fromURI)
    {
        // Without a map this returns CacheItem.empty() rather than null.
        return(cacheMap != null ? cacheMap.getItem(fromURI) : CacheItem.empty());
    }
    public final boolean cacheFile(String fromURI)
    {
        // Downloads without overwrite, autoplay or a PendingIntent, so an existing ready file
        // short-circuits to BROADCAST_ALREADY_CACHE.
        return download(fromURI, false, false, null);
    }

    private static String getFileNameFromPath(String path)
    {
        if (path == null) return "";
        // Example: "/a/b/c.mp3" gives "c.mp3"; a backslash is looked for only when no slash
        // exists, so "dir\\x.mp3" gives "x.mp3"; a name with neither is returned unchanged.
        int index = path.lastIndexOf('/');
        if (index < 0)
        {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0)
        {
            path = path.substring(index+1);
        }
        return path;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused, so text and progress set by one caller persist into the next
        // build; download() resets the content text to "" each time.
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public final String getItemPath(String key)
    {
        return(cacheMap != null ? cacheMap.getItemPath(key) : "");
    }

    public final boolean download(final String fromURI, boolean overwrite, final boolean autoplay, final PendingIntent pendingIntent)
    {
        // A key already pending returns true without taking another foreground hold, keeping one
        // hold per pending download.
        if (isPendingDownload(fromURI))
        {
            return true;
        }
        // The hold is taken before any check, so each exit that does not leave a pending download
        // calls releaseForeground before returning.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        if (cacheMap != null && fromURI != null && fromURI.length() > 0)
        {
            // With overwrite false, a ready item whose file exists is reported as already cached;
            // if the map says ready but the file is gone, the code falls through and downloads
            // again.
            if (overwrite == false && cacheMap.isFileReady(fromURI))
            {
                String toPath = cacheMap.getItemPath(fromURI);
                if (new File(toPath).exists()) // File has already been downloaded
                {
                    cacheMap.setItemState(fromURI, CacheItem.Status.READY);
                    notifyAlreadyInCache(fromURI, toPath);
                    releaseForeground();
                    return true;
                }
            }
            // When storage is unavailable, or the map or key is missing, the hold is released
            // below and false is returned.
            if (StorageUtil.isAvailable())
            {
                cacheMap.setItemState(fromURI, CacheItem.Status.QUEUED);
                // mkdirs returns false when the directory already exists; the result is not needed
                // here.
                new File(cacheMap.getCacheDirPath()).mkdirs();
                String toFilename = cacheMap.generateFileName(fromURI);
                cacheMap.setItemFileName(fromURI, toFilename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromURI);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getItemPath(fromURI));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*"); // Request audio content
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The current cache file name lets the receivers decide whether the result belongs
                // to the map in use when it arrives.
                intent.putExtra("com.pellevia.loansinsurance.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (pendingIntent != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the ready-file shortcut above is skipped.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                startService(intent);
                // The key is added after the service starts, and the DOWNLOADING broadcast adds it
                // again harmlessly because the set ignores duplicates.
                addPendingDownload(fromURI);
                return true;
            }
        }
        releaseForeground();
        return false;
    }

    public final boolean deleteCachedFile(final String fromURI)
    {
        if (cacheMap != null && fromURI != null && fromURI.length() > 0)
        {
            if (StorageUtil.isAvailable())
            {
                // Returns true for any ready item, even when the path is empty or the asynchronous
                // delete later fails; failures are reported by broadcast instead.
                if (cacheMap.isFileReady(fromURI))
                {
                    final String path = cacheMap.getItemPath(fromURI);
                    if (path != null && path.length() > 0)
                    {
                        File file = new File(path);
                        if (file.exists())
                        {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback()
                            {
                                @Override
                                public final void onComplete(boolean status)
                                {
                                    if (status)
                                    {
                                        // After a successful delete the item goes back to READY
                                        // with its flag cleared, the same state used when the file
                                        // was already missing.
                                        cacheMap.setItemFlag(fromURI, false);
                                        cacheMap.setItemState(fromURI, CacheItem.Status.READY);
                                        notifyDeleted(fromURI, path);
                                    }
                                    else
                                    {
                                        notifyErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        }
                        else // File already doesn't exist
                        {
                            // An already missing file gets the same state reset but no
                            // BROADCAST_DELETED.
                            cacheMap.setItemFlag(fromURI, false);
                            cacheMap.setItemState(fromURI, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final String getCacheDirPath()
    {
        return(cacheMap != null ? cacheMap.getCacheDirPath() : "");
    }

    public final boolean isItemSaved(String key)
    {
        return(cacheMap != null ? cacheMap.isItemSaved(key) : false);
    }

    public final boolean isFileReady(String fromURI)
    {
        return(cacheMap != null ? cacheMap.isFileReady(fromURI) : false);
    }

    /**
     * The setters below do nothing while cacheMap is null, so calls made after onDestroy are
     * dropped.
     */
    public final void setItemFlag(String fromURI, boolean state)
    {
        if (cacheMap != null)
        {
            cacheMap.setItemFlag(fromURI, state);
        }
    }

    public final void setItemCount(String fromURI, int count)
    {
        if (cacheMap != null)
        {
            cacheMap.setItemCount(fromURI, count);
        }
    }

    public final void setItemState(String fromURI, CacheItem.Status state)
    {
        if (cacheMap != null)
        {
            cacheMap.setItemState(fromURI, state);
        }
    }

    public final void setItemProgressState(String fromURI, int progress, CacheItem.Status state)
    {
        if (cacheMap != null)
        {
            cacheMap.setItemProgressState(fromURI, progress, state);
        }
    }

    public final String getItemName(String key)
    {
        return(cacheMap != null ? cacheMap.getItemName(key) : "");
    }

    // AUDIO CACHE SERVICE BROADCASTS

    final void notifyDownloading(String fromURI, String toPath)
    {
        // Every notify method builds a fresh intent with CATEGORY_DEFAULT, matching filters that
        // add that category, and sends it only within this process.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void notifyDownloaded(String fromURI, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void notifyAlreadyInCache(String fromURI, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void notifySaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void notifyCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void notifyDeleted(String fromURI, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty EXTRA_FILE marks an error not tied to a particular item, unlike
        // notifyErrorMessage, which names the key.
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }
    final void notifyErrorMessage(String fromURI, String message)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, fromURI);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void notifyStatusChanged(String fromURI, CacheItem.Status state)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // name() is sent so receivers compare strings; a null state would throw here.
        intent.putExtra(EXTRA_STATUS, state.name());
        intent.putExtra(EXTRA_FILE, fromURI);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Hands a completed download to AudioCacheUpdater for the named cache file; nothing happens
     * unless filename, key and path are all non-empty.
     */
    private void startUpdater(String filename, String key, String path, Intent intent)
    {
        if (filename != null && filename.isEmpty() == false)
        {
            if (key != null && key.isEmpty() == false)
            {
                if (path != null && path.isEmpty() == false)
                {
                    final Intent updaterIntent = new Intent("com.pellevia.loansinsurance.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null)
                    {
                        // All downloader extras, including the autoplay flag and PendingIntent,
                        // are copied first so the updater receiver can send autoplay; the three
                        // extras below then overwrite any copied values.
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra("com.pellevia.loansinsurance.extra.AUDIO_CACHE_FILENAME", filename);
                    updaterIntent.putExtra(EXTRA_KEY, key);
                    updaterIntent.putExtra(EXTRA_PATH, path);
                    // Started as a foreground service, as for the saver, while the loader uses a
                    // plain startService.
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            }
        }
    }
}
