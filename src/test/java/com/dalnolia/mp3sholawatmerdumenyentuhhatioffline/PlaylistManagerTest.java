/*
 * Runs one set of jobs and rules against both playlist IntentServices. Jobs are intents named
 * prefix + "action." + NAME, and each is passed straight to onHandleIntent on the test thread. The
 * replies are local broadcasts named prefix + "broadcast." + NAME, which arrive only after the
 * main looper is drained. The receiver stores them in arrival order, and last() picks the newest
 * of a given name. The current playlist is static, so it is cleared before and after each test to
 * keep tests independent.
 */
package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The same jobs and rules, run against each of the two playlist services. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<?> FIRST = AudioplayerPlaylistManager.class;
    private static final Class<?> SECOND = Audioplayer_1604556065_9cbf73e65c_PlaylistManager.class;

    /**
     * The "{0}" name puts the service class into each test's name, so failures show which service
     * broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> services() {
        return Arrays.asList(new Object[] {FIRST}, new Object[] {SECOND});
    }

    private final Class<? extends IntentService> cls;
    /**
     * This prefix comes before both action and broadcast names.
     */
    private final String prefix;
    /**
     * This is the prefix for extra keys; "FILENAME", "STATUS" and "PLAYLIST_ID" are appended to
     * it.
     */
    private final String extra;
    /**
     * Every broadcast received, oldest first. The order check in the expand test relies on its
     * indexes.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) { got.add(intent); }
    };
    private Context app;
    private IntentService service;

    public PlaylistManagerTest(Class<? extends IntentService> cls) {
        this.cls = cls;
        // The second service keeps its strings private.
        prefix = cls == FIRST ? AudioplayerPlaylistManager.getActionPrefix() : Audioplayer_1604556065_9cbf73e65c_PlaylistManager.getPrefix();
        // For the first service, removing "FILENAME" from its filename key leaves the shared key
        // prefix.
        extra = cls == FIRST ? AudioplayerPlaylistManager.EXTRA_FILENAME.replace("FILENAME", "")
                : "com.sampledev.mp3sholawatmerdumenyentuhhatioffline.PlaylistManager.extra.";
    }

    @Before
    public void setUp() {
        // The current playlist is cleared before the service exists, so nothing from an earlier
        // test is seen.
        setCurrent(null);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // All five reply names are registered, so failures are captured as well as successes.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + b);
        // A filter without categories rejects intents that carry any category. Adding DEFAULT lets
        // replies tagged with it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager.sendBroadcast posts delivery to the main looper, which is why
        // run() idles after each job.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only onCreate runs here. Jobs bypass the IntentService worker by calling onHandleIntent
        // directly.
        service = Robolectric.buildService(cls, null).create().get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        setCurrent(null);
    }

    @Test
    public void loadReturnsTheSavedPlaylistWhole() {
        Playlist saved = sample();
        setCurrent(saved);
        // Saving needs a current playlist and a FILENAME extra. The saved reply echoes that name
        // back.
        run(job("SAVE", "list.json"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("list.json", last("PLAYLIST_SAVED").getStringExtra(extra + "FILENAME"));

        setCurrent(null);
        // The services' own createLoadIntent is used here, so the check covers the intent they
        // build and not just job().
        run(cls == FIRST ? AudioplayerPlaylistManager.createLoadIntent(app, "list.json")
                : Audioplayer_1604556065_9cbf73e65c_PlaylistManager.createLoadIntent(app, "list.json"));
        assertEquals("pl-1", last("PLAYLIST_LOADED").getStringExtra(extra + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        // dump compares every field, including the null description and the order of the tracks,
        // so the save and load round trip must be exact.
        assertEquals(dump(saved), dump(current()));
    }

    @Test
    public void loadTellsWhyNot() throws Exception {
        // A file that does not exist gives NOT_FOUND.
        run(job("LOAD", "missing.json"));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(extra + "STATUS"));

        // Without a max-age extra a load accepts a file of up to one day.
        Playlist.PlaylistFile old = new Playlist.PlaylistFile(sample());
        // Moving the timestamp back two days puts the file past the one-day default, which gives
        // STALE.
        old.timestamp -= 2 * DateUtils.DAY_IN_MILLIS;
        old.writeTo(app, "old.json");
        run(job("LOAD", "old.json"));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(extra + "STATUS"));

        OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE);
        // This JSON is cut off after the first key, so parsing fails and gives ERROR_LOADING.
        out.write("{\"id\": ".getBytes("UTF-8"));
        out.close();
        run(job("LOAD", "bad.json"));
        assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(extra + "STATUS"));

        // An empty name takes a different path: an ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED.
        run(job("LOAD", ""));
        assertEquals("ERROR_LOADING", last("ERROR").getStringExtra(extra + "STATUS"));
        // No failed load leaves a playlist behind or sends PLAYLIST_LOADED.
        assertNull(current());
        assertNull(last("PLAYLIST_LOADED"));
    }

    @Test
    public void expandBuildsOneTrackPerFileThenSaves() throws Exception {
        Playlist base = sample();
        // With no tracks, the expanded list holds only the tracks built from resources.
        base.tracks.clear();
        setCurrent(base);
        // SAVE_AFTER_EXPANDING with a FILENAME chains a save onto the expand in the same job.
        Intent expand = expandJob().putExtra(extra + "FILENAME", "expanded.json").putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        run(expand);

        Playlist expanded = current();
        // The expanded playlist is the very object AudioService plays from, not a copy.
        assertSame(expanded, AudioService.playlist);
        assertEquals("pl-1", last("PLAYLIST_EXPANDED").getStringExtra(extra + "PLAYLIST_ID"));
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.playlist_files);
        String[] titles = res.getStringArray(R.array.playlist_titles);
        String[] descriptions = res.getStringArray(R.array.playlist_descriptions);
        String[] types = res.getStringArray(R.array.playlist_track_types);
        StringBuilder expected = new StringBuilder(dump(base));
        // Tracks are built by index from four parallel arrays. For example, index 0 adds '|'
        // followed by files[0], titles[0], descriptions[0] and types[0]. The loop runs over
        // files.length, so the arrays must be the same length.
        for (int i = 0; i < files.length; i++) expected.append('|').append(files[i] + titles[i] + descriptions[i] + types[i]);
        assertEquals(expected.toString(), dump(expanded));

        // The save follows the expand and writes the expanded playlist.
        assertTrue(got.indexOf(last("PLAYLIST_EXPANDED")) < got.indexOf(last("PLAYLIST_SAVED")));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.readFrom(app, "expanded.json");
        // Reading the file back and rebuilding the playlist shows the expanded tracks, not the
        // base, were written.
        assertEquals(dump(expanded), dump(file.toPlaylist(app)));
    }

    @Test
    public void expandAndSaveNeedAPlaylist() {
        // With no current playlist, expand fails with ERROR_EXPANDING and save with ERROR_SAVING.
        run(expandJob());
        assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(extra + "STATUS"));
        run(job("SAVE", "none.json"));
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(extra + "STATUS"));

        setCurrent(sample());
        // A null name leaves FILENAME out. Save then fails without a reply and writes no file at
        // all.
        run(job("SAVE", null));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertNull(last("PLAYLIST_SAVED"));
        assertEquals(0, app.fileList().length);
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        new Playlist.PlaylistFile(sample()).writeTo(app, "list.json");
        // Cancel goes through onStartCommand, not onHandleIntent, and the jobs handled after it
        // see it.
        service.onStartCommand(job("CANCEL", null), 0, 1);
        run(job("LOAD", "list.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        // A cancelled load reports through ERROR and does not set a playlist.
        assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(extra + "STATUS"));
        assertNull(last("PLAYLIST_LOADED"));
        assertNull(current());

        Playlist base = sample();
        setCurrent(base);
        got.clear();
        run(expandJob());
        // No new cancel is sent, yet the expand is still cancelled: the cancel outlives the load
        // it stopped. got was cleared, so index 0 is the expand's first reply.
        assertEquals("CANCELLED_EXPANDING", got.get(0).getStringExtra(extra + "STATUS"));
        assertNull(last("PLAYLIST_EXPANDED"));
        // The cancelled expand leaves the same base object current.
        assertSame(base, current());
    }

    private Intent job(String action, String filename) {
        Intent intent = new Intent(prefix + "action." + action);
        // A null filename means no FILENAME extra, not an extra holding null.
        if (filename != null) intent.putExtra(extra + "FILENAME", filename);
        return intent;
    }

    /**
     * Expand takes four resource ids. No filename or save flag is set, so nothing is saved
     * afterwards.
     */
    private Intent expandJob() {
        return job("EXPAND", null).putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /**
     * The job runs on the test thread, and the idle afterwards delivers the broadcasts it queued.
     */
    private void run(Intent intent) {
        if (service instanceof AudioplayerPlaylistManager) ((AudioplayerPlaylistManager) service).onHandleIntent(intent);
        else ((Audioplayer_1604556065_9cbf73e65c_PlaylistManager) service).onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String broadcast) {
        // The list is searched from the end, so the newest match wins. Null means no such reply
        // arrived.
        for (int i = got.size() - 1; i >= 0; i--)
            if ((prefix + "broadcast." + broadcast).equals(got.get(i).getAction())) return got.get(i);
        return null;
    }

    private PlaylistStatus status() {
        // The status is read through the service's context.
        return cls == FIRST ? AudioplayerPlaylistManager.readStatus(service) : Audioplayer_1604556065_9cbf73e65c_PlaylistManager.getStatus(service);
    }

    private Playlist current() {
        return cls == FIRST ? AudioplayerPlaylistManager.getLoadedPlaylist() : Audioplayer_1604556065_9cbf73e65c_PlaylistManager.getCurrentPlaylist();
    }

    private void setCurrent(Playlist playlist) {
        if (cls == FIRST) AudioplayerPlaylistManager.setLoadedPlaylist(playlist);
        else Audioplayer_1604556065_9cbf73e65c_PlaylistManager.setCurrentPlaylist(playlist);
    }

    private static Playlist sample() {
        Playlist playlist = new Playlist("pl-1", "Evening");
        playlist.description = "Quiet tracks";
        playlist.category = "Sholawat";
        playlist.author = "Choir";
        playlist.artwork = "cover.png";
        playlist.createdTime = 1600000000000L;
        // Tracks are stored b before a, so any reordering would change the dump. Track a's null
        // description tests that a null survives the round trip.
        playlist.tracks.add(new AudioItem("b.mp3", "B", "Second", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("a.mp3", "A", null, "audio/mpeg"));
        return playlist;
    }

    private static String dump(Playlist p) {
        // Fields are joined with no separator and tracks with '|'. A null is written as "null", so
        // null and an empty string compare as different.
        StringBuilder s = new StringBuilder(p.id + p.title + p.description + p.category + p.author + p.artwork + p.createdTime);
        for (AudioItem t : p.tracks) s.append('|').append(t.source + t.title + t.description + t.type);
        return s.toString();
    }
}
