/*
 * Each test starts a local HTTP server that answers any path with a body of TRACK_BYTES zero
 * bytes. Paths under /error get a 500 status, paths under /page get an HTML content type, and
 * paths under /slow get a 6 MiB body that pauses halfway until the resume latch opens. The service
 * is bound through Host, and every AudioCache and FileDownloader progress broadcast is collected
 * in broadcasts. Tests then drive the service by intent or by direct call, run the queued work
 * with host.pump, and check the broadcasts, the cache item state, the files on disk and the saved
 * cache map.
 */
package com.mivorio.dev588280.app927269;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cache jobs, each started as a caller starts them: by intent to AudioCacheService or through
 * its binder, against tracks served by a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Package prefix shared by the action names and extra keys.
     */
    private static final String P = "com.mivorio.dev588280.app927269.";
    private static final String SHARED = "audio_cache.dat";
    /**
     * A per-screen cache file; screenCacheFileIsMergedIntoShared merges it into the SHARED one.
     */
    private static final String SCREEN = "Audio492642_cache.dat";
    /**
     * (2 << 20) + 1 = 2,097,152 + 1 = 2,097,153 bytes, one byte past 2 MiB.
     */
    private static final int TRACK_BYTES = (2 << 20) + 1;

    /**
     * Broadcasts are appended in arrival order; received returns the earliest match.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Opened by the cancel test or by stop, letting a handler blocked on the slow track send the
     * rest of its body.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    private HttpServer server;
    private int port;
    private Host host;
    private AudioCacheService cache;

    @Before
    @SuppressWarnings("unchecked")
    public void start() throws IOException {
        // The registry is static, so it outlives the test before.
        AudioCacheService.putCacheMap(SHARED, null);
        AudioCacheService.putCacheMap(SCREEN, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which is read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String name = exchange.getRequestURI().getPath();
            // 6 << 20 = 6,291,456 bytes for the slow track, else TRACK_BYTES.
            final byte[] body = new byte[name.startsWith("/slow") ? 6 << 20 : TRACK_BYTES];
            exchange.getResponseHeaders().set("Content-Type", name.startsWith("/page") ? "text/html" : "audio/mpeg");
            // The declared length is what the PROGRESS broadcast's TOTAL_BYTES is checked against;
            // a 500 response still carries a full body.
            exchange.sendResponseHeaders(name.startsWith("/error") ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The slow track stops halfway until the test lets it go on.
                final int half = name.startsWith("/slow") ? body.length / 2 : 0;
                out.write(body, 0, half);
                out.flush();
                // Waits up to 10 seconds on the slow track; for other paths the timeout is zero,
                // so the call returns at once.
                resume.await(half > 0 ? 10 : 0, TimeUnit.SECONDS);
                out.write(body, half, body.length - half);
            } catch (IOException | InterruptedException ignored) {
                // the client went away
            }
        });
        server.start();
        port = server.getAddress().getPort();
        host = new Host();
        // The binder holds the service only weakly, so the test keeps the strong reference in
        // cache.
        cache = ((ServiceBinder<AudioCacheService>) host.bind(AudioCacheService.class)).serviceRef.get();
        final IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // received and extras match these actions by their last part.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent matches only if each of its categories is in the filter, so this admits
        // broadcasts sent in the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stop() {
        // Releases any handler still blocked on the slow track before the server stops.
        resume.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + port + "/" + name;
    }

    private Intent command(String action, String uri) {
        // An explicit intent to AudioCacheService with the track in FROM_URI; a null uri leaves
        // that extra null.
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
    }

    /** The first broadcast received with the action's last part, or null. */
    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(".broadcast." + action)) {
                return intent;
            }
        }
        return null;
    }

    private List<String> extras(String action, String extra) {
        final List<String> values = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(".broadcast." + action)) {
                values.add(intent.getStringExtra(P + "extra." + extra));
            }
        }
        return values;
    }

    /** Selects the shared cache holding the named track with its file; returns the file's path. */
    private String cached(String name) throws IOException {
        // Builds a map with the track marked cached under its own name, registers and selects it
        // as SHARED, then creates an empty file at the map's path so delete and already-in-cache
        // have a real file to find.
        final AudioCacheMap map = new AudioCacheMap(null);
        map.setFilename(url(name), name);
        map.setCached(url(name), true);
        AudioCacheService.putCacheMap(SHARED, map);
        cache.setCurrentFile(SHARED);
        final File file = new File(map.getFilePath(name));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file.getPath();
    }

    @Test
    public void downloadFetchesTrackIntoCacheAndSavesMap() throws IOException {
        cache.setCurrentFile(SHARED);
        // The last assertion checks that the first broadcast sent through the context is this
        // autoplay intent.
        final PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent(P + "autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(command("DOWNLOAD", url("track.mp3")).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        host.pump();
        final File file = new File(received("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(TRACK_BYTES, file.length());
        // The file lands in the directory of the current cache map.
        assertEquals(cache.cacheMap.getDirectory(), file.getParent());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url("track.mp3")).status);
        assertEquals(file.getName(), cache.getItem(url("track.mp3")).fileName);
        assertEquals(file.getPath(), received("DOWNLOADING").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(TRACK_BYTES, received("PROGRESS").getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(SHARED, received("SAVED").getStringExtra(P + "extra.FILENAME"));
        // Reads the map back from disk to confirm that SAVED wrote it.
        assertTrue(AudioCacheMap.readFrom(host.app.getFileStreamPath(SHARED)).isInCache(url("track.mp3")));
        assertEquals(P + "autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cachedTrackIsAlreadyInCache() throws IOException {
        final String path = cached("track.mp3");
        host.app.startService(command("DOWNLOAD", url("track.mp3")));
        host.pump();
        assertEquals(path, received("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // An already cached track starts no FileDownloader and shows no foreground notification.
        assertFalse(host.services.containsKey(FileDownloader.class));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void cancelStopsRunningDownloadAndRemovesPart() throws InterruptedException {
        // Calls download directly. The fetch intent is then taken from the started services and
        // delivered on a worker thread, so the slow body can block without stalling the main
        // looper.
        cache.download(url("slow.mp3"));
        final Intent fetch = shadowOf(host.app).getNextStartedService();
        host.service(FileDownloader.class); // made on the main thread, as Robolectric wants
        final Thread worker = new Thread(() -> host.deliver(fetch));
        worker.start();
        // Polls up to 1000 × 10 ms = 10 s for the first PROGRESS, idling the main looper each time
        // so the local broadcast is delivered.
        for (int i = 0; i < 1000 && received("PROGRESS") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Cancels while only half the body has been sent.
        cache.cancelDownload(url("slow.mp3"));
        host.pump();
        // The rest of the body is released only after the cancel; once the worker has ended, the
        // final pump runs whatever it queued.
        resume.countDown();
        worker.join();
        host.pump();
        final String path = cache.getFilePath(url("slow.mp3"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url("slow.mp3")).status);
        // Neither the finished file nor its .part file may remain, and cancelling must not be
        // reported as an error.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertNull(received("ERROR"));
    }

    @Test
    public void deleteRemovesCachedFile() throws IOException {
        final String path = cached("track.mp3");
        host.app.startService(command("DELETE", url("track.mp3")));
        host.pump();
        assertEquals(path, received("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(url("track.mp3")));
    }

    @Test
    public void deleteThatEndsAfterTheServiceIsGoneStillReportsIt() throws IOException {
        final String path = cached("track.mp3");
        // The DELETE is handed over, then the service is destroyed before pump; DELETED is still
        // expected.
        host.deliver(command("DELETE", url("track.mp3")));
        cache.onDestroy();
        host.pump();
        assertEquals(path, received("DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void fileThatCannotBeDeletedGivesError() throws IOException {
        final String path = cached("track.mp3");
        // A directory with something in it cannot be deleted, even by root.
        new File(path).delete();
        new File(path, "busy").mkdirs();
        host.app.startService(command("DELETE", url("track.mp3")));
        host.pump();
        // The error text is the unable_to_delete_file string filled with the path, and the track
        // stays in the cache.
        assertEquals(host.app.getString(R.string.unable_to_delete_file, path), received("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(cache.isInCache(url("track.mp3")));
    }

    @Test
    public void cacheFileIsLoadedAndSaved() throws IOException {
        cache.setCurrentFile(SHARED);
        host.pump();
        // FILE_NOT_FOUND comes out as a plain ERROR
        assertEquals("", received("ERROR").getStringExtra(P + "extra.FILE"));
        // Writes a map to the SHARED file so LOAD_CACHE has something to read.
        final AudioCacheMap stored = new AudioCacheMap(null);
        stored.setCached(url("a.mp3"), true);
        stored.writeTo(host.app.getFileStreamPath(SHARED));
        host.app.startService(command("LOAD_CACHE", null));
        host.pump();
        assertEquals(SHARED, received("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(cache.isInCache(url("a.mp3")));
        // setFlag changes the map, so SAVE_CACHE with ONLY_IF_CHANGED must still write it.
        cache.setFlag(url("b.mp3"), true);
        host.app.startService(command("SAVE_CACHE", null).putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.pump();
        assertEquals(SHARED, received("SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(AudioCacheMap.readFrom(host.app.getFileStreamPath(SHARED)).isInCache(url("b.mp3")));
    }

    @Test
    public void screenCacheFileIsMergedIntoShared() throws IOException {
        final AudioCacheMap screen = new AudioCacheMap(null);
        screen.setCached(url("a.mp3"), true);
        screen.writeTo(host.app.getFileStreamPath(SCREEN));
        cache.setCurrentFile(SHARED);
        cache.requestMerge(SCREEN);
        host.pump();
        // Merging loads the screen file (LOADED names it), adds its entries to SHARED and deletes
        // the screen file.
        assertEquals(SCREEN, received("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(AudioCacheService.getCacheMap(SHARED).isInCache(url("a.mp3")));
        assertFalse(host.app.getFileStreamPath(SCREEN).exists());
        // A second merge request, with the screen file gone, starts no service.
        cache.requestMerge(SCREEN);
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        // The download is requested while SCREEN is current, and the current file switches to
        // SHARED before the work runs; the result is expected in the SCREEN file, not in the map
        // that is now current.
        cache.setCurrentFile(SCREEN);
        cache.download(url("track.mp3"));
        cache.setCurrentFile(SHARED);
        host.pump();
        final AudioCacheMap screen = AudioCacheMap.readFrom(host.app.getFileStreamPath(SCREEN));
        assertEquals(CacheItem.CacheState.DOWNLOADED, screen.getStatus(url("track.mp3")));
        assertEquals(screen.getFilePath(url("track.mp3")), received("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(screen.isInCache(url("track.mp3")));
        assertFalse(cache.isLoaded(url("track.mp3")));
    }

    @Test
    public void serverErrorAndHtmlPageAreErrors() {
        cache.download(url("error.mp3"));
        cache.download(url("page.mp3"));
        host.pump();
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url("error.mp3")).status);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url("page.mp3")).status);
        // The errors arrive in request order.
        assertEquals(Arrays.asList(url("error.mp3"), url("page.mp3")), extras("ERROR", "FILE"));
        // A 500 reports its status line, and a text/html response is refused by its content type;
        // the refused page's file is not kept.
        assertEquals(Arrays.asList("HTTP 500 Internal Server Error", "Unacceptable content-type."), extras("ERROR", "ERROR_MESSAGE"));
        assertFalse(new File(cache.getFilePath(url("page.mp3"))).exists());
    }

    @Test
    public void unreachableHostGivesError() {
        // Stopping the server first makes the connection fail.
        server.stop(0);
        cache.download(url("track.mp3"));
        host.pump();
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url("track.mp3")).status);
        assertEquals(url("track.mp3"), received("ERROR").getStringExtra(P + "extra.FILE"));
    }

    @Test
    public void downloadOrDeleteWithoutTrackDoesNothing() {
        // Without FROM_URI, neither command sends a broadcast, starts a downloader or goes to the
        // foreground.
        host.app.startService(command("DOWNLOAD", null));
        host.app.startService(command("DELETE", null));
        host.pump();
        assertTrue(broadcasts.isEmpty());
        assertFalse(host.services.containsKey(FileDownloader.class));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }
}
