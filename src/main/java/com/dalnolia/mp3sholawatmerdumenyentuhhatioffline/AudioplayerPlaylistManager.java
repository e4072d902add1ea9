/*
 * Runs playlist work for the player on an IntentService worker thread: loading a saved playlist
 * file, expanding the loaded playlist with track data from string-array resources, and saving it
 * back to a file. Each request arrives as an action intent, and each result goes out as a local
 * broadcast carrying the file name, playlist id or status. Every step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so other components can poll progress through
 * readStatus and its helpers. The loaded or expanded playlist lives in a static field, and EXPAND
 * and SAVE act on it, so a LOAD or setLoadedPlaylist has to come first. CANCEL is caught in
 * onStartCommand on the main thread; it flags the running file or expander and stops the service.
 */
package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in a field, not a local, so onStartCommand and onDestroy can mark the file in progress
     * as cancelled from the main thread; volatile so that thread sees the instance the worker
     * created.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private static Playlist loadedPlaylist;
    private volatile boolean cancelled;

    static final String EXTRA_MAX_AGE = "com.dalnolia.mp3sholawatmerdumenyentuhhatioffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER = "com.dalnolia.mp3sholawatmerdumenyentuhhatioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Reads the file into a Playlist. It returns null on cancel, read failure, a too-old file or a
     * missing file, and each of these except cancel leaves its own status. A maxAge of 0 or less
     * turns off the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            long now = System.currentTimeMillis();
            try {
                this.playlistFile.readFrom(this, filename);
                // A cancelled file returns without a status; the caller then reports
                // CANCELLED_LOADING.
                if (this.playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) return null;
                // Example: a file stamped two days ago with maxAge DAY_IN_MILLIS (86,400,000)
                // gives an age near 172,800,000, which is more than maxAge, so the result is
                // STALE. A negative age, meaning a timestamp later than now, is also treated as
                // stale.
                long age = now - this.playlistFile.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.playlistFile.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here, before onHandleIntent sends the
                // PLAYLIST_LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Static accessors let other components read or replace the playlist that EXPAND and SAVE work
     * on.
     */
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
     * broadcast. A successful write ends in SAVED and a PLAYLIST_SAVED broadcast, and an
     * IOException falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }

        // Setting SAVING before the write keeps onDestroy from marking this file cancelled partway
        // through.
        setStatus(PlaylistStatus.SAVING);

        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (this.playlistFile != null) {
            try {
                this.playlistFile.writeTo(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * Names the preferences file and also serves, through getActionPrefix, as the prefix of every
     * action and broadcast string.
     */
    private static final String PREFS_NAME = "com.dalnolia.mp3sholawatmerdumenyentuhhatioffline.Audioplayer_1604556071_7e9d30af2f.PlaylistManager";
    private static final String EXTRA_PREFIX_ID = "com.dalnolia.mp3sholawatmerdumenyentuhhatioffline";
    private static final String EXTRA_PREFIX = EXTRA_PREFIX_ID + ".PlaylistManager";

    // Current status of background activities in this class
    private static final String STATUS = "STATUS";
    // Get the status of background activities
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // UNKNOWN is returned until some status has been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }
    static boolean isExpanding(ContextWrapper cw) { return readStatus(cw) == PlaylistStatus.EXPANDING; }
    /**
     * EXPANDING counts as both loading and saving in these checks.
     */
    static boolean isLoading(ContextWrapper cw) { PlaylistStatus status = readStatus(cw); return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }
    static boolean isSaving(ContextWrapper cw) { PlaylistStatus status = readStatus(cw); return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }

    public static String getActionPrefix() { return PREFS_NAME + "."; }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * A max age of 0 accepts the file however old it is. Without the extra, onHandleIntent would
     * default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    @Override
    public void onCreate () {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker thread, so CANCEL
     * takes effect mid-task instead of waiting in the queue. The intent still goes to super and
     * reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                // Setting the state to CANCELLED makes isCancelled true, and loadPlaylist and
                // onHandleIntent check that after the read returns.
                if (this.playlistFile != null) this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                if (this.expander != null) this.expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * File work that is running or pending is cancelled unless a save is in progress. A running or
     * pending expansion is cancelled in every case.
     */
    @Override
    public void onDestroy () {

        // Stop the two tasks in background
        if (this.status != PlaylistStatus.SAVING){
            if (this.playlistFile != null && (this.playlistFile.isRunning() || this.playlistFile.isPending()))
                this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();

        super.onDestroy();
    }

    /**
     * The field feeds sendError and the NOT_LOADED broadcast, and the preference copy feeds
     * readStatus. commit writes synchronously, so the stored status is in place before any
     * broadcast that follows.
     */
    private void setStatus(PlaylistStatus s) { this.status = s; putStatus(STATUS, s); }
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Volatile because onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current status name is always included. Filename and playlist id are added only when
     * non-null.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }


    public AudioplayerPlaylistManager() {
        // The string passed to super names the IntentService worker thread.
        super("Audioplayer_1604556071_7e9d30af2f_PlaylistManager");
    }

    /**
     * IntentService hands each queued intent to this method in turn on its single worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra means a file older than one day is treated as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first because a cancelled load also returns null;
                    // otherwise a cancel would be reported as PLAYLIST_NOT_LOADED.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                        return;
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before the broadcast, so receivers can
                                // fetch the playlist with getLoadedPlaylist.
                                AudioplayerPlaylistManager.loadedPlaylist = playlist;
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                        } else {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Expansion starts from the playlist stored by a previous LOAD or by
                    // setLoadedPlaylist. If there is none, it ends with ERROR_EXPANDING and no id.
                    Playlist notExpanded = loadedPlaylist;
                    if (notExpanded != null) {
                        String playlistId = notExpanded.id;
                        // Each resource id defaults to 0 when its extra is missing. The four
                        // string arrays are passed to setTracks as files, titles, descriptions and
                        // track types.
                        int filesResId = intent.getIntExtra(EXTRA_PREFIX + ".extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra(EXTRA_PREFIX + ".extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID", 0);
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // Saving after expansion needs a non-empty filename. A null filename
                        // passes this test, and savePlaylist rejects it later.
                        boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER, false) : false;

                        Playlist expanded = null;
                        // A cancel that arrived before the expander was built is reported with the
                        // original playlist's id.
                        if (this.cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            sendError(null, notExpanded.id);
                            return;
                        } else if (notExpanded != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander copies the original playlist's id, title and
                                // metadata, so the expanded playlist keeps them.
                                this.expander = new Playlist.PlaylistExpander(notExpanded.id, notExpanded.title);
                                if (this.expander != null) {
                                    expander.description = notExpanded.description;
                                    expander.category = notExpanded.category;
                                    expander.author = notExpanded.author;
                                    expander.artwork = notExpanded.artwork;
                                    expander.createdTime = notExpanded.createdTime;
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expanded = expander.setTracks(files, titles, descriptions, trackTypes).expand();
                                }
                            }
                        }

                        // A cancel during expansion is reported as CANCELLED_EXPANDING, and
                        // nothing is saved.
                        if (this.expander != null && this.expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            sendError(null, playlistId);
                            return;
                        } else if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the loaded playlist with the expanded one means a
                                // later SAVE writes the expanded version.
                                AudioplayerPlaylistManager.loadedPlaylist = expanded;
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                            // The save runs after the EXPANDED broadcast, so the stored status
                            // goes from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) savePlaylist(expanded, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, null);
                    }
                } else if (ACTION_SAVE.equals(action)) {
                    // savePlaylist sets SAVING again; setting it here as well records it before
                    // the null checks run.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                } else if (ACTION_CANCEL.equals(action)) {
                    // Cancelling is handled in onStartCommand
                }
            }
        }

    }

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    /**
     * Volatile so a cancel on the main thread sees the expander created on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
}
