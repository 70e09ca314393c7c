/*
 * Reads a bundled audio asset's tags off the main thread. doInBackground points a
 * MediaMetadataRetriever at the descriptor's byte range and builds a TrackInfo from it.
 * onPostExecute hands that TrackInfo, or null on failure, to the listener.
 */
package com.mivorio.dev588280.app927269;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, opened uncompressed with AssetManager.openFd.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; any others are ignored.
        final AssetFileDescriptor afd = descriptors[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor's file is the whole package, so the offset and length are needed to
            // pick out this asset's bytes.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot read reaches the listener as null.
            return null;
        } finally {
            // On every path the retriever is released and the descriptor closed, so the caller
            // hands over ownership of the descriptor.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
