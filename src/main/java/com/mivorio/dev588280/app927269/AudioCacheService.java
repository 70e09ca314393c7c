/*
 * Keeps the audio cache index in use, an AudioCacheMap named by currentFilename, and coordinates
 * the background services that download audio files and that load, save and update cache index
 * files. It sends them intents and hears back through local broadcasts caught by four inner
 * receivers. A static registry maps cache file names to AudioCacheMap objects, so a map to save or
 * a map just loaded is handed over by name. Download requests raise activeDownloads and put the
 * service in the foreground; completions, cancels and errors lower it, and at zero the index is
 * saved if it changed and the notification is dropped. Map events are re-announced as AudioCache
 * broadcasts for other components.
 */
package com.mivorio.dev588280.app927269;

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

public class AudioCacheService extends Service implements CacheLoader {

    /**
     * Process-wide registry from cache file name to map, created on first put, shared by every
     * instance and read through getCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache index file the current cacheMap belongs to. It stays empty until
     * setCurrentFile or selectCache names one. It is the fallback name for SAVE_CACHE and
     * LOAD_CACHE and the owner tag sent with each download.
     */
    private String currentFilename = "";
    LocalBroadcastManager broadcastManager;
    /**
     * File with a loader run outstanding; loadFile skips a second request for the same name until
     * a matching loader reply resets this to empty.
     */
    private String loadingFilename;
    /**
     * File whose save is in flight; startSaver refuses another save for the same name, and only
     * saver replies naming this file are acted on.
     */
    private String savingFilename;
    /**
     * A name to load once the running save ends; each saver reply that clears savingFilename loads
     * it and empties it, and loadFile empties it when it loads that same name.
     */
    private String queuedFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Time of the most recent status change, load or merge, compared with lastSaveTime by
     * isChanged.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that finished; zero until a save completes, so any change before
     * then counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * When the save now in flight began. It is copied into lastSaveTime only when that save
     * reports SAVED, so a change made while it was writing still counts as unsaved. Example: a
     * save starts at 1000 and a status changes at 1500; when SAVED arrives, lastSaveTime becomes
     * 1000, and 1500 > 1000, so isChanged stays true.
     */
    private long saveStartTime;
    /**
     * Count of download requests not yet settled. startDownload raises it; downloader and updater
     * replies lower it, clamped at zero. Reaching zero triggers a save-if-changed and leaves the
     * foreground.
     */
    private int activeDownloads;
    /**
     * URIs with a download started or reported as DOWNLOADING and not yet settled. It is null
     * rather than empty when nothing is pending, so readers go through isPending. It also stops a
     * second startDownload for the same URI.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional extra listener that cacheStatusListener forwards each status change to after
     * broadcasting it.
     */
    private CacheLoader.StatusCallback statusListener;

