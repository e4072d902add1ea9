package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by audio uri. It holds at most size items: adding one
 * more drops the least recently used item, and the file of a dropped item that was downloaded is
 * deleted, with the outcome reported to deleteCallback on the main thread. Every change of an
 * item's status is reported to statusCallback. The loader, saver and updater use the map on their
 * worker threads, so every access is synchronized on the map.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String uri, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public volatile StatusCallback statusCallback;
    public volatile DeleteCallback deleteCallback;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
        // access order, so the eldest entry is the least recently used one
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.size) return false;
                deleteDropped(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteDropped(final String uri, CacheItem item) {
        if (!item.downloaded || item.path == null || item.path.length() <= 0) return;
        final String path = item.path;
        new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
            @Override
            public void onFileDeleted(boolean success) {
                DeleteCallback callback = deleteCallback;
                if (callback != null) callback.onDeleteResult(uri, path, success);
            }
        }).execute(path);
    }

    /** The item for uri, added as an empty item when missing. Callers hold the lock. */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    private void statusChanged(String uri, CacheItem.CacheStatus status) {
        StatusCallback callback = statusCallback;
        if (callback != null) callback.onStatusChanged(uri, status);
    }

    /** Copies every item of other into this map, over the items this map has for the same uris. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) copies.put(entry.getKey(), entry.getValue().copy());
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /** A copy of the item for uri, or an empty item when there is none. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.CacheStatus.READY;
    }

    public void setStatus(String uri, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(uri);
            changed = item.status != status;
            item.status = status;
        }
        if (changed) statusChanged(uri, status);
    }

    public void setCountWithStatus(String uri, int count, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(uri);
            item.count = count;
            changed = item.status != status;
            item.status = status;
        }
        if (changed) statusChanged(uri, status);
    }

    public synchronized void setFlag(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public synchronized void setCount(String uri, int count) {
        item(uri).count = count;
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    /** The item's path, "" when there is none. */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.path != null ? item.path : "";
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    /** The path a download of uri is written to, and then kept as the item's path. */
    public String getTempPath(String uri) {
        return getDirectory() + "/" + getName(uri);
    }

    /**
     * A file name made of the uri's last path segment, with unsafe characters replaced, and a hash
     * of the whole uri so that uris ending alike get different names: "a b.mp3" gives
     * "a_b_1c2d3e4f.mp3".
     */
    public String getName(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        if (segment == null) segment = "";
        segment = segment.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = segment.lastIndexOf('.');
        String base = dot > 0 ? segment.substring(0, dot) : segment;
        String extension = dot > 0 ? segment.substring(dot) : "";
        if (base.length() > 64) base = base.substring(0, 64);
        if (extension.length() > 8) extension = "";
        if (base.length() <= 0) base = "audio";
        return base + "_" + Integer.toHexString(uri.hashCode()) + extension;
    }

    /**
     * The app's own folder on the external storage, which needs no permission from API 19 on (the
     * folder Context.getExternalFilesDir(null) gives), with "audio" below it.
     */
    public String getDirectory() {
        String name = R.class.getName();
        String packageName = name.substring(0, name.lastIndexOf('.'));
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + packageName + "/files/audio";
    }

    /**
     * Writes every item, least recently used first, to the app's file filename: the number of
     * items, then for each its uri, count, status name, downloaded flag and path.
     */
    synchronized void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeInt(item.count);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.path != null ? item.path : "");
            }
        } finally {
            out.close();
        }
    }

    /** Reads a map that save wrote. A missing file throws FileNotFoundException. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String uri = in.readUTF();
                int itemCount = in.readInt();
                CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(in.readUTF());
                boolean downloaded = in.readBoolean();
                map.items.put(uri, new CacheItem(status, itemCount, downloaded, in.readUTF()));
            }
        } finally {
            in.close();
        }
        return map;
    }
}
