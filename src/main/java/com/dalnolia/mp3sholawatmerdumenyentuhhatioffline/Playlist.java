package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist and its tracks, in order. PlaylistFile keeps it in the app's own storage, and
 * PlaylistExpander builds it from the app's string arrays.
 */
public class Playlist {
    String id;
    String title;
    String description;
    String category;
    String author;
    String artwork;
    long createdTime;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * A playlist as a JSON file with the time it was written. The playlist managers may set state
     * to CANCELLED from another thread: a read in progress then stops at the next track and the
     * state stays CANCELLED. A write always runs to its end, so a saved file is whole.
     */
    static class PlaylistFile {
        enum PlaylistFileState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        private static final AtomicReferenceFieldUpdater<PlaylistFile, PlaylistFileState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, PlaylistFileState.class, "state");

        volatile PlaylistFileState state = PlaylistFileState.PENDING;
        long timestamp;
        private Playlist playlist;

        /** For reading. */
        PlaylistFile() {
        }

        /** For writing: the timestamp is the time of construction. */
        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = System.currentTimeMillis();
        }

        boolean isCancelled() { return state == PlaylistFileState.CANCELLED; }
        boolean hasFailed() { return state == PlaylistFileState.FAILED; }
        boolean isRunning() { return isLoading() || isSaving(); }
        boolean isPending() { return state == PlaylistFileState.PENDING; }
        boolean isLoading() { return state == PlaylistFileState.LOADING; }
        boolean isSaving() { return state == PlaylistFileState.SAVING; }

        /**
         * Throws FileNotFoundException for a missing file and IOException for one that is not a
         * playlist. Returns quietly when cancelled.
         */
        void readFrom(Context context, String filename) throws IOException {
            if (!STATE.compareAndSet(this, PlaylistFileState.PENDING, PlaylistFileState.LOADING)) return;
            boolean done = false;
            try {
                JSONObject json = new JSONObject(readText(context.openFileInput(filename)));
                long time = json.getLong("timestamp");
                Playlist read = new Playlist(json.optString("id", null), json.optString("title", null));
                read.description = json.optString("description", null);
                read.category = json.optString("category", null);
                read.author = json.optString("author", null);
                read.artwork = json.optString("artwork", null);
                read.createdTime = json.getLong("createdTime");
                JSONArray items = json.getJSONArray("tracks");
                for (int i = 0; i < items.length(); i++) {
                    if (isCancelled()) return;
                    JSONObject item = items.getJSONObject(i);
                    read.tracks.add(new AudioItem(item.optString("source", null), item.optString("title", null),
                            item.optString("description", null), item.optString("type", null)));
                }
                this.timestamp = time;
                this.playlist = read;
                done = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish(PlaylistFileState.LOADING, done);
            }
        }

        /** Writes the whole playlist with the timestamp, whatever a cancel does; a failed write throws. */
        void writeTo(Context context, String filename) throws IOException {
            state = PlaylistFileState.SAVING;
            boolean done = false;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject().put("source", track.source).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("category", playlist.category).put("author", playlist.author)
                        .put("artwork", playlist.artwork).put("createdTime", playlist.createdTime)
                        .put("tracks", items);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                done = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish(PlaylistFileState.SAVING, done);
            }
        }

        /** The playlist read, or the one given for writing. */
        Playlist toPlaylist(Context context) {
            return playlist;
        }

        // Leaves a CANCELLED state in place.
        private void finish(PlaylistFileState running, boolean done) {
            STATE.compareAndSet(this, running, done ? PlaylistFileState.DONE : PlaylistFileState.FAILED);
        }

        private static String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }

    /**
     * Builds a playlist with one track per file; the other arrays give each track's title,
     * description and type by index (null where an array is shorter). A cancel from another
     * thread stops it at the next track.
     */
    static class PlaylistExpander {
        private enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        private final AtomicReference<ExpanderState> state = new AtomicReference<>(ExpanderState.PENDING);
        private final String id;
        private final String title;
        String description;
        String category;
        String author;
        String artwork;
        long createdTime;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** Returns null when cancelled. */
        Playlist expand() {
            if (!state.compareAndSet(ExpanderState.PENDING, ExpanderState.RUNNING)) return null;
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.createdTime = createdTime;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) return null;
                playlist.tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            return state.compareAndSet(ExpanderState.RUNNING, ExpanderState.DONE) ? playlist : null;
        }

        void cancel() { state.set(ExpanderState.CANCELLED); }
        boolean isCancelled() { return state.get() == ExpanderState.CANCELLED; }
        boolean isRunning() { return state.get() == ExpanderState.RUNNING; }
        boolean isPending() { return state.get() == ExpanderState.PENDING; }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : null;
        }
    }
}
