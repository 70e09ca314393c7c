package com.mivorio.dev588280.app927269;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache entries keyed by track URI. All access goes through the map's lock, so the service, the
 * AsyncTasks and the saver, loader and updater threads can share one map.
 *
 * File format (DataOutputStream): int version, int count, then per entry the key, the state name,
 * the file name ("" for none), the cached flag, the progress and the change time.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean ok);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FILE_VERSION = 1;

    /** Held for the service; nothing in the map deletes files at present. */
    public volatile DeleteListener deleteListener;
    public volatile CacheLoader.StatusCallback statusListener;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Entries of other that changed later than the same entries here replace them; missing ones
     * are added. A replacing entry without a file name knows nothing of a download, so it keeps
     * the file name and cached flag of the entry it replaces.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> newer = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : newer.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                CacheItem theirs = e.getValue();
                if (mine == null || mine.modified <= theirs.modified) {
                    if (mine != null && theirs.fileName == null) {
                        theirs.fileName = mine.fileName;
                        theirs.cached = mine.cached;
                    }
                    items.put(e.getKey(), theirs);
                }
            }
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * Creates the entry if needed, then tells statusListener outside the lock.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            edit(key).status = status;
        }
        CacheLoader.StatusCallback listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    public synchronized void setCached(String key, boolean cached) {
        edit(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        edit(key).progress = progress;
    }

    /**
     * Returns CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * For a key, the directory plus the entry's file name, or "" when the entry has none. Any
     * other argument without a '/' is taken as a bare file name in the directory. Never null.
     */
    public synchronized String getFilePath(String keyOrName) {
        String name = null;
        if (keyOrName != null && keyOrName.length() > 0) {
            CacheItem item = items.get(keyOrName);
            if (item != null) {
                name = item.fileName;
            } else if (keyOrName.indexOf('/') < 0) {
                name = keyOrName;
            }
        }
        String path = "";
        if (name != null && name.length() > 0) {
            path = new File(getDirectory(), name).getAbsolutePath();
        }
        return path;
    }

    /**
     * The app's cache directory on external storage (what Context.getExternalCacheDir gives for
     * the current user), since the map has no Context.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev588280.app927269/cache").getAbsolutePath();
    }

    /**
     * A name that is stable for the URI and unique among URIs, keeping the URI's extension.
     */
    public String makeFilename(String uri) {
        String name = UUID.nameUUIDFromBytes(uri.getBytes(Charset.forName("UTF-8"))).toString();
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri);
        if (ext != null && ext.length() > 0) {
            name = name + "." + ext;
        }
        return name;
    }

    public synchronized void setFilename(String uri, String fileName) {
        edit(uri).fileName = fileName;
    }

    /**
     * Writes to a temporary file first, so readers never see a half written cache.
     */
    void writeTo(File file) throws IOException {
        Map<String, CacheItem> entries = snapshot();
        File tmp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
        try {
            out.writeInt(FILE_VERSION);
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.status.name());
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeBoolean(item.cached);
                out.writeInt(item.progress);
                out.writeLong(item.modified);
            }
        } finally {
            out.close();
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * The map has no listeners; the service attaches its own when it adopts the map. An unknown
     * state name throws IllegalArgumentException.
     */
    static AudioCacheMap readFrom(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version: " + file);
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.status = CacheItem.CacheState.valueOf(in.readUTF());
                String fileName = in.readUTF();
                item.fileName = fileName.length() > 0 ? fileName : null;
                item.cached = in.readBoolean();
                item.progress = in.readInt();
                item.modified = in.readLong();
                map.items.put(key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * Copies of all entries, taken under the lock.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new HashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            copy.put(e.getKey(), e.getValue().copy());
        }
        return copy;
    }

    /**
     * The entry for the key, created if absent and stamped as changed. Call with the lock held.
     */
    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        item.modified = System.currentTimeMillis();
        return item;
    }
}