    /**
     * Turns the map's delete results into broadcasts: DELETED with key and path on success,
     * otherwise an ERROR carrying a localized message that names the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String fPath, boolean ok) {
            if (ok) {
                sendDeleted(key, fPath);
            } else {
                sendErrorFor(key, getString(R.string.unable_to_delete_file, fPath));
            }
        }
    };

    /**
     * Starts with only the delete listener; onCreate attaches cacheStatusListener, and selectCache
     * or the loader receiver may replace this object with a map from the registry.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached as statusListener to every map this service adopts, so a status change the map
     * reports marks the index as changed and is broadcast as STATUS_CHANGE.
     */
    private CacheLoader.StatusCallback cacheStatusListener = new CacheLoader.StatusCallback() {
        @Override
        public final void onStatusChanged(String fKey, CacheItem.CacheState status) {
            // Stamping the time here is what makes isChanged true, so the next save-if-changed
            // writes the index out.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev588280.app927269.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name string rather than as the enum
            // itself.
            intent.putExtra("com.mivorio.dev588280.app927269.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev588280.app927269.extra.FILE", fKey);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fKey, status);
            }
        }
    };

    /**
     * Registers map under key, or removes the entry when map is null; null or empty keys are
     * ignored. The registry is created lazily as a ConcurrentHashMap, which rejects null values,
     * hence removal for a null map.
     */
    public static void putCacheMap (String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (null != cacheMaps) {
                if (null != map) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any put, or when no map is registered under
     * key; callers treat null as not loaded yet.
     */
    public static AudioCacheMap getCacheMap (String key) {
        AudioCacheMap map = null;
        if (key != null && key.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(key);
        }
        return map;
    }

    /**
     * Starts a save of the current map under currentFilename only when a status change is newer
     * than the last completed save; startSaver then ignores an empty name or a save already
     * running for it.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Records in private preferences that cache file key must not be merged again; requestMerge
     * reads the same "notfound_" + key flag and skips such files. apply() writes in the
     * background, and a null or empty key records nothing.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Hands map to AudioCacheSaver by registering it under key and passing only the key in the
     * intent. A second call for a file whose save is still running does nothing. saveStartTime is
     * stamped before the service starts, so the matching SAVED reply can move lastSaveTime to it.
     */
    private void startSaver(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (map != null) {
                if (!key.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    AudioCacheService.putCacheMap(key, map);
                    intent.putExtra("com.mivorio.dev588280.app927269.extra.FILENAME", key);
                    savingFilename = key;
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Makes key the current cache file. With no registered map, a fresh map is registered and the
     * file is loaded, and the LOADED reply later calls back here with merging on. With a
     * registered map, the listeners move onto it and, if doMerge, the outgoing map's entries are
     * merged in before it is adopted. The outgoing map is not saved here; setCurrentFile does that
     * first.
     */
    private void selectCache(String key, boolean doMerge) {
        AudioCacheMap newMap = AudioCacheService.getCacheMap(key);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = cacheStatusListener;
            AudioCacheService.putCacheMap(key, cacheMap);
            loadFile(key);
        } else {
            // Re-pointing both listeners is needed because a registry map need not carry this
            // instance's listeners (onDestroy clears them), and without them its changes would go
            // unbroadcast and never mark the index as changed.
            newMap.deleteListener = mapListener;
            newMap.statusListener = cacheStatusListener;
            // The identity check skips merging when the registered map already is the current one.
            if (doMerge) {
                if (cacheMap != null && newMap != cacheMap) {
                    newMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = newMap;
        }
        // currentFilename changes in both branches, even while the load started above is still
        // running, so the loader's LOADED reply for key is recognised as current.
        currentFilename = key;
    }

    /**
     * True when the last status change or load happened after the start of the last completed
     * save; both times start at zero, so a fresh service reports no change.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds the download notification once and reuses it; PROGRESS updates change only its text
     * and progress bar. The "audio_cache" channel id matches the channel created in onCreate, and
     * only-alert-once keeps repeated progress updates quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Adds key to the pending set, creating the set on first use; adding a key already there
     * changes nothing.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Saves the current map under fileName, whatever file it was loaded from.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that finished for a cache file other than
     * the current one and were forwarded to the updater by FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED means the updater recorded the download in its own cache file. Autoplay is
            // fired here because the DOWNLOADED handler fires it only when the download is tagged
            // with the current file or the current map knows the URI.
            if ("com.mivorio.dev588280.app927269.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY_INTENT");
                        if (null != pi) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a URI still pending is counted down; if the DOWNLOADED handler already
                    // removed it, just the DOWNLOADED broadcast goes out, so the count is not
                    // lowered twice.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(fromUri, toPath);
                        activeDownloads--;
                        // Clamping keeps extra replies from driving the count negative; at zero
                        // the index is saved if changed and stopForeground(true) removes the
                        // notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.mivorio.dev588280.app927269.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // CANCELLED and ERROR from the updater only settle the pending count; no
                    // AudioCache broadcast is sent for them.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev588280.app927269.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Only replies for savingFilename count, so a stale reply for
     * an earlier save is ignored. Every handled outcome clears savingFilename and then loads any
     * queued file, so a queued load waits for the running save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev588280.app927269.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.FILENAME");
                if (null != filename && filename.equals(savingFilename)) {
                    // Uses the save's start time, not now, so changes made during the save stay
                    // marked as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent bc = new Intent();
                    bc.setAction("com.mivorio.dev588280.app927269.AudioCache.broadcast.SAVED");
                    bc.addCategory(Intent.CATEGORY_DEFAULT);
                    bc.putExtra("com.mivorio.dev588280.app927269.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(bc);
                    // Clearing the name lets startSaver accept a new save for the same file.
                    savingFilename = "";
                    if (null != queuedFilename && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev588280.app927269.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.FILENAME");
                // A cancelled save leaves lastSaveTime as it was, so the index still counts as
                // changed.
                if (null != filename && filename.equals(savingFilename)) {
                    sendCancelled(filename);
                    savingFilename = "";
                    if (null != queuedFilename && queuedFilename.length() > 0) {

                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev588280.app927269.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.FILENAME");
                // The error is broadcast without a file name; lastSaveTime stays put, so the next
                // save-if-changed tries again.
                if (null != filename && filename.equals(savingFilename)) {
                    sendError();
                    savingFilename = "";
                    if (null != queuedFilename && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies for two kinds of request, plain loads started by loadFile
     * and merge-and-delete loads started by requestMerge, told apart by the MERGE_AND_DELETE extra
     * on the reply.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev588280.app927269.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.FILENAME");
                if (null != filename && filename.length() > 0) {
                    boolean merged = false;
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev588280.app927269.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // A merge reply for the current file itself is ignored; requestMerge does
                        // not ask for that file either.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap newMap = AudioCacheService.getCacheMap(filename);
                            // The map for the merged file must be in the registry; without it the
                            // reply is ignored and nothing is deleted or marked.
                            if (null != newMap) {
                                newMap.deleteListener = mapListener;
                                newMap.statusListener = cacheStatusListener;
                                // The current map's entries are merged into the loaded one, which
                                // then becomes the current map and is registered under
                                // currentFilename, so the current file name now owns the combined
                                // entries.
                                if (newMap != cacheMap && cacheMap != null) {
                                    newMap.mergeFrom(cacheMap);
                                }
                                cacheMap = newMap;
                                AudioCacheService.putCacheMap(currentFilename, cacheMap);
                                // the merged cache file is no longer needed
                                File source = getFileStreamPath(filename);
                                String path = source.getAbsolutePath();
                                // Deletion runs in the background and its result is not checked;
                                // the file is marked not-found even if deletion fails, so
                                // requestMerge will not merge it again.
                                if (source.exists()) {
                                    new FileDeleteTask (new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean ok) {
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                merged = true;
                                // Dropping the merged file's registry entry leaves the combined
                                // map registered only under currentFilename.
                                if (null != filename && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                            }
                        }
                    } else {
                        // A plain load reply counts only when it is for the current file.
                        // selectCache with merging on folds whatever the current map gathered
                        // meanwhile into the map the registry now holds under that name, if that
                        // is a different map.
                        if (filename.equals(currentFilename)) {
                            selectCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            merged = true;
                        }
                    }
                    // Both successful paths mark the index as changed, so the next save-if-changed
                    // writes the loaded or combined entries out, and both announce LOADED.
                    if (merged) {
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(filename);
                        // Merge requests never set loadingFilename, so only a plain load clears
                        // it.
                        if (!merge) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev588280.app927269.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.FILENAME");
                // Cancel replies count only for the file in loadingFilename.
                if (null != filename && filename.equals(loadingFilename)) {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev588280.app927269.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.FILENAME");
                // For a merge, a missing file is recorded with markNotFound so later requestMerge
                // calls skip it, and no error is broadcast; for a plain load the error goes out
                // only for the outstanding load.
                boolean merged = intent.getBooleanExtra("com.mivorio.dev588280.app927269.extra.MERGE_AND_DELETE", false);
                if (merged) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (null != filename && filename.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev588280.app927269.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.FILENAME");
                boolean merged = intent.getBooleanExtra("com.mivorio.dev588280.app927269.extra.MERGE_AND_DELETE", false);
                // Errors from merge requests are dropped silently and the file is not marked, so a
                // later requestMerge may try it again.
                if (!merged) {
                    if (null != filename && filename.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. An event is applied to the current map when the download
     * was tagged with currentFilename or the current map already has the URI. For DOWNLOADED, a
     * download tagged with another file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Each download intent carries the cache file that was current when it started; after
            // a setCurrentFile, forCurrentCache is false for it.
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrentCache = null != audioCacheFilename && audioCacheFilename.equals(currentFilename);

            if ("com.mivorio.dev588280.app927269.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (forCurrentCache || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Marking it pending again is harmless for a URI startDownload already
                        // added, since pendingDownloads is a set.
                        addPending(fromUri);
                        Intent bc = new Intent();
                        bc.setAction("com.mivorio.dev588280.app927269.AudioCache.broadcast.DOWNLOADING");
                        bc.addCategory(Intent.CATEGORY_DEFAULT);
                        bc.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", fromUri);
                        bc.putExtra("com.mivorio.dev588280.app927269.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(bc);
                    }
                }
            }
            // A separate if rather than else-if, but the actions differ, so at most one branch of
            // this chain runs per broadcast.
            if ("com.mivorio.dev588280.app927269.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (forCurrentCache || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY_INTENT");
                            if (null != pi) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Decided before the removal below, because removal would make isPending
                        // false. A download tagged with the current file is counted down even when
                        // it is not pending.
                        boolean doDecrement = forCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(fromUri, toPath);
                        if (doDecrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This forwarding runs whether or not the current map knows the URI. The
                    // updater's later SAVED reply only decrements the count if the key is still
                    // pending, and when the current map knows the URI the removal from
                    // pendingDownloads earlier in this DOWNLOADED handler has already taken it out.
                    if (!forCurrentCache) {
                        // the download belongs to another cache file, let the updater record it there
                        String toPath = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.TO_PATH");
                        // The updater gets all of the original extras plus the cache file name,
                        // URI and target path; nothing is forwarded when any of the three is
                        // missing or empty.
                        if (null != audioCacheFilename && audioCacheFilename.length() > 0) {
                            if (null != fromUri && fromUri.length() > 0) {
                                if (null != toPath && toPath.length() > 0) {
                                    Intent updt = new Intent(
                                            "com.mivorio.dev588280.app927269.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            AudioCacheService.this.getApplicationContext(),
                                            AudioCacheUpdater.class);
                                    if (null != intent) {
                                        updt.putExtras(intent.getExtras());
                                    }
                                    updt.putExtra("com.mivorio.dev588280.app927269.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    updt.putExtra("com.mivorio.dev588280.app927269.extra.KEY", fromUri);
                                    updt.putExtra("com.mivorio.dev588280.app927269.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updt);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev588280.app927269.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || cacheMap.hasItem(fromUri)) {
                        long done = intent.getLongExtra("com.mivorio.dev588280.app927269.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev588280.app927269.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.TO_PATH");
                        // Only the last path segment is shown: "/data/files/audio/a1.mp3" gives
                        // "a1.mp3". When no '/' occurs the last backslash is tried, with neither
                        // the whole path is used, and a missing path shows empty text.
                        String fileName = "";
                        if (toPath != null) {
                            fileName = toPath;
                            int p = fileName.lastIndexOf('/');
                            if (p < 0) {
                                p = fileName.lastIndexOf('\\');
                            }
                            if (p >= 0) {
                                fileName = fileName.substring(p + 1);
                            }
                        }
                        // Both byte counts default to 0 when their extras are missing and are cast
                        // to int for the bar. The notification id matches the one given to
                        // startForeground, so each update replaces the foreground notification in
                        // place.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) done, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev588280.app927269.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (forCurrentCache || cacheMap.hasItem(fromUri)) {
                        // The CANCELLED status is set only when the current map is concerned,
                        // while the count is settled separately, so a cancel for another file's
                        // pending download still releases the foreground.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                    if (forCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev588280.app927269.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (forCurrentCache || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String error = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent bc = new Intent();
                            bc.setAction("com.mivorio.dev588280.app927269.AudioCache.broadcast.ERROR");
                            bc.addCategory(Intent.CATEGORY_DEFAULT);
                            bc.putExtra("com.mivorio.dev588280.app927269.extra.FILE", fromUri);
                            bc.putExtra("com.mivorio.dev588280.app927269.extra.ERROR_MESSAGE", error);
                            broadcastManager.sendBroadcast(bc);
                        } else {
                            sendError();
                        }
                    }
                    // Settling mirrors CANCELLED: the error lowers the count once for a tagged or
                    // pending download.
                    if (forCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Bound clients get a ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind on later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up broadcasting and the notification channel, attaches the status listener to the
     * starting map, and registers each of the four receivers once with the local broadcast
     * manager. The in-flight save and load names are reset as their receivers are registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26. The channel id must match the builder's
        // "audio_cache"; it has low importance, no lights, vibration or badge, and is hidden on
        // the lock screen.
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map of its own replaces the shared AudioCacheMap.EMPTY constant, so the listener below
        // is never attached to that constant.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev588280.app927269.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev588280.app927269.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev588280.app927269.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev588280.app927269.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev588280.app927269.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev588280.app927269.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev588280.app927269.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev588280.app927269.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev588280.app927269.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev588280.app927269.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev588280.app927269.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev588280.app927269.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev588280.app927269.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev588280.app927269.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev588280.app927269.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Unregisters every receiver, starts a final save if the index changed, and detaches the
     * listeners from the map, so later events on a map kept in the registry no longer reach this
     * destroyed service. Afterwards cacheMap is null and the getters return empty results.
     */
    @Override
    public void onDestroy() {
        if (!(downloaderReceiver == null)) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (!(saverReceiver == null)) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (!(loaderReceiver == null)) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (!(updaterReceiver == null)) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save starts after the saver receiver is gone, so its SAVED reply is not seen here.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved (rootIntent);
    }

    /**
     * Every start intent must carry an action, since action.equals is called on it. START and
     * SET_ITEM only start the service; DOWNLOAD and DELETE go to startDownload and
     * deleteCachedFile. START_NOT_STICKY means the system does not recreate the service after
     * killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals ("com.mivorio.dev588280.app927269.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev588280.app927269.AudioCache.action.SAVE_CACHE")) {
            String fName = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.FILENAME");
            // With no FILENAME extra, the current file name is used; if that is empty too,
            // startSaver or loadFile receives an empty name and does nothing.
            if ((null == fName || fName.length() == 0) && (null != currentFilename && currentFilename.length() > 0)) {
                fName = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev588280.app927269.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED every request saves; with it, only when isChanged.
            if (!onlyIfChanged || isChanged()) {
                saveFile(fName);
            }
        } else if (action.equals("com.mivorio.dev588280.app927269.AudioCache.action.LOAD_CACHE")) {
            String fName = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.FILENAME");
            if ((null == fName || fName.length() == 0) && (null != currentFilename && currentFilename.length() > 0)) {
                fName = currentFilename;
            }
            loadFile (fName);
        } else if (action.equals ("com.mivorio.dev588280.app927269.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals ("com.mivorio.dev588280.app927269.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev588280.app927269.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals ("com.mivorio.dev588280.app927269.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Starts AudioCacheLoader for filename unless that same file is already loading; null or empty
     * names are ignored. AudioCacheLoaderReceiver adopts the reply only if filename is still
     * currentFilename.
     */
    final void loadFile (String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev588280.app927269.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Asks the loader to read filename for merging into the current map and then to delete it;
     * files flagged by markNotFound and the current file are skipped. filename must not be null.
     * The request leaves loadingFilename alone, so it can run alongside a plain load.
     */
    public final void requestMerge (String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (null != prefs) {
                    notfound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notfound) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev588280.app927269.extra.FILENAME", filename);
                    intent.putExtra("com.mivorio.dev588280.app927269.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Switches the current cache file to filename, which must not be null; an empty name is
     * ignored. A named outgoing map is registered and saved under its old name, and the new one is
     * selected without merging, so the two files keep separate entries. With no name yet, the new
     * map absorbs what was gathered so far; with no map (after onDestroy), nothing is merged.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(currentFilename)) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        AudioCacheService.putCacheMap(currentFilename, cacheMap);
                        saveFile(currentFilename);
                        selectCache(filename, false);
                    } else {
                        selectCache(filename, true);
                    }
                }
            } else {
                selectCache (filename, false);
            }
        }
    }

    /**
     * A null key or a null set gives false.
     */
    final boolean isPending(String key) {
        boolean b = pendingDownloads != null && key != null && pendingDownloads.contains(key);
        return b;
    }

    /**
     * Announces a finished download with its source URI and local path.
     */
    final void sendDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev588280.app927269.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev588280.app927269.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev588280.app927269.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev588280.app927269.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev588280.app927269.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev588280.app927269.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev588280.app927269.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev588280.app927269.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with no message; FILE is empty, so receivers cannot tell which item failed.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev588280.app927269.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev588280.app927269.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error for one item with a readable message, used here for failed deletions.
     */
    final void sendErrorFor(String fKey, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev588280.app927269.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev588280.app927269.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev588280.app927269.extra.FILE", fKey);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This setter and the two after it act on whichever map is current and do nothing after
     * onDestroy has cleared it.
     */
    public final void setProgress(String key, int progress) {
        if (null != cacheMap) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState state) {
        if (null != cacheMap) {
            cacheMap.setStatus(key, state);
        }
    }

    public final void setFlag(String key, boolean flag) {
        if (null != cacheMap) {
            cacheMap.setCached(key, flag);
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no current map.
     */
    public final CacheItem getItem(String filename) {
        CacheItem result;
        if (null != cacheMap) {
            result = cacheMap.getItem(filename);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * Removes the downloaded file for fromUri and resets its entry to not cached and READY. It
     * returns true once the entry is in the cache and storage is available, before any deletion
     * finishes; the outcome comes later as DELETED or ERROR. It returns false for a null or empty
     * URI, no map, no storage, or an entry not in the cache.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        boolean deleted = false;
        if (null != cacheMap && fromUri != null && fromUri.length() > 0) {
            if (CacheSettings.isStorageAvailable()) {
                if (cacheMap.isInCache(fromUri)) {
                    final String path = cacheMap.getFilePath(fromUri);
                    // The map is captured so the callback updates the map the delete was issued
                    // against, even if the current map has been switched by the time the
                    // background task ends.
                    final AudioCacheMap map = cacheMap;
                    if (null != path && path.length() > 0) {
                        if (new File(path).exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean ok) {
                                    if (ok) {
                                        map.setCached(fromUri, false);
                                        map.setStatus(fromUri, CacheItem.CacheState.READY);
                                        sendDeleted(fromUri, path);
                                    } else {
                                        sendErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // When the file is already gone the entry is reset directly and no
                            // DELETED broadcast is sent.
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    deleted = true;
                }
            }
        }
        return deleted;
    }

    /**
     * Sends a cancel to FileDownloader only for an entry that is QUEUED or DOWNLOADING, tagged
     * with the current file name; a resulting CANCELLED broadcast is handled by
     * FileDownloaderReceiver, which sets the status and settles the count.
     */
    public final void cancelDownload(String fromUri) {
        if (null != cacheMap && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getStatus(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent i = new Intent (
                        "com.mivorio.dev588280.app927269.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                i.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", fromUri);
                i.putExtra("com.mivorio.dev588280.app927269.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.mivorio.dev588280.app927269.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(i);
            }
        }
    }

    /**
     * Delegates to the map's isInCache, the same test deleteCachedFile and startDownload use;
     * false when there is no map.
     */
    public final boolean isInCache (String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isInCache(key);
        }
        return result;
    }

    /**
     * True when the current map has any entry for key, as hasItem reports; false when there is no
     * map.
     */
    public final boolean isLoaded (String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasItem(key);
        }
        return result;
    }

    /**
     * Requests that fromUri be cached; a URI already pending returns true without starting
     * anything. An existing file with overwrite false yields READY and ALREADY_IN_CACHE.
     * Otherwise, if storage is available, the entry is QUEUED, given a file name and handed to
     * FileDownloader. Returns false when nothing was started and nothing was found cached.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean result = false;
        if (isPending(fromUri)) {
            result = true;
        } else {
            Notification notification = getNotificationBuilder()
                    .setContentText("").build();
            // The count rises before any check and is taken back below when nothing became
            // pending. Example: from 0, a cached hit goes to 1 then back to 0, which saves if
            // changed and leaves the foreground; with one download running it goes 1, 2, 1 and
            // stays in the foreground.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            if (null != cacheMap && fromUri != null && fromUri.length() > 0) {
                // An entry in the map whose file is missing on disk falls through to a fresh
                // download.
                if (!overwrite && cacheMap.isInCache(fromUri)) {
                    String path = cacheMap.getFilePath(fromUri);
                    File file = new File(path);
                    if (file.exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev588280.app927269.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.dev588280.app927269.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                        result = true;
                    }
                }
                // When storage is unavailable, result stays false and, with nothing pending, the
                // count raised above is taken back.
                if (!result && CacheSettings.isStorageAvailable()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                    File filesDir = new File(cacheMap.getDirectory());
                    filesDir.mkdirs();
                    // The file name is made and stored before the path is read, so TO_PATH below
                    // is the path the entry now points to.
                    String filename = cacheMap.makeFilename(fromUri);
                    cacheMap.setFilename(fromUri, filename);
                    Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra("com.mivorio.dev588280.app927269.extra.FROM_URI", fromUri);
                    i.putExtra("com.mivorio.dev588280.app927269.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                    i.putExtra("com.mivorio.dev588280.app927269.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY", autoPlay);
                    // The current file name tags the download so FileDownloaderReceiver can tell
                    // later whether it still belongs to the current map, even after
                    // setCurrentFile.
                    i.putExtra("com.mivorio.dev588280.app927269.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    i.putExtra("com.mivorio.dev588280.app927269.extra.TIMESTAMP", System.currentTimeMillis());
                    if (null != autoPlayIntent) {
                        i.putExtra("com.mivorio.dev588280.app927269.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    i.putExtra("com.mivorio.dev588280.app927269.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<String>();
                    unacceptable.add("text/html");
                    i.putStringArrayListExtra("com.mivorio.dev588280.app927269.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    startService(i);
                    // Marked pending after the service starts; this keeps the count raised and
                    // makes a repeated request for the same URI return true at once.
                    addPending(fromUri);
                    result = true;
                }
            }
            // A request that started no download settles at once.
            if (!isPending(fromUri) && --activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }
        return result;
    }

    /**
     * Short form with no overwrite and no autoplay.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns an empty string when there is no current map.
     */
    public final String getFilePath (String fromUri) {
        String path = "";
        if (null != cacheMap) {
            path = cacheMap.getFilePath(fromUri);
        }
        return path;
    }

}
