/*
 * The launcher Activity's player screen: it registers for the playlist manager's broadcasts, then
 * starts a load of PLAYLIST_FILE, and when the manager answers that nothing was loaded it builds
 * the base playlist from resources and asks the manager to expand and save it. A loaded or
 * expanded playlist fills the grid. A tap resolves the track through TrackDataFetcher and plays
 * it. A long press shows a progress dialog while the fetcher reads the track's info and a timer
 * runs. Whichever of the answer or the timer comes first fills the info fields and shows the info
 * dialog, and the infoCallback check drops the later one.
 */
package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's launcher: shows the app's playlist as a grid of titles, plays a track on a tap and
 * shows what its file says of it on a long press (dialog 3 while reading, then dialog 2).
 */
public class Audioplayer_1604556071_7e9d30af2f extends Activity {

    /** The file the playlist manager saves the expanded playlist to and loads it from. */
    private static final String PLAYLIST_FILE = "playlist.json";
    /**
     * Keys under which expandBasePlaylist passes the resource ids of the base playlist's string
     * arrays.
     */
    private static final String EXTRA_PREFIX = "com.dalnolia.mp3sholawatmerdumenyentuhhatioffline.PlaylistManager.extra.";
    /**
     * The actions the manager answers with; the receiver filters on the LOADED, NOT_LOADED and
     * EXPANDED ones.
     */
    private static final String BROADCAST_PREFIX = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.";
    /** How long dialog 3 waits for a track's info before dialog 2 shows without it. */
    private static final long TRACK_INFO_TIMEOUT = 5000;

