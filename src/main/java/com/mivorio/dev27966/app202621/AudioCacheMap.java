/*
 * Stores each URI's entry in an access-ordered LinkedHashMap, so iteration runs from least to most
 * recently used and evict trims from the front. Setters go through entry, which creates a missing
 * entry and may evict others. Getters never create an entry and return defaults for absent keys.
 * merge, write and read all pass entries through one JSON shape: an entries array of objects with
 * key, state, progress, downloaded and path.
 */
package com.mivorio.dev27966.app202621;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The state, download progress and file of each cached URI. Holds at most capacity entries: past
 * that the least recently used one is dropped and its file deleted. Its files live in a folder of
 * the app's cache directory (java.io.tmpdir on Android).
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onFileDeleted(String key, String filePath, boolean success);
    }

    /**
     * With capacity 0, any entry a setter creates is evicted at once, so EMPTY stays empty and its
     * getters always return the defaults.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final class Entry {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        int progress;
        boolean downloaded;
        String filePath = "";
    }

    public CacheControl.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final int capacity;
    private final String directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    /**
     * The true argument selects access order: each get or put moves the key to the newest end.
     * That includes reads by getState, isDownloaded, getFilePath and getItem, so looking an entry
     * up shields it from eviction, while containsKey in hasItem does not.
     */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The new key is put in before evict runs, so a full map drops its oldest other entry, and a
     * map of capacity 0 drops the new one itself.
     */
    private synchronized Entry entry(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry();
            entries.put(key, entry);
            evict();
        }
        return entry;
    }

    /**
     * Removes entries through the iterator from the oldest end until the size is within capacity.
     * A file is deleted only for an entry marked downloaded with a non-empty path, and the
     * listener hears the outcome whether or not the delete succeeded.
     */
    private void evict() {
        Iterator<Map.Entry<String, Entry>> oldest = entries.entrySet().iterator();
        while (entries.size() > capacity && oldest.hasNext()) {
            Map.Entry<String, Entry> dropped = oldest.next();
            oldest.remove();
            String path = dropped.getValue().filePath;
            if (dropped.getValue().downloaded && path.length() > 0) {
                boolean success = new File(path).delete();
                if (deleteListener != null)
                    deleteListener.onFileDeleted(dropped.getKey(), path, success);
            }
        }
    }

    /**
     * Only setState and setProgressAndState notify; setProgress, setDownloaded, setFilePath and
     * entries added by merge or read do not.
     */
    private void changed(String key, CacheItem.CacheState state) {
        if (statusListener != null)
            statusListener.onStatusChanged(key, state);
    }

    public void setState(String key, CacheItem.CacheState state) {
        entry(key).state = state;
        changed(key, state);
    }

    public synchronized CacheItem.CacheState getState(String key) {
        Entry entry = entries.get(key);
        return entry == null ? CacheItem.CacheState.NONE : entry.state;
    }

    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        Entry entry = entry(key);
        entry.progress = progress;
        entry.state = state;
        changed(key, state);
    }

    public void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        Entry entry = entries.get(key);
        return entry != null && entry.downloaded;
    }

    public synchronized String getFilePath(String key) {
        Entry entry = entries.get(key);
        return entry == null ? "" : entry.filePath;
    }

    public void setFilePath(String key, String path) {
        entry(key).filePath = path == null ? "" : path;
    }

    /** A file in the cache directory named after the URI, kept apart from same-named files of other URIs. */
    public String generateFilePath(String key) {
        // URLUtil.guessFileName takes a name from the URI, such as song.mp3 for a key ending in
        // /song.mp3, and the hex form of key.hashCode() plus an underscore goes in front of it, so
        // URIs with the same guessed name get different files.
        return new File(directory, Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    /** Where a download of the URI is written before it is complete. */
    public String getTempPath(String key) {
        return generateFilePath(key) + ".part";
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean hasItem(String key) {
        return key != null && entries.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        Entry entry = entries.get(key);
        if (entry == null)
            return CacheItem.empty();
        // Only the file name, not the directory, goes into the CacheItem, and an empty path yields
        // an empty name.
        return new CacheItem(entry.downloaded, new File(entry.filePath).getName(), entry.state);
    }

    /** Takes over every entry of the other map; where both hold a URI, the other map's entry wins. */
    public void merge(AudioCacheMap other) {
        // The other map is turned into JSON under its own lock and applied under this one, so the
        // two locks are never held together. Merged entries become the newest, in the other map's
        // order, and evict then trims to this map's capacity.
        JSONObject json;
        synchronized (other) {
            json = other.toJson();
        }
        synchronized (this) {
            putAll(json);
        }
    }

    private JSONObject toJson() {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, Entry> item : entries.entrySet())
                array.put(new JSONObject().put("key", item.getKey()).put("state", item.getValue().state.name())
                        .put("progress", item.getValue().progress).put("downloaded", item.getValue().downloaded)
                        .put("path", item.getValue().filePath));
            return new JSONObject().put("entries", array);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A missing entries array changes nothing. A missing key becomes the empty string, a repeated
     * key keeps its last entry, and an unknown state name makes valueOf throw
     * IllegalArgumentException.
     */
    private void putAll(JSONObject json) {
        JSONArray array = json.optJSONArray("entries");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            Entry entry = new Entry();
            entry.state = CacheItem.CacheState.valueOf(item.optString("state", "NONE"));
            entry.progress = item.optInt("progress");
            entry.downloaded = item.optBoolean("downloaded");
            entry.filePath = item.optString("path");
            entries.put(item.optString("key"), entry);
        }
        evict();
    }

    /** Reads a cache map file written by write. */
    static AudioCacheMap read(InputStream in, int capacity) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
            bytes.write(buffer, 0, read);
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            map.putAll(new JSONObject(bytes.toString("UTF-8")));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Written under this map's lock in the shape read expects, and the stream is left open.
     */
    synchronized void write(OutputStream out) throws IOException {
        out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
    }
}
