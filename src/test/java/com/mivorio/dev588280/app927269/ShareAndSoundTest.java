/*
 * Runs once per screen, checking the row context menu, sharing from a row and from the options
 * menu, and requests to SetRingtoneService to set a track as a notification, alarm or ringtone
 * sound. Before each test a content provider is registered under MediaStore.AUTHORITY, so media
 * inserts land in its static rows list, and a local receiver records every service answer in
 * answers. Each test delivers intents through the host, pumps it, then compares those two lists
 * and the files on external storage.
 */
package com.mivorio.dev588280.app927269;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Share from a row and from the options menu, and setting a track as a sound, as each screen
 * asks SetRingtoneService to.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ShareAndSoundTest {

    /**
     * Service actions and extras share this prefix; the receiver strips it, so answers hold only
     * "RINGTONE_SET" or "ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev588280.app927269.SetRingtoneService.";

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screens.all();
    }

    private final String name;
    private Host host;
    private Activity screen;
    private Playlist playlist;
    private LocalServer server;
    /**
     * Answers in arrival order; toString gives forms such as "[RINGTONE_SET]", which the tests
     * compare directly.
     */
    private final List<String> answers = new ArrayList<String>();

    public ShareAndSoundTest(String name) {
        this.name = name;
    }

    /** The device's media store, which the host lacks: rows kept in memory. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static, so it outlives the provider instance the framework creates and carries over
         * between tests unless start clears it.
         */
        static final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row count after the add, so the first insert gets id 1, which the
            // notification test reads back from the settings value.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void start() throws Exception {
        // Cleared before registering because rows is static and would otherwise still hold a
        // previous test's inserts.
        MediaStoreProvider.rows.clear();
        // Routes content-resolver calls for the media store authority to the in-memory provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        host = new Host();
        server = host.server;
        screen = host.start(name).get();
        playlist = host.audioService.getPlaylist();
        // Both answer actions must be in the filter or the other answer would never be recorded.
        final IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // The filter lists CATEGORY_DEFAULT so that answers carrying that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }


    /**
     * Builds the menu the screen would show for that row by calling its context-menu listener
     * directly with the position.
     */
    private ContextMenuBuilder contextMenu(int position) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.ContextMenuListener) screen).onCreateContextMenu(menu, position);
        return menu;
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so each call reads the next share
        // rather than the same one.
        final Intent send = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theContextMenuOffersWhatTheScreenAllows() {
        final ContextMenuBuilder menu = contextMenu(0);
        final List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        // Row 0 must produce exactly two items, one in group 4 and one in group 6.
        assertEquals("track info and share; the screen's flags leave the sounds out", 2, groups.size());
        assertTrue(groups.contains(4) && groups.contains(6));
    }

    @Test
    public void sharingARowSendsItsTitleAndUrl() {
        // Screens.first throws AssertionError when no row has that type, so every screen needs a
        // remote track.
        final int row = Screens.first(playlist, AudioSource.REMOTE);
        final ContextMenuBuilder menu = contextMenu(row);
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            // The loop keeps the last item in group 4; if none matches, share stays null.
            if (menu.getItem(i).getGroupId() == 4) {
                share = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(share);
        final AudioItem item = playlist.getItem(row);
        // Row sharing puts title and url together inside the listening_to format argument.
        assertEquals(screen.getString(R.string.listening_to, item.title + " " + item.url), sharedText());
    }

    @Test
    public void sharingFromTheMenuSendsWhatPlays() {
        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing current, the app name fills the format argument.
        assertEquals("nothing current: the app's name", screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), sharedText());
        final int row = Screens.first(playlist, AudioSource.REMOTE);
        // The current index is set and the play action is delivered with the same row as
        // TRACK_INDEX, so the menu's share then reflects that track.
        playlist.setCurrentIndex(row);
        host.deliver(new Intent(host.audioService.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.mivorio.dev588280.app927269.extra.TRACK_INDEX", row));
        host.pump();
        shadowOf(screen).clickMenuItem(R.id.share);
        final AudioItem item = playlist.getItem(row);
        // Here only the title is formatted and the url is appended after the formatted text,
        // unlike a row share.
        assertEquals(screen.getString(R.string.listening_to, item.title) + " " + item.url, sharedText());
    }

    /**
     * Each request carries the item, the playlist folder and one RingtoneManager type constant.
     */
    private Intent setSound(int row, int type) {
        return new Intent(screen, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", playlist.getItem(row))
                .putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
    }

    @Test
    public void anAssetBecomesTheDefaultNotificationSound() {
        final int row = Screens.first(playlist, AudioSource.ASSET);
        host.deliver(setSound(row, RingtoneManager.TYPE_NOTIFICATION));
        host.pump();
        assertEquals("[RINGTONE_SET]", answers.toString());
        // An asset is copied under the public notifications directory, named by the item's url.
        final File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), playlist.getItem(row).url);
        assertTrue(copy.isFile());
        assertEquals(copy.getAbsolutePath(), MediaStoreProvider.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        // The first inserted media row must point at that copy and carry the notification flag.
        assertEquals(Boolean.TRUE, MediaStoreProvider.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // The notification setting holds a content Uri whose id must be 1, the id of the first
        // insert.
        final Uri sound = Uri.parse(Settings.System.getString(screen.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        assertEquals(1, ContentUris.parseId(sound));
    }

    @Test
    public void aRemoteTrackIsDownloadedForTheAlarm() {
        final int row = Screens.first(playlist, AudioSource.REMOTE);
        host.deliver(setSound(row, RingtoneManager.TYPE_ALARM));
        host.pump();
        assertEquals("[RINGTONE_SET]", answers.toString());
        // A remote file is saved under the alarms directory, named by the last path segment of its
        // URL.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), Uri.parse(playlist.getItem(row).url).getLastPathSegment()).isFile());
    }

    @Test
    public void aTrackThatCannotBeFetchedAnswersError() {
        // Closing the server first makes the download fail, so the only answer must be ERROR.
        server.close();
        host.deliver(setSound(Screens.first(playlist, AudioSource.REMOTE), RingtoneManager.TYPE_RINGTONE));
        host.pump();
        assertEquals("[ERROR]", answers.toString());
    }
}