    /**
     * Set by TrackDataListener.onError, and only for the unsupported and unreadable codes; play
     * clears it before each fetch, so an earlier error is not shown again.
     */
    String trackDataError;
    /**
     * The info fields are package-private so the static listener classes can fill them before
     * buildInfoText reads them.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoSource;
    /**
     * Gates onCreateDialog for dialog 2; it is false from each new request until an answer or the
     * fallback has filled the fields.
     */
    boolean trackInfoReady;

    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TrackDataFetcher fetcher;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    /**
     * The timer of the latest request; cancelInfoFallback removes exactly this runnable from the
     * handler.
     */
    private Runnable infoFallback;
    /** The pending track-info request; an answer to any other is dropped. */
    private TrackInfoCallback infoCallback;
    private String infoText;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED starts the base expansion, while LOADED and EXPANDED both show whatever
            // getLoadedPlaylist returns at that moment.
            if ((BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(intent.getAction())) expandBasePlaylist();
            else showPlaylist(AudioplayerPlaylistManager.getLoadedPlaylist());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        fetcher = new TrackDataFetcher(this);
        RecyclerView grid = findViewById(R.id.tracks);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter = new TrackAdapter());

        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
        filter.addAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
        filter.addAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started, so the load's answer finds it.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Stops the timer and forgets the request, so neither the fallback nor a late answer
        // touches the dialogs of a destroyed Activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        cancelInfoFallback();
        forgetInfoRequest();
        super.onDestroy();
    }

    /** No saved playlist yet: expands the app's base playlist and has it saved for the next start. */
    private void expandBasePlaylist() {
        // Only the header comes from string resources; the playlist is registered before the
        // EXPAND intent, which carries just the array resource ids.
        Playlist playlist = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title));
        playlist.description = getString(R.string.playlist_description);
        playlist.category = getString(R.string.playlist_category);
        playlist.author = getString(R.string.playlist_author);
        playlist.artwork = getString(R.string.playlist_artwork);
        AudioplayerPlaylistManager.setLoadedPlaylist(playlist);

        Intent intent = new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND", null, this, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // With the expansion saved to PLAYLIST_FILE, the next start's load can answer LOADED
        // instead of NOT_LOADED.
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER, true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        // A null playlist leaves the grid empty.
        tracks.clear();
        if (playlist != null) tracks.addAll(playlist.tracks);
        adapter.notifyDataSetChanged();
    }

    /** The answer reaches TrackDataListener; an error it keeps is shown right after. */
    void play(AudioItem item) {
        trackDataError = null;
        // The listener plays the resolved track or records an error; the completion runnable shows
        // that error as a toast only when one was recorded.
        fetcher.fetch(item.source, new TrackDataListener(this, item), () -> {
            if (trackDataError != null) Toast.makeText(this, trackDataError, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * TrackInfoListener takes the answer, TrackInfoFallback stands in when none comes in time,
     * TrackInfoFailure tells of a failure.
     */
    void showTrackInfo(AudioItem item) {
        // The callback is kept in a final local so the lambdas below can compare it with
        // infoCallback, which a newer request replaces.
        final TrackInfoCallback callback = infoCallback = new TrackInfoListener(this, item);
        final Runnable failure = new TrackInfoFailure(this);
        trackInfoReady = false;
        // Removing dialog 2 and clearing trackInfoReady keeps a stale info dialog from being
        // recreated while this request is pending.
        removeDialog(2);
        showDialog(3);
        // After 5000 ms with no answer, TrackInfoFallback shows dialog 2 with only the title and
        // source.
        handler.postDelayed(infoFallback = new TrackInfoFallback(this, item), TRACK_INFO_TIMEOUT);
        fetcher.readInfo(item.source, info -> {
            // Once the fallback has run it has nulled infoCallback, so an answer arriving later is
            // dropped here.
            if (infoCallback == callback) callback.onTrackInfo(info);
        }, () -> {
            // A failure of an older request is ignored; for the pending one the timer is stopped
            // so the fallback cannot show dialog 2 after the toast.
            if (infoCallback != callback) return;
            cancelInfoFallback();
            failure.run();
        });
    }

    /**
     * Neither dialog is brought back without its request (after the Activity is recreated). Dialog
     * 2 is removed at each request, so it is made afresh from the current text.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The progress dialog is made only while a request is pending, and it cannot be cancelled,
        // so it stays until an answer, the fallback or a failure removes it.
        if (id == 3 && infoCallback != null) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setCancelable(false);
            return dialog;
        }
        // Any other id, or dialog 2 before its text is built, gets null.
        if (id == 2 && trackInfoReady) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return null;
    }

    /** Hands the resolved track to the player. */
    private void playTrackData(AudioItem audioItem, TrackData trackData) {
        try {
            // AudioService.play releases the previous track's player before preparing this one.
            AudioService.play(trackData);
        } catch (IOException e) {
            // An IOException from setting up or preparing the player becomes a toast naming the
            // item's source.
            Toast.makeText(this, getString(R.string.unreadable_source, audioItem.source), Toast.LENGTH_LONG).show();
        }
    }

    /** Builds dialog 2's text from the info fields. */
    private void buildInfoText() {
        // text maps nulls to "", so the format always gets six strings: title, artist, album,
        // genre, comment and source.
        infoText = getString(R.string.track_info_text, text(infoTitle), text(infoArtist),
                text(infoAlbum), text(infoGenre), text(infoComment), text(infoSource));
    }

    /** Stops the pending fallback timer. */
    private void cancelInfoFallback() {
        handler.removeCallbacks(infoFallback);
    }

    /** Forgets the pending track-info request, so a late answer is dropped. */
    private void forgetInfoRequest() {
        infoCallback = null;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * Holds the Activity and the tapped item for the answer of one fetch.
     */
    static final class TrackDataListener implements TrackDataFetcher.PlaybackListener {

        final Audioplayer_1604556071_7e9d30af2f activity;

        final AudioItem audioItem;

        TrackDataListener(Audioplayer_1604556071_7e9d30af2f activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackDataLoaded(TrackData trackData) {
            activity.playTrackData(audioItem, trackData);
        }

        @Override
        public final void onError(String message, int code) {
            // Any other error code is not recorded, so the completion runnable shows no toast for
            // it.
            if (code == TrackDataFetcher.ERROR_UNSUPPORTED || code == TrackDataFetcher.ERROR_UNREADABLE) {
                activity.trackDataError = message;
            }
        }
    }

    static final class TrackInfoListener
        implements TrackInfoCallback
    {

        final Audioplayer_1604556071_7e9d30af2f activity;

        final AudioItem audioItem;

        TrackInfoListener(Audioplayer_1604556071_7e9d30af2f activity, AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Stopping the timer first keeps the fallback from later overwriting the fields filled
            // here.
            activity.removeDialog(3);
            activity.cancelInfoFallback();
            // The title always comes from the playlist item; only artist, album and genre come
            // from the read info, and a null info leaves them blank.
            activity.infoTitle = audioItem.title;
            if (trackinfo != null)
            {
                activity.infoArtist = trackinfo.artist;
                activity.infoAlbum = trackinfo.album;
                activity.infoGenre = trackinfo.genre;
            } else
            {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }
            activity.infoComment = "";
            activity.infoSource = audioItem.source;
            activity.buildInfoText();
            // trackInfoReady is set before showDialog(2). Unlike TrackInfoFallback, forgetInfoRequest
            // runs after the fields are filled.
            activity.trackInfoReady = true;
            activity.forgetInfoRequest();
            activity.showDialog(2);
        }
    }

    static final class TrackInfoFallback
        implements Runnable
    {

        final Audioplayer_1604556071_7e9d30af2f activity;

        final AudioItem audioItem;

        TrackInfoFallback(Audioplayer_1604556071_7e9d30af2f activity, AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        public final void run()
        {
            // Forgetting the request before filling the fields means an answer arriving afterwards
            // is dropped by showTrackInfo's check.
            activity.removeDialog(3);
            activity.cancelInfoFallback();
            activity.forgetInfoRequest();
            activity.infoTitle = audioItem.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoSource = audioItem.source;
            activity.buildInfoText();
            activity.trackInfoReady = true;
            activity.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {

        final Audioplayer_1604556071_7e9d30af2f activity;

        TrackInfoFailure(Audioplayer_1604556071_7e9d30af2f activity) {
            this.activity = activity;
        }

        public final void run() {
            // Only the progress dialog is removed; dialog 2 is not shown for a failed read.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The holder is a plain subclass around simple_list_item_1, whose root view is the
            // TextView set in onBindViewHolder.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The listeners are set again at each bind because recycled views are reused for other
            // positions.
            holder.itemView.setOnClickListener(view -> play(item));
            holder.itemView.setOnLongClickListener(view -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
