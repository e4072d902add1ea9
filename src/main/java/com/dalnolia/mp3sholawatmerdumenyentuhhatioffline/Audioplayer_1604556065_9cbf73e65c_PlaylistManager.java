/*
 * Runs playlist loading, expanding and saving as queued work on an IntentService worker thread. It
 * reports each outcome through local broadcasts and through a status string kept in private shared
 * preferences, which other components can query with the static helpers. The intent's action
 * selects load, expand or save. A successful load stores its result in a static current playlist,
 * and later expand and save requests work on that playlist. Expanding builds tracks from four
 * string-array resources whose ids come from the intent, and it can go straight on to a save.
 * Cancel requests are handled on the main thread in onStartCommand, which flags the in-flight file
 * or expander so the worker reports a cancelled status.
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

public class Audioplayer_1604556065_9cbf73e65c_PlaylistManager extends IntentService {

    /**
     * Preferences file read by getStatus and written by saveStatus, so the static status checks
     * see what the service last stored under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.sampledev.mp3sholawatmerdumenyentuhhatioffline.Audioplayer_1604556065_9cbf73e65c.PlaylistManager";

    /**
     * Request actions matched in onHandleIntent; the cancel action is acted on in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD = "com.sampledev.mp3sholawatmerdumenyentuhhatioffline.Audioplayer_1604556065_9cbf73e65c.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.sampledev.mp3sholawatmerdumenyentuhhatioffline.Audioplayer_1604556065_9cbf73e65c.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.sampledev.mp3sholawatmerdumenyentuhhatioffline.Audioplayer_1604556065_9cbf73e65c.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.sampledev.mp3sholawatmerdumenyentuhhatioffline.Audioplayer_1604556065_9cbf73e65c.PlaylistManager.action.CANCEL";

    /**
     * Outcome actions sent through LocalBroadcastManager, so only receivers registered with that
     * manager in this process get them; each one carries the default category.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.sampledev.mp3sholawatmerdumenyentuhhatioffline.Audioplayer_1604556065_9cbf73e65c.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.sampledev.mp3sholawatmerdumenyentuhhatioffline.Audioplayer_1604556065_9cbf73e65c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.sampledev.mp3sholawatmerdumenyentuhhatioffline.Audioplayer_1604556065_9cbf73e65c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.sampledev.mp3sholawatmerdumenyentuhhatioffline.Audioplayer_1604556065_9cbf73e65c.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_BROADCAST_ERROR = "com.sampledev.mp3sholawatmerdumenyentuhhatioffline.Audioplayer_1604556065_9cbf73e65c.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.sampledev.mp3sholawatmerdumenyentuhhatioffline.PlaylistManager.extra.FILENAME";

    /**
     * Zero or a negative value turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.mp3sholawatmerdumenyentuhhatioffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.sampledev.mp3sholawatmerdumenyentuhhatioffline.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.sampledev.mp3sholawatmerdumenyentuhhatioffline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Ids of string-array resources that are read for an expand; when absent, each defaults to 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.sampledev.mp3sholawatmerdumenyentuhhatioffline.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.sampledev.mp3sholawatmerdumenyentuhhatioffline.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.mp3sholawatmerdumenyentuhhatioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.mp3sholawatmerdumenyentuhhatioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.mp3sholawatmerdumenyentuhhatioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcaster;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * the shown code never clears it, so later load and expand requests in the same instance also
     * report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance of the service; a load sets it, an expand replaces
     * it, and saves and expands read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced by each load and save; onDestroy and cancel requests mark it cancelled from the
     * main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status set; broadcasts and onDestroy read it rather than the
     * preferences.
     */
    private volatile PlaylistStatus status;

    /**
     * Matches the start of the action and preferences names only; the extras use a shorter prefix.
     */
    public static String getPrefix() {
        return "com.sampledev.mp3sholawatmerdumenyentuhhatioffline.Audioplayer_1604556065_9cbf73e65c.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Updates the field before persisting, and commit writes synchronously, so a getStatus call
     * made right after this returns already sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (preferences != null && (editor = preferences.edit()) != null) {
            editor.putString(key, playlistStatus.name());
            editor.commit();
        }
    }

    /**
     * The status sent is whatever setStatus stored last, for example ERROR_SAVING or
     * CANCELLED_EXPANDING; the filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Targets this service by class, and a max age of 0 means the loaded file is accepted however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604556065_9cbf73e65c_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * The name passed to super names the worker thread; the status field starts as UNKNOWN, but
     * the preferences are left untouched, so getStatus can still return a value persisted earlier.
     */
    public Audioplayer_1604556065_9cbf73e65c_PlaylistManager() {
        super("Audioplayer_1604556065_9cbf73e65c_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A file that is loading or saving is marked cancelled unless the status is SAVING, which lets
     * an in-progress save go on; a pending or running expander is cancelled.
     */
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isLoading() || playlistFile.isSaving()) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread while the worker may be in the middle of a request. The cancel
     * intent is still handed to super and queued, where onHandleIntent matches no branch for it
     * and does nothing.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles one intent at a time on the worker thread, setting a starting status before the work
     * and a final status and broadcast after it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent built without createLoadIntent gets a one-day limit here instead
                // of the 0 that createLoadIntent sets.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Checks the file and expander states as well as the flag, because onDestroy marks
                // them without setting cancelled.
                if (cancelled || ((playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    Intent notLoadedintent = new Intent();
                    notLoadedintent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedintent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedintent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedintent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedintent);
                    return;
                }

                if (playlist != null) {
                    Intent loadedintent = new Intent();
                    loadedintent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    loadedintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist changes only on success, so a stale, missing or failed
                    // load keeps the previous one.
                    currentPlaylist = playlist;
                    loadedintent.putExtra(EXTRA_FILENAME, filename);
                    loadedintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loadedintent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist left by an earlier load or by setCurrentPlaylist; with
                // none, the request fails right away.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;

                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save needs the extra set to true and a filename that is not empty; a null
                // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedplaylist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist == null) {
                    expandedplaylist = null;
                } else {
                    Resources res = getResources();
                    if (res == null) {
                        expandedplaylist = null;
                    } else {
                        // Stored in a field so that onStartCommand and onDestroy can cancel it;
                        // the playlist's metadata is copied onto it before the tracks are set.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] filenames = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] trackTypes = res.getStringArray(typesId);
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.createdTime = playlist.createdTime;
                            // The four arrays are passed together to setTracks, and expand builds
                            // the new playlist from them.
                            expandedplaylist = expander.setTracks(filenames, titles, descriptions, trackTypes).expand();
                        } else {
                            expandedplaylist = null;
                        }
                    }
                }
                // A cancel that arrives during expand leads to CANCELLED_EXPANDING instead of
                // either success or error.
                if (expander == null || !expander.isCancelled()) {
                    if (expandedplaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist is replaced and before the
                    // broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedplaylist);
                    if (expandedplaylist != null) {
                        Intent expandedintent = new Intent();
                        expandedintent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        expandedintent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedplaylist;
                        expandedintent.putExtra(EXTRA_PLAYLIST_ID, expandedplaylist.id);
                        broadcaster.sendBroadcast(expandedintent);
                    }
                    // The save runs on the same worker call after the EXPANDED broadcast, so the
                    // status moves on to SAVED or ERROR_SAVING.
                    if (shouldSave) {
                        savePlaylist(expandedplaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if the playlist or the filename is null, the
                // result is ERROR_SAVING plus an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

        }

    }

    /**
     * Returns null when the file is stale, missing, failed or cancelled, each case with its own
     * status. A cancel with no failure leaves the status at LOADING, and the caller then sets
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return playlist;
        }

        try {
            // Taken before the read, so time spent reading does not count toward the file's age.
            long now = System.currentTimeMillis();
            playlistFile.readFrom(this, filename);
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                // With a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms before now,
                // the age exceeds the limit and the file is STALE; a timestamp in the future gives
                // a negative age, which also counts as stale.
                long playlistFileAge = now - playlistFile.timestamp;
                if (maxAgeMilliSecs > 0 && (playlistFileAge < 0 || playlistFileAge > maxAgeMilliSecs)) {
                    // Playlist is too stale
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistFile.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the loaded playlist before the caller stores it as current and
                // broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } else if (playlistFile.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught ahead of its superclass IOException, so a missing
            // file gives NOT_FOUND without a stack trace.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Lets other code install a playlist without a load, for example before sending an expand or
     * save request.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Checks its inputs first, so both the save action and a save after expanding get the same
     * ERROR_SAVING result for a null playlist or an empty filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The new file object replaces the field, so a cancel request during the write marks this
        // save's file.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            // SAVED and its broadcast follow only after writeTo returns without throwing; any
            // IOException leads to ERROR_SAVING and an error broadcast instead.
            playlistFile.writeTo(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
