package com.mivorio.dev588280.app927269;

import android.os.AsyncTask;

/**
 * A track-info fetch: runs in the background and hands its result to its Listener on the UI
 * thread. A cancelled task hands on nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the result of a fetch. A screen implements the callbacks it shows; a file's tags
     * then reach a screen that shows stream status only as ShoutcastInfo.empty().
     */
    public interface Listener {
        /** A stream's status, or null when it could not be had. */
        default void onShoutcastInfo(ShoutcastInfo info) {
        }

        /** A file's tags, or null when none could be read. */
        default void onTrackInfo(TrackInfo info) {
            onShoutcastInfo(ShoutcastInfo.empty());
        }

        /** url could not be fetched (-1) or its page not read (-3). */
        default void onError(String url, int errorCode) {
        }
    }

    public static final int ERROR_CONNECTION = -1;
    public static final int ERROR_UNREADABLE = -3;

    protected final Listener listener;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }
}
