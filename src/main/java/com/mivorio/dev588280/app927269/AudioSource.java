package com.mivorio.dev588280.app927269;

import java.util.Locale;

/**
 * Where a track comes from, named in a screen's track types array: "asset" (a file under the
 * playlist's asset folder), "remote" (a file at a URL), "live" (a SHOUTcast stream) or
 * "playlist" (an expandable remote list of track URLs).
 */
public enum AudioSource {
    ASSET, REMOTE, LIVE, PLAYLIST;

    public boolean isLiveStream() {
        return this == LIVE;
    }

    static AudioSource from(String trackType) {
        return trackType == null || trackType.length() == 0 ? REMOTE : valueOf(trackType.trim().toUpperCase(Locale.US));
    }
}
