/*
 * Runs AudioCacheService under Robolectric against a local HttpServer that serves 40000 zero bytes
 * as audio/mpeg, text/html under /html and a 404 under /missing. Under /slow it writes 100 bytes,
 * then waits for the release latch. A LocalBroadcastManager receiver records FileDownloader
 * PROGRESS broadcasts and the listed AudioCache broadcasts in got, and the tests assert on their
 * extras. Each test drives the service through the CacheOperations from its binder and through
 * start(), then runs the resulting work with the runner.
 */
package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

import static com.dalnolia.mp3sholawatmerdumenyentuhhatioffline.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Same prefix as FileDownloader's PREFIX, so the action and extra names built here equal the
     * service's constants.
     */
    private static final String P = "com.example.mp3sholawatmerdumenyentuhhatioffline.";
    private static final String[] KINDS = {"STATUS_CHANGE", "LOADED", "SAVED", "DOWNLOADED",
            "ALREADY_IN_CACHE", "DELETED", "ERROR"};

    /**
     * Every matching broadcast, in arrival order; sent() filters it by kind.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) { got.add(intent); }
    };
    /**
     * Every controller made, so tearDown destroys them all; start() always targets the last one.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final ServiceRunner runner = new ServiceRunner();
    /**
     * The /slow handler counts down requested once its first 100 bytes are flushed, so a test
     * knows the transfer is under way, and it waits on release before writing the rest.
     */
    private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Volatile because the server's executor thread writes it and the test thread reads it; holds
     * the Accept header of the latest request.
     */
    private volatile String accept;
    private Application app;
    private HttpServer server;
    private String base;
    private CacheOperations ops;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool so a /slow handler blocked on release does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            byte[] body = new byte[40000];
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The 404 still declares a 40000-byte body; FileDownloader rejects it on the status
            // code before reading any of it.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    out.write(body, 0, 100);
                    out.flush();
                    requested.countDown();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body, 100, body.length - 100);
                } else {
                    out.write(body);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // broadcast() in FileDownloader adds CATEGORY_DEFAULT, and an intent only matches a filter
        // that lists all of its categories, so the filter needs it too.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String kind : KINDS) filter.addAction(P + "AudioCache.broadcast." + kind);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        ops = newService();
    }

    @After
    public void tearDown() {
        // Frees a /slow handler still waiting, so server.stop is not held up for up to 10 seconds.
        release.countDown();
        server.stop(0);
        for (ServiceController<AudioCacheService> c : services) c.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private CacheOperations newService() {
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        services.add(c);
        // The casts succeed only when onBind returns a ServiceBinder wrapping an object that
        // implements CacheOperations.
        return (CacheOperations) ((ServiceBinder<?>) c.get().onBind(new Intent())).getService();
    }

    private Intent action(String name) {
        return new Intent(P + "AudioCache.action." + name);
    }

    private void start(Intent intent) throws Exception {
        // Calls onStartCommand directly with startId 1, then runs the queued work, so the effects
        // are complete before the test asserts.
        services.get(services.size() - 1).get().onStartCommand(intent, 0, 1);
        runner.runAll();
    }

    /** The extras of the AudioCache broadcasts of a kind, in order. */
    private List<String> sent(String kind, String extra) {
        List<String> values = new ArrayList<>();
        // Matching by action suffix leaves out FileDownloader's PROGRESS broadcasts; an absent
        // extra adds null.
        for (Intent i : got) if (i.getAction().endsWith("AudioCache.broadcast." + kind)) values.add(i.getStringExtra(P + "extra." + extra));
        return values;
    }

    /**
     * Polls up to 500 times at 10 ms, which is about 5 seconds. It idles between checks so
     * main-thread posts, such as a FileDeleteTask result, get delivered; the final assert fails if
     * the condition is still false.
     */
    private static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ServiceRunner.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String download(String uri) throws Exception {
        assertTrue(ops.requestDownload(uri));
        runner.runAll();
        assertEquals(DOWNLOADED, ops.getCacheItem(uri).status);
        return ops.getItemPath(uri);
    }

    @Test
    public void downloadFetchesFileReportsProgressAndAutoplaysThenAnswersAlreadyInCache() throws Exception {
        String uri = base + "/ok/a.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        start(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));

        CacheItem item = ops.getCacheItem(uri);
        assertTrue(item.downloaded);
        assertEquals(40000, new File(item.path).length());
        assertEquals("audio/*", accept);
        assertEquals(List.of(uri), sent("DOWNLOADED", "FROM_URI"));
        // Only status changes for this uri happen, so the list is exactly the lifecycle of one
        // download.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), sent("STATUS_CHANGE", "STATUS"));
        Intent progress = null;
        // Keeps the last PROGRESS. FileDownloader sends one after the read loop, so it carries the
        // full 40000 of 40000 bytes.
        for (Intent i : got) if (i.getAction().endsWith("PROGRESS")) progress = i;
        assertEquals(40000, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(40000, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // The DOWNLOADED broadcast carried the PendingIntent, which the service then fired.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        assertTrue(ops.requestDownload(uri));
        assertEquals(0, runner.runAll());
        ServiceRunner.idle();
        assertEquals(List.of(item.path), sent("ALREADY_IN_CACHE", "TO_PATH"));
        assertTrue(shadowOf(services.get(0).get()).isForegroundStopped());
        assertEquals(1, hits.get());
    }

    @Test
    public void refusedTypeAndHttpErrorGiveError() throws Exception {
        for (String uri : new String[] {base + "/html/page.mp3", base + "/missing/gone.mp3"}) {
            assertTrue(ops.requestDownload(uri));
            runner.runAll();
            assertEquals(ERROR, ops.getCacheItem(uri).status);
            assertFalse(new File(ops.getItemPath(uri)).exists());
        }
        // Messages arrive in loop order: index 0 is the html reply, index 1 is the 404.
        List<String> messages = sent("ERROR", "FILE");
        assertTrue(messages.get(0), messages.get(0).contains("text/html"));
        assertTrue(messages.get(1), messages.get(1).contains("404"));
    }

    @Test
    public void cancelStopsRunningTransfer() throws Exception {
        String uri = base + "/slow/c.mp3";
        ops.requestDownload(uri);
        runner.start(shadowOf(app).getNextStartedService());
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        ops.cancelDownload(uri);
        runner.start(shadowOf(app).getNextStartedService());
        release.countDown();
        ServiceRunner.idle();
        assertEquals(CANCELLED, ops.getCacheItem(uri).status);
        assertTrue(sent("STATUS_CHANGE", "STATUS").contains("CANCELLED"));
        assertFalse(new File(ops.getItemPath(uri)).exists());
    }

    @Test
    public void saveAndLoadKeepItemsAndMissingFileGivesError() throws Exception {
        ops.setItemCount("w", 3);
        ops.setCurrentFile("sl");
        runner.runAll();
        assertEquals(3, ops.getCacheItem("w").count);
        assertEquals(1, sent("ERROR", "FILE").size());
        String uri = base + "/ok/s.mp3";
        String path = download(uri);
        ops.setItemWithStatus("v", 7, CANCELLED);
        start(action("SAVE_CACHE"));
        assertTrue(sent("SAVED", "FILENAME").contains("sl"));
        assertTrue(app.getFileStreamPath("sl").exists());

        // a new service in a new process: nothing registered
        services.get(0).destroy();
        services.clear();
        // Clears the map registered under "sl", so the new service can only get its items from the
        // saved file.
        AudioCacheService.putCacheMap("sl", null);
        ops = newService();
        ops.setCurrentFile("sl");
        runner.runAll();
        start(action("LOAD_CACHE"));
        // Both come from the new service: one from setCurrentFile and one from LOAD_CACHE.
        assertEquals(List.of("sl", "sl"), sent("LOADED", "FILENAME"));
        CacheItem item = ops.getCacheItem(uri);
        assertTrue(item.downloaded);
        assertEquals(DOWNLOADED, item.status);
        assertEquals(path, item.path);
        assertEquals(7, ops.getCacheItem("v").count);
        assertEquals(CANCELLED, ops.getCacheItem("v").status);
    }

    @Test
    public void deleteRemovesFileOrReportsFailure() throws Exception {
        String uri = base + "/ok/d.mp3";
        String path = download(uri);
        start(action("DELETE").putExtra(P + "extra.FROM_URI", uri));
        await(() -> sent("DELETED", "TO_PATH").contains(path));
        assertFalse(new File(path).exists());
        assertFalse(ops.isItemDownloaded(uri));
        assertEquals(READY, ops.getCacheItem(uri).status);

        download(uri);
        // a folder with a file in it can't be deleted
        assertTrue(new File(path).delete() && new File(path).mkdir() && new File(path, "x").createNewFile());
        // True only means the request was taken. The failed delete arrives later as an ERROR whose
        // message is the formatted unable_to_delete_file string, and the item stays downloaded.
        assertTrue(ops.deleteCache(uri));
        String message = app.getString(R.string.unable_to_delete_file, path);
        await(() -> sent("ERROR", "ERROR_MESSAGE").contains(message));
        assertTrue(ops.isItemDownloaded(uri));
    }

    @Test
    public void downloadFinishingAfterSwitchIsRecordedInItsOwnFile() throws Exception {
        ops.setCurrentFile("up-a");
        runner.runAll();
        String uri = base + "/slow/u.mp3";
        ops.requestDownload(uri);
        runner.start(shadowOf(app).getNextStartedService());
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        ops.setCurrentFile("up-b");
        release.countDown();
        runner.runAll();

        // The path is read from the broadcast because the current map no longer has the item.
        String path = sent("DOWNLOADED", "TO_PATH").get(0);
        assertEquals(List.of(uri), sent("DOWNLOADED", "FROM_URI"));
        assertFalse(ops.containsItem(uri));
        AudioCacheMap saved = AudioCacheMap.load(app, "up-a");
        assertTrue(saved.isDownloaded(uri));
        assertEquals(DOWNLOADED, saved.getStatus(uri));
        assertEquals(path, saved.getPath(uri));
        assertTrue(new File(path).exists());
    }

    @Test
    public void requestLoadMergesAndDeletesFileAndRemembersMissingFiles() throws Exception {
        ops.setCurrentFile("rl");
        runner.runAll();
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setCountWithStatus("x", 5, CANCELLED);
        other.save(app, "rl-other");
        ops.setItemCount("y", 2);

        ops.requestLoad("rl-other");
        ops.requestLoad("rl-none");
        assertEquals(2, runner.runAll());
        assertEquals(List.of("rl-other"), sent("LOADED", "FILENAME"));
        assertEquals(5, ops.getCacheItem("x").count);
        assertEquals(2, ops.getCacheItem("y").count);
        await(() -> !app.getFileStreamPath("rl-other").exists());
        assertEquals(1, sent("ERROR", "FILE").size()); // only the missing current file

        ops.requestLoad("rl-other");
        ops.requestLoad("rl-none");
        assertEquals(0, runner.runAll());
    }

    @Test
    public void fullMapDropsLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        ops.setItemCount("first", 1);
        String uri = base + "/ok/e.mp3";
        String path = download(uri);
        ops.getCacheItem("first");
        for (int i = 0; i < AudioCacheService.defaultCacheSize() - 1; i++) ops.setItemCount("n" + i, 1);

        await(() -> sent("DELETED", "FROM_URI").contains(uri));
        assertFalse(new File(path).exists());
        assertFalse(ops.containsItem(uri));
        assertTrue(ops.containsItem("first"));
    }
}
