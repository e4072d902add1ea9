package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

/**
 * A track resolved for playing: the local file that holds it.
 */
final class TrackData {
    final String path;

    TrackData(String path) {
        this.path = path;
    }
}
