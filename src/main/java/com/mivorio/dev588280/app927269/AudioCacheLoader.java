package com.mivorio.dev588280.app927269;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads FILENAME from the app's files directory and registers the map with
 * AudioCacheService.putCacheMap before broadcasting LOADED. FILE_NOT_FOUND and ERROR are the other
 * outcomes. Every broadcast carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev588280.app927269.extra.FILENAME");
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(file));
                    result = "LOADED";
                } catch (IOException | IllegalArgumentException e) {
                    // IllegalArgumentException: an unknown state name in a damaged file.
                    e.printStackTrace();
                }
            }
        }
        Intent bc = new Intent("com.mivorio.dev588280.app927269.AudioCacheLoader.broadcast." + result);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bc);
    }
}
