package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

/**
 * One track of a playlist: source is the entry of the playlist's files array, type its track type.
 */
public class AudioItem {
    String source;
    String title;
    String description;
    String type;

    AudioItem(String source, String title, String description, String type) {
        this.source = source;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
