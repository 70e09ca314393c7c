package com.mivorio.dev588280.app927269;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * True when external storage, which holds the download directory, is mounted read-write.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True while a network other than loopback is up, so queued downloads may start by themselves.
     */
    public static boolean isAutoDownloadEnabled() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
