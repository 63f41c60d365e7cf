/*
 * Holds per-URI download state in an access-ordered LinkedHashMap capped at maxSize. Each setter
 * goes through obtain, which creates a missing entry and may evict the least recently used one,
 * then calls deleteEvicted to remove the evicted entries' files outside the map lock and report
 * each one to the DeletionListener. Status changes go to the StatusListener. The map round-trips
 * through a JSON array in a private app file, keeping its order, and merge folds in another map's
 * entries.
 */
package com.qualevan.ikatancintaoffline.donate;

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
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items by URI, least recently used first. Past maxSize entries the eldest is evicted
 * and its file deleted. Read from and written to an app file as JSON.
 */
public class AudioCacheMap {

    public interface DeletionListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With maxSize 0 any put makes size 1 > 0, so the entry just added is evicted at once and this
     * map never keeps an entry.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so a listener set on another thread is seen; users copy it to a local before the
     * null check so it cannot turn null in between.
     */
    volatile CacheService.StatusListener statusListener;
    volatile DeletionListener deletionListener;

    private final int maxSize;
    /**
     * Filled by removeEldestEntry while the map lock is held and drained by deleteEvicted.
     */
    private final List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
    /**
     * accessOrder true makes every get and put move the entry to the end, so the eldest is the
     * least recently used. Example with maxSize 2: with A and B held, get(A) gives order B, A, and
     * put(C) makes size 3, which evicts B.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() > maxSize) {
                evicted.add(eldest);
                return true;
            }
            return false;
        }
    };

    public AudioCacheMap(int maxSize, DeletionListener deletionListener) {
        this.maxSize = maxSize;
        this.deletionListener = deletionListener;
    }

    /**
     * Deletes the files of the entries that the last put evicted.
     */
    private void deleteEvicted() {
        List<Map.Entry<String, CacheItem>> entries;
        // Copied and cleared under the lock so file deletion and listener calls run without
        // holding it, and each evicted entry is handled once.
        synchronized (this) {
            entries = new ArrayList<>(evicted);
            evicted.clear();
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            String fileName = entry.getValue().fileName;
            // An empty name is CacheItem's default and means no file was assigned, so there is
            // nothing to delete and no callback.
            if (fileName != null && fileName.length() > 0) {
                File file = new File(getDirectory(), fileName);
                // Also counts as success when the file was already gone.
                boolean success = file.delete() || !file.exists();
                DeletionListener listener = deletionListener;
                if (listener != null) {
                    listener.onDeleted(entry.getKey(), file.getAbsolutePath(), success);
                }
            }
        }
    }

    /**
     * The get counts as an access, so any setter makes the entry most recent; a new entry can push
     * out the eldest.
     */
    private synchronized CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public void setStatus(String uri, CacheItem.CacheStatus status) {
        CacheItem item = obtain(uri);
        // Compared before assigning so the listener hears only real changes: setting the same
        // status twice gives one callback.
        boolean changed = item.status != status;
        item.status = status;
        deleteEvicted();
        CacheService.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public void setProgress(String uri, int bytesRead) {
        obtain(uri).bytesRead = bytesRead;
        deleteEvicted();
    }

    public void setProgressWithStatus(String uri, int bytesRead, CacheItem.CacheStatus status) {
        setProgress(uri, bytesRead);
        setStatus(uri, status);
    }

    public void setCompleted(String uri, boolean completed) {
        obtain(uri).completed = completed;
        deleteEvicted();
    }

    public void setFileName(String uri, String fileName) {
        obtain(uri).fileName = fileName;
        deleteEvicted();
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * An unknown URI yields a fresh default item that is not stored, so readers never get null and
     * lookups add no entries.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public boolean isCached(String uri) {
        return getItem(uri).completed;
    }

    public String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    public String getFilePath(String uri) {
        String fileName = getFileName(uri);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getPath();
    }

    /**
     * The MD5 of the URI, with the extension of its last path segment.
     */
    public String generateFileName(String uri) {
        String path = uri.replaceAll("[?#].*$", "");
        String segment = path.substring(path.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        String extension = dot >= 0 ? segment.substring(dot) : "";
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest)) + extension;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes the other map's entries that this one lacks, and those that are completed only there.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // The other map is copied under its own lock, which is released before this map's lock is
        // taken, so the two maps are never locked at once.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Example: if X is completed in the other map but not here, the other's item
                // replaces ours; if both are completed, ours stays. The CacheItem object itself
                // then belongs to both maps.
                if (mine == null || (entry.getValue().completed && !mine.completed)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Puts above may have evicted entries; their files are deleted only after the lock is
        // released.
        deleteEvicted();
    }

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Iterating the entry set does not reorder, so the array runs least recent first, and
        // putJson's puts in array order restore the same recency order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("status", item.status.name())
                    .put("completed", item.completed)
                    .put("bytesRead", item.bytesRead)
                    .put("fileName", item.fileName));
        }
        return array.toString();
    }

    synchronized void putJson(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            // An unknown status name makes valueOf throw IllegalArgumentException; a missing field
            // throws JSONException.
            item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
            item.completed = object.getBoolean("completed");
            item.bytesRead = object.getInt("bytesRead");
            item.fileName = object.getString("fileName");
            items.put(object.getString("key"), item);
        }
    }

    /**
     * Reads the app file filename; FileNotFoundException when it does not exist.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // openFileInput throws FileNotFoundException when the file is absent; as an IOException
        // subtype it passes out of read, so callers can catch it separately.
        try (InputStream in = context.openFileInput(filename)) {
            map.putJson(readText(in));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }

    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        // Decoded only once all bytes are in, so a multi-byte character split across two 8 KB
        // chunks still decodes correctly.
        return bytes.toString("UTF-8");
    }

    void write(Context context, String filename) throws IOException {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(toJson().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
