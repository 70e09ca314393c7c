/*
 * Holds one screen's tracks in list order, plus a separate play order of list indices, so
 * shuffling changes what next and previous pick without moving any rows. Reads and moves of the
 * tracks, the play order and the current index lock the Playlist itself, and PlaylistLoader.save
 * takes the same lock to copy them. A PlaylistExpander fills a Playlist from resource arrays,
 * fetching expandable entries over HTTP. A PlaylistLoader writes a Playlist as JSON to the app's
 * private files and reads it back as a new one.
 */
package com.mivorio.dev588280.app927269;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, in list order, with the play order used while shuffling. A track type
 * "playlist" marks an expandable entry: a remote text file of track URLs (one a line, "#" lines
 * skipped) that expansion replaces with the tracks it lists.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL is a user's next; TRACK_ENDED is the end of a track, which repeat ONE_TRACK replays. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String title;
    public String folder;
    public String description;
    public String icon;
    public String type;
    public String author;
    public String genre;
    public String album;
    public String artist;
    public String handleScreenOnExternal;
    public String licenseCodeForAudiobook;
    public String licenseForSeekToUri;
    public String link;
    public String mainUrl;
    public String folderUrl;
    public String coverUrl;
    public String urls;
    public String titles;
    public String descriptions;
    public String trackTypes;
    public String creator;
    public String info;
    public String options;
    public String tags;
    public String flags;
    public String extras;
    public String baseUrl;
    public String sortOrder;
    public String startIndex;
    public String autoPlay;
    public String website;
    public String trackIndex;
    public String trackPosition;
    /**
     * Setting SHUFFLE reorders nothing by itself: until shuffle runs, order still equals list
     * order, so tracks 0, 1, 2 play as 0, 1, 2.
     */
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * items and order grow together only in add, so order holds each list index once; currentIndex
     * is a list index, or -1 for none.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private List<Integer> order = new ArrayList<Integer>();
    private int currentIndex = -1;

    /** True when the track types hold an expandable entry, which only the PlaylistManager loads. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // A null or empty type counts as REMOTE, and a name that is not an AudioSource throws
        // IllegalArgumentException rather than returning false.
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (AudioSource.from(type) == AudioSource.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Nothing is cached between comparisons, so there is nothing to reset. */
    public static void prepare() {
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        // An out-of-range index, such as 5 on three tracks, is stored as -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The url of the item at index, the key of its cache entry; null outside the list. */
    public synchronized String getUrl(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null url are skipped, and a null argument matches nothing.
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** A new random play order; the list order that the rows show stays. */
    public synchronized void shuffle() {
        // currentIndex keeps naming the same track; only its place in order moves, so the next
        // step continues from there in the new order.
        Collections.shuffle(order);
    }

    /**
     * Moves to the next track of the play order. Returns false, leaving the index, at the end of
     * the list with repeat OFF, or without tracks.
     */
    public synchronized boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Returning true without moving replays the same track; a MANUAL advance still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        return step(1);
    }

    public synchronized boolean previous() {
        return !items.isEmpty() && step(-1);
    }

    private boolean step(int direction) {
        final boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // With no current track, the start is set one step before the list, so adding direction
        // lands on play-order position 0 whether moving forward or back. When shuffled, the
        // position is the track's place in order, not its list index.
        int position = currentIndex == -1 ? -direction : (shuffled ? order.indexOf(currentIndex) : currentIndex);
        position += direction;
        // Past either end, ALL_TRACKS wraps: on three tracks, 3 becomes (3 + 3) % 3 = 0 and -1
        // becomes (-1 + 3) % 3 = 2. Otherwise false leaves currentIndex unchanged.
        if (position < 0 || position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS && currentIndex != -1) {
                return false;
            }
            position = (position + items.size()) % items.size();
        }
        currentIndex = shuffled ? order.get(position) : position;
        return true;
    }

    /** Role "is the service playing this screen's list": the same owner id. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Role "the service holds this very instance". */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** Role "already shares this order, so no second shuffle": the same object. */
    public boolean hasSameOrder(Playlist other) {
        return this == other;
    }

    synchronized void add(AudioItem item) {
        // The new index equals items.size() before the add; after a shuffle, new tracks go to the
        // end of the play order.
        order.add(items.size());
        items.add(item);
    }

    /**
     * Builds a Playlist: from a screen's resource arrays, or, in a PlaylistManager, by expanding
     * the arrays' entries. expand runs on the manager's thread and may be cancelled from another.
     */
    public static class PlaylistExpander extends Playlist {
        public String path;
        public String playlistId;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;

        private final Context context;
        /**
         * These are volatile so that a cancel or a status check from another thread sees the
         * latest value.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private boolean failed;

        public PlaylistExpander(Context context) {
            this.context = context;
        }

        /**
         * Without a Context, build has no app label to fall back on, so a null title stays null.
         */
        public PlaylistExpander(String id, String title) {
            this.context = null;
            this.playlistId = id;
            this.title = title;
        }

        /** The four parallel arrays of a fixed list: files, titles, descriptions, track types. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            final Resources resources = context.getResources();
            // Entries are matched by position: titles and descriptions must be at least as long as
            // files, while a missing type counts as REMOTE.
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds one track for each entry; an expandable entry is fetched and replaced by the tracks
         * it lists. An entry that cannot be fetched fails the whole expansion: build gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                // cancelled is checked before each entry, so a cancel lets the current entry
                // finish and skips the rest.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final AudioSource source = AudioSource.from(i < types.length ? types[i] : null);
                    if (source == AudioSource.PLAYLIST) {
                        for (String url : fetchLines(files[i])) {
                            // A fetched URL ending in /music/song.mp3 is titled song.mp3, and one
                            // ending in '/' gets an empty title; every such track reuses the list
                            // entry's description.
                            add(new AudioItem(url, url.substring(url.lastIndexOf('/') + 1), descriptions[i], AudioSource.REMOTE));
                        }
                    } else {
                        add(new AudioItem(files[i], titles[i], descriptions[i], source));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        private List<String> fetchLines(String url) throws IOException {
            final List<String> lines = new ArrayList<String>();
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Only 200 is accepted, so any other 2xx code also fails the expansion.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.length() > 0 && !line.startsWith("#")) {
                        // Each line is resolved against the list's own URL: song.mp3 in a list at
                        // .../lists/a.txt becomes .../lists/song.mp3, while a full URL is kept.
                        lines.add(new URL(new URL(url), line).toString());
                    }
                }
            } finally {
                connection.disconnect();
            }
            return lines;
        }

        /** The Playlist itself, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            id = playlistId;
            folder = path;
            // The app label is the fallback title only when no title was set and a Context exists.
            if (title == null && context != null) {
                title = context.getString(context.getApplicationInfo().labelRes);
            }
            // The first shuffle happens only if shuffleMode was SHUFFLE before build.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                shuffle();
            }
            return this;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** Created and not yet expanded. */
        public boolean isPending() {
            // An expansion that finished with no tracks, for instance one whose first entry
            // failed, also reads as pending.
            return !running && !cancelled && size() == 0;
        }

    }

    /**
     * Reads and writes a Playlist as JSON in the app's files. load reads the file and its saved
     * time; getPlaylist then makes the Playlist from it.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * load polls this between chunks, and finish never overwrites CANCELLED.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in epoch milliseconds. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            final InputStream in = context.openFileInput(filename);
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                // On CANCELLED this returns with json unset, so getPlaylist must not follow.
                while ((count = in.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
                    bytes.write(buffer, 0, count);
                }
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp throws a JSONException, which leaves state FAILED and
                // is rethrown as IOException.
                timestamp = json.getLong("timestamp");
                finish();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(filename + " is not a saved playlist", e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } finally {
                in.close();
            }
        }

        public Playlist getPlaylist(Context context) throws IOException {
            try {
                final Playlist result = new Playlist();
                // org.json drops keys put with a null value, so a null playlist field is saved as
                // absent and read back as null.
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.folder = json.optString("folder", null);
                result.description = json.optString("description", null);
                result.icon = json.optString("icon", null);
                result.type = json.optString("type", null);
                // shuffleMode, repeatMode and each item's url and type are required; a missing key
                // or an unknown enum name ends as IOException with state FAILED.
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                final JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject item = array.getJSONObject(i);
                    final AudioItem audioItem = new AudioItem(item.getString("url"), item.optString("title"), item.optString("description"), AudioSource.valueOf(item.getString("type")));
                    // Missing item texts come back as empty strings, so an item title saved as
                    // null loads as "".
                    audioItem.artist = item.optString("artist");
                    audioItem.album = item.optString("album");
                    audioItem.year = item.optString("year");
                    // add rebuilds order in list order, so a saved shuffled order is not restored:
                    // the list plays sequentially until shuffle is called, even under SHUFFLE.
                    result.add(audioItem);
                }
                // A saved index beyond the loaded tracks becomes -1.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("unreadable playlist", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                final JSONObject out = new JSONObject();
                final JSONArray array = new JSONArray();
                // Uses the same monitor as the Playlist's synchronized methods, so items and
                // currentIndex are copied as one snapshot. The timestamp written is the save time.
                synchronized (playlist) {
                    out.put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
                            .put("description", playlist.description).put("icon", playlist.icon).put("type", playlist.type)
                            .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                            .put("currentIndex", playlist.currentIndex).put("timestamp", System.currentTimeMillis());
                    for (AudioItem item : playlist.items) {
                        array.put(new JSONObject().put("url", item.url).put("title", item.title).put("description", item.description)
                                .put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
                    }
                }
                out.put("items", array);
                // The file is opened only after the lock is released; MODE_PRIVATE replaces any
                // earlier file of that name.
                final OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                finish();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        private void finish() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.DONE;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
