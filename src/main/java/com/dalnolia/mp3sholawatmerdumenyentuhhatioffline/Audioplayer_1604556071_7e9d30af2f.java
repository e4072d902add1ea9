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
    private static final String EXTRA_PREFIX = "com.dalnolia.mp3sholawatmerdumenyentuhhatioffline.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.";
    /** How long dialog 3 waits for a track's info before dialog 2 shows without it. */
    private static final long TRACK_INFO_TIMEOUT = 5000;

    String trackDataError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoSource;
    boolean trackInfoReady;

    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TrackDataFetcher fetcher;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private Runnable infoFallback;
    /** The pending track-info request; an answer to any other is dropped. */
    private TrackInfoCallback infoCallback;
    private String infoText;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(intent.getAction())) expandBasePlaylist();
            else showPlaylist(AudioplayerPlaylistManager.getLoadedPlaylist());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        fetcher = new TrackDataFetcher(this);
        RecyclerView grid = (RecyclerView) findViewById(R.id.tracks);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter = new TrackAdapter());

        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
        filter.addAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
        filter.addAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        access$5300(this);
        access$5500(this);
        super.onDestroy();
    }

    /** No saved playlist yet: expands the app's base playlist and has it saved for the next start. */
    private void expandBasePlaylist() {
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
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER, true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        tracks.clear();
        if (playlist != null) tracks.addAll(playlist.tracks);
        adapter.notifyDataSetChanged();
    }

    /** The answer reaches $16; an error it keeps is shown right after. */
    void play(AudioItem item) {
        trackDataError = null;
        fetcher.fetch(item.source, new Audioplayer_1604556071_7e9d30af2f$16(this, item), () -> {
            if (trackDataError != null) Toast.makeText(this, trackDataError, Toast.LENGTH_LONG).show();
        });
    }

    /** $17 takes the answer, $18 stands in when none comes in time, $19 tells of a failure. */
    void showTrackInfo(AudioItem item) {
        final TrackInfoCallback callback = infoCallback = new Audioplayer_1604556071_7e9d30af2f$17(this, item);
        final Runnable failure = new Audioplayer_1604556071_7e9d30af2f$19(this);
        trackInfoReady = false;
        removeDialog(2);
        showDialog(3);
        handler.postDelayed(infoFallback = new Audioplayer_1604556071_7e9d30af2f$18(this, item), TRACK_INFO_TIMEOUT);
        fetcher.readInfo(item.source, info -> {
            if (infoCallback == callback) callback.onTrackInfo(info);
        }, () -> {
            if (infoCallback != callback) return;
            access$5300(this);
            failure.run();
        });
    }

    /**
     * Neither dialog is brought back without its request (after the Activity is recreated). Dialog
     * 2 is removed at each request, so it is made afresh from the current text.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3 && infoCallback != null) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setCancelable(false);
            return dialog;
        }
        if (id == 2 && trackInfoReady) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return null;
    }

    /** Hands the resolved track to the player. */
    static void access$3300(Audioplayer_1604556071_7e9d30af2f activity, AudioItem audioItem, TrackData trackData) {
        try {
            AudioService.play(trackData);
        } catch (IOException e) {
            Toast.makeText(activity, activity.getString(R.string.unreadable_source, audioItem.source), Toast.LENGTH_LONG).show();
        }
    }

    /** Builds dialog 2's text from the info fields. */
    static void access$5100(Audioplayer_1604556071_7e9d30af2f activity) {
        activity.infoText = activity.getString(R.string.track_info_text, text(activity.infoTitle), text(activity.infoArtist),
                text(activity.infoAlbum), text(activity.infoGenre), text(activity.infoComment), text(activity.infoSource));
    }

    /** Stops the pending fallback timer. */
    static void access$5300(Audioplayer_1604556071_7e9d30af2f activity) {
        activity.handler.removeCallbacks(activity.infoFallback);
    }

    /** Forgets the pending track-info request, so a late answer is dropped. */
    static void access$5500(Audioplayer_1604556071_7e9d30af2f activity) {
        activity.infoCallback = null;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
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
