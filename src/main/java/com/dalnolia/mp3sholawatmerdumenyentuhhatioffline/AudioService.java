package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The app's player. It keeps the playlist the playlist services last loaded or expanded, and plays
 * one track at a time.
 */
final class AudioService {
    /** Set on the playlist services' worker threads. */
    static volatile Playlist playlist;
    /** The player of the current track; used on the main thread only. */
    static MediaPlayer player;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /** Releases the player of the track before, then plays this one from its start. */
    static void play(TrackData trackData) throws IOException {
        if (player != null) player.release();
        player = new MediaPlayer();
        player.setDataSource(trackData.path);
        player.prepare();
        player.start();
    }
}
