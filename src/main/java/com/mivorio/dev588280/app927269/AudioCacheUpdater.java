package com.mivorio.dev588280.app927269;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file other than the service's current one
 * (AUDIO_CACHE_FILENAME): the map registered under that name if there is one, else the file's
 * content or an empty map. Then it saves the file and broadcasts SAVED or ERROR with the request's
 * extras, which include KEY, PATH and the downloader's AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.PATH");
        String result = "ERROR";
        if ("com.mivorio.dev588280.app927269.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && filename != null && filename.length() > 0
                && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            File file = getFileStreamPath(filename);
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
                }
                map.setFilename(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.writeTo(file);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                // IllegalArgumentException: an unknown state name in a damaged file.
                e.printStackTrace();
            }
        }
        Intent bc = new Intent("com.mivorio.dev588280.app927269.AudioCacheUpdater.broadcast." + result);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bc);
    }
}
