package com.mivorio.dev588280.app927269;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered in AudioCacheService under FILENAME to that file in the app's files
 * directory, then broadcasts SAVED or ERROR with the request's extras. Started with
 * startForegroundService, so every start enters the foreground first.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Also used by AudioCacheUpdater. The "audio_cache" channel is created by AudioCacheService,
     * which starts both services.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent bc = new Intent("com.mivorio.dev588280.app927269.AudioCacheSaver.broadcast." + result);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bc);
    }
}
