/*
 * Copies four tags out of a MediaMetadataRetriever at construction, so the retriever can be
 * released afterwards. A tag that is missing is stored as an empty string, so none of the getters
 * returns null.
 */
package com.mivorio.dev588280.app927269;

import android.media.MediaMetadataRetriever;

/**
 * A file's tags. The retriever has no comment or stream URL key, so those stay empty.
 */
public class TrackInfo {

    private final String title;
    private final String artist;
    private final String album;
    private final String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        title = read(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = read(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = read(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = read(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /**
     * extractMetadata returns null when the file lacks the tag; that is turned into "".
     */
    private static String read(MediaMetadataRetriever retriever, int key) {
        final String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public String getComment() {
        return "";
    }

    public String getStreamUrl() {
        return "";
    }
}
