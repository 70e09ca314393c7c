/*
 * Runs off the main thread: doInBackground points a MediaMetadataRetriever at the first URL and
 * builds a TrackInfo from it. onPostExecute then hands the result to the listener, which is null
 * on any RuntimeException.
 */
package com.mivorio.dev588280.app927269;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a hosted file from its URL.
 */
public class RemoteInfoTask extends MetadataTask<String, TrackInfo> {

    public RemoteInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form of setDataSource that takes a header map is the one that reads a network
            // URL; here no headers are sent.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            AssetInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
