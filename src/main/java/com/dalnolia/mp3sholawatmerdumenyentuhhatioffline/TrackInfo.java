package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

/**
 * What a track's file says of it; each field is null when the file does not say.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
