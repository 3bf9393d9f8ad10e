package com.pellevia.loansinsurance;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached files, by key (source URI), in least recently used order. Past its size the least
 * recently used item is dropped and its file deleted. The map is shared with the helper services'
 * worker threads, so every method holds its lock.
 */
public class AudioCacheMap
{
    /**
     * Told when a file is deleted because its item was dropped from the map.
     */
    public interface DeleteListener
    {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /** A placeholder for "no map yet". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                if (size() <= size)
                {
                    return false;
                }
                File file = new File(getItemPath(eldest.getValue()));
                DeleteListener listener = AudioCacheMap.this.deleteListener;
                if (file.isFile())
                {
                    boolean deleted = file.delete();
                    if (listener != null)
                    {
                        listener.onFileDeleted(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The cache directory, on the external storage that StorageUtil.isAvailable checks.
     */
    public final String getCacheDirPath()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.pellevia.loansinsurance/cache/audio").getPath();
    }

    public final synchronized boolean isItemSaved(String key)
    {
        return items.containsKey(key);
    }

    public final synchronized boolean isFileReady(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.ready;
    }

    /**
     * The item for the key, or CacheItem.empty() when the key is not in the map.
     */
    public final synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The full path of the item's file, or "" when the item has no file name.
     */
    public final synchronized String getItemPath(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? getItemPath(item) : "";
    }

    private String getItemPath(CacheItem item)
    {
        return item.fileName.isEmpty() ? "" : new File(getCacheDirPath(), item.fileName).getPath();
    }

    public final synchronized String getItemName(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * A file name for the key: the hash of the whole key, then the last part of its path.
     */
    public final String generateFileName(String key)
    {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    /**
     * The set* methods add the item when the key is not in the map yet.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public final synchronized void setItemFileName(String key, String fileName)
    {
        item(key).fileName = fileName;
    }

    public final synchronized void setItemFlag(String key, boolean ready)
    {
        item(key).ready = ready;
    }

    public final synchronized void setItemCount(String key, int count)
    {
        item(key).count = count;
    }

    public final void setItemState(String key, CacheItem.Status state)
    {
        synchronized (this)
        {
            item(key).status = state;
        }
        notifyStatusChanged(key, state);
    }

    public final void setItemProgressState(String key, int progress, CacheItem.Status state)
    {
        synchronized (this)
        {
            CacheItem item = item(key);
            item.progress = progress;
            item.status = state;
        }
        notifyStatusChanged(key, state);
    }

    private void notifyStatusChanged(String key, CacheItem.Status state)
    {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Adds copies of the other map's items, which replace items of the same key.
     */
    public final void merge(AudioCacheMap other)
    {
        CacheItem[] others;
        synchronized (other)
        {
            others = other.items.values().toArray(new CacheItem[0]);
        }
        synchronized (this)
        {
            for (CacheItem item : others)
            {
                items.put(item.key, new CacheItem(item));
            }
        }
    }

    /**
     * Writes the items to the app file, least recently used first, as a JSON array.
     */
    public final void save(Context context, String filename) throws IOException, JSONException
    {
        JSONArray array = new JSONArray();
        synchronized (this)
        {
            for (CacheItem item : items.values())
            {
                array.put(new JSONObject()
                        .put("key", item.key)
                        .put("fileName", item.fileName)
                        .put("ready", item.ready)
                        .put("count", item.count)
                        .put("progress", item.progress)
                        .put("status", item.status.name()));
            }
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
        {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Adds the items of the app file written by save. Throws FileNotFoundException when there is
     * no such file.
     */
    public final void load(Context context, String filename) throws IOException, JSONException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename))
        {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
            {
                bytes.write(buffer, 0, n);
            }
        }
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        synchronized (this)
        {
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = item(json.getString("key"));
                item.fileName = json.getString("fileName");
                item.ready = json.getBoolean("ready");
                item.count = json.getInt("count");
                item.progress = json.getInt("progress");
                item.status = CacheItem.Status.valueOf(json.getString("status"));
            }
        }
    }
}
