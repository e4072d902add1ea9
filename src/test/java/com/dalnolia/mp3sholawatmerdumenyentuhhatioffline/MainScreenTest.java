/*
 * Drives the main activity end to end under Robolectric. Launching records service starts, and
 * ServiceRunner replays them so the playlist loads or expands and fills the R.id.tracks grid. Taps
 * and long presses hand work to TrackDataFetcher.WORKER. Its answers reach the screen only once
 * the main looper is drained, so each action is followed by finishWork, or by idleFor for timed
 * fallbacks. Static state carries over between launches: the loaded playlist, the saved status and
 * AudioService.player.
 */
package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * JUnit makes a fresh test object per test, so each test gets its own set of service
     * instances.
     */
    private final ServiceRunner services = new ServiceRunner();

    /**
     * setup() only records the activity's startService calls, and runAll delivers them. Until it
     * does, the grid stays empty.
     */
    private Audioplayer_1604556071_7e9d30af2f start() throws Exception {
        Audioplayer_1604556071_7e9d30af2f activity = Robolectric.buildActivity(Audioplayer_1604556071_7e9d30af2f.class).setup().get();
        services.runAll();
        return activity;
    }

    private static RecyclerView grid(Audioplayer_1604556071_7e9d30af2f activity) {
        return (RecyclerView) activity.findViewById(R.id.tracks);
    }

    private static List<String> shown(Audioplayer_1604556071_7e9d30af2f activity) {
        List<String> titles = new ArrayList<>();
        RecyclerView grid = grid(activity);
        // Each grid child is read as a TextView. Only children the RecyclerView has laid out are
        // counted.
        for (int i = 0; i < grid.getChildCount(); i++) titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        return titles;
    }

    private static View track(Audioplayer_1604556071_7e9d30af2f activity) {
        // Child 0 is the first entry of playlist_titles once the playlist shows.
        return grid(activity).getChildAt(0);
    }

    /** The cache file the first track's asset is copied to. */
    private static DataSource firstFile(Audioplayer_1604556071_7e9d30af2f activity) {
        return file(activity, 0);
    }

    private static DataSource file(Audioplayer_1604556071_7e9d30af2f activity, int index) {
        // The track's asset is looked up in the cache under the last path segment of its
        // playlist_files URI. The shadow player and retriever match on this exact path, so
        // metadata and media info must be registered against it.
        String name = Uri.parse(activity.getResources().getStringArray(R.array.playlist_files)[index]).getLastPathSegment();
        return DataSource.toDataSource(new File(activity.getCacheDir(), name).getPath());
    }

    /** Waits (bounded) for the fetcher's worker, then delivers its answers. */
    private static void finishWork() throws Exception {
        // An empty task is queued behind the work a click started, and the test waits for it. The
        // 10-second bound makes a stuck worker fail the test with a TimeoutException instead of
        // hanging it.
        TrackDataFetcher.WORKER.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogText(Audioplayer_1604556071_7e9d30af2f activity) {
        // Dialog 2 is the one the tests read the track text from and close with its OK button.
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void idleFor(long seconds) {
        // This advances the main looper's clock, so delayed posts such as the info fallback timer
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void showsExpandedPlaylistAndLoadsItsSavedFileNextTime() throws Exception {
        // The first launch has no saved file, so the playlist is expanded from resources and then
        // saved (status SAVED).
        Audioplayer_1604556071_7e9d30af2f first = start();
        List<String> titles = Arrays.asList(first.getResources().getStringArray(R.array.playlist_titles));
        assertEquals(titles, shown(first));
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(first));

        // Clearing the static playlist makes the second launch read the file the first one saved,
        // which gives status FRESH.
        AudioplayerPlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1604556071_7e9d30af2f second = start();
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(second));
        assertEquals(titles, shown(second));
    }

    @Test
    public void tapPlaysTheTrack() throws Exception {
        Audioplayer_1604556071_7e9d30af2f activity = start();
        // Media info with a duration of 500 and no preparation delay lets the shadow player
        // prepare and start at once.
        ShadowMediaPlayer.addMediaInfo(firstFile(activity), new ShadowMediaPlayer.MediaInfo(500, 0));
        track(activity).performClick();
        finishWork();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(AudioService.player).getState());
        assertNull(activity.trackDataError);
    }

    /**
     * Two sources are tried: an asset that does not exist and a content URI. Each error must end
     * with its source and also appear as the latest toast.
     */
    @Test
    public void missingOrUnsupportedSourceErrorIsKeptAndShown() throws Exception {
        Audioplayer_1604556071_7e9d30af2f activity = start();
        for (String source : new String[] {"file:///android_asset/missing.wav", "content://tracks/a.mp3"}) {
            activity.play(new AudioItem(source, "Missing", null, null));
            finishWork();
            // The error text is passed as the failure message, so a mismatch shows what was
            // produced.
            assertTrue(activity.trackDataError, activity.trackDataError.endsWith(source));
            assertEquals(activity.trackDataError, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void infoDialogShowsWhatTheFileHolds() throws Exception {
        Audioplayer_1604556071_7e9d30af2f activity = start();
        DataSource file = firstFile(activity);
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ARTIST, "Artist X");
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_GENRE, "Genre Y");
        track(activity).performLongClick();
        // Dialog 3 is the progress dialog shown while the fetch runs.
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);

        finishWork();
        // (Robolectric's removeDialog drops the dialog without dismissing it)
        assertNull(shadowOf(activity).getDialogById(3));
        String text = dialogText(activity);
        // The title comes from the playlist, not the file. Album was never registered, so its line
        // is empty.
        assertTrue(text, text.startsWith("Title: Tone A\nArtist: Artist X\nAlbum: \nGenre: Genre Y\n"));
        // the fallback was stopped
        idleFor(10);
        // Ten seconds on, the fetched artist is still there, which shows the fallback did not
        // overwrite it.
        assertEquals("Artist X", activity.infoArtist);

        // a second track's info, after OK, shows that track's text
        ((AlertDialog) shadowOf(activity).getDialogById(2)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaMetadataRetriever.addMetadata(file(activity, 2), METADATA_KEY_GENRE, "Genre W");
        grid(activity).getChildAt(2).performLongClick();
        finishWork();
        text = dialogText(activity);
        assertTrue(text, text.startsWith("Title: Tone E\nArtist: \nAlbum: \nGenre: Genre W\n"));
        // The Source line shows the asset URI, not the cache path.
        assertTrue(text, text.endsWith("Source: file:///android_asset/tone_e.wav"));
    }

    @Test
    public void fallbackShowsTheTrackWithoutInfoAndDropsTheLateAnswer() throws Exception {
        Audioplayer_1604556071_7e9d30af2f activity = start();
        ShadowMediaMetadataRetriever.addMetadata(firstFile(activity), METADATA_KEY_ALBUM, "Album Z");
        CountDownLatch gate = new CountDownLatch(1);
        // The gate occupies the worker, so the long press's fetch cannot run until countDown.
        TrackDataFetcher.WORKER.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored so an interrupted worker thread still sees it.
                Thread.currentThread().interrupt();
            }
        });
        track(activity).performLongClick();
        idleFor(10);
        // When the fetch does not answer in time, the fallback shows the playlist title with empty
        // fields.
        assertTrue(dialogText(activity).startsWith("Title: Tone A\nArtist: \nAlbum: \n"));

        gate.countDown();
        finishWork();
        // The album answer arrives after the fallback and is dropped: infoAlbum stays empty, not
        // "Album Z".
        assertEquals("", activity.infoAlbum);
    }

    @Test
    public void readFailureTellsTheUserAndStopsTheFallback() throws Exception {
        Audioplayer_1604556071_7e9d30af2f activity = start();
        // Any read of this file now throws, which sends the fetch down its failure path.
        ShadowMediaMetadataRetriever.addException(firstFile(activity), new IllegalArgumentException("not audio"));
        track(activity).performLongClick();
        finishWork();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));

        idleFor(10);
        // The fallback never marked the info ready after the failure.
        assertFalse(activity.trackInfoReady);
    }
}
