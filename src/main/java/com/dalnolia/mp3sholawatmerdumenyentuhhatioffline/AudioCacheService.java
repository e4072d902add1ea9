package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the current AudioCacheMap for one cache file and starts the loader, saver, downloader and
 * updater services. It listens for their local broadcasts and passes the outcomes on as AudioCache
 * broadcasts. Receivers run on the main thread.
 */
public class AudioCacheService extends Service implements CacheOperations {

    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Registry from filename to map, shared by all instances of the service and created lazily.
     * Maps stored here can outlive the service that put them there.
     */
    private static Map< String, AudioCacheMap > cacheMaps;

    /**
     * An empty string means no file is current yet. setCurrentFile treats that case as "merge into
     * the first file".
     */
    private String currentFileName = "";
    /**
     * File to load once the running save finishes. Cleared when its load starts.
     */
    private String pendingFileName = "";
    /**
     * Name of the save or load in progress, or "" when idle. Used to skip duplicate requests and
     * to match result broadcasts. Both are null until the receivers are registered in onCreate,
     * and String.equals(null) is false, so no request is skipped before then.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * Number of downloads holding the foreground notification. It is clamped at 0 when
     * decremented, and reaching 0 triggers a save and stopForeground(true). For example, two
     * downloads give 2. The first finishing leaves 1 and keeps the notification. The second drops
     * it to 0 and removes it.
     */
    private int activeDownloads;
    /**
     * Millisecond timestamps that decide whether the map needs saving.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * URIs whose downloads this service started. It is null when nothing is queued and reset to
     * null as soon as the last entry is removed.
     */
    private Set< String > queuedUris;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public void onDeleteResult(String uri, String path, boolean result)
        {
            if(result)
            {
                broadcastDeleted(uri, path);
            }
            else
            {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created when the field is initialised, before onCreate. onCreate replaces it only when it is
     * null or EMPTY_MAP.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);

    private StatusCallback statusListener;

    /**
     * Every status change marks the cache as changed, is broadcast, and is passed to
     * statusListener if one is set.
     */
    private StatusCallback mapStatusListener = new StatusCallback()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status)
        {
            // update the change timestamp so we know when to save
            lastChangeTime = System.currentTimeMillis();

            // send out a broadcast on status changes
            broadcastStatusChange(key, status);

            // notify a listener if we have one
            if(statusListener != null) statusListener.onStatusChanged(key, status);
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // get a broadcast manager and notification manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // make sure we have notification channels on new devices
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // create a notification channel to use for download and save operations
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // make sure the channel has been created
            notificationManager.createNotificationChannel(channel);
        }

        // track status changes in our cache map
        if(currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP)
        {
            currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        currentMap.statusCallback = mapStatusListener;

        // create and register a new downloader receiver if we don't already have one
        if(downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.mp3sholawatmerdumenyentuhhatioffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.mp3sholawatmerdumenyentuhhatioffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.mp3sholawatmerdumenyentuhhatioffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.mp3sholawatmerdumenyentuhhatioffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.mp3sholawatmerdumenyentuhhatioffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // create and register a new save cache receiver if we don't already have one
        if(saverReceiver == null)
        {
            // create the receiver and register it
            IntentFilter filter = new IntentFilter("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        // create and register a new cache loader receiver if we don't already have one
        if(loaderReceiver == null)
        {
            // create the receiver and register it
            IntentFilter filter = new IntentFilter("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // create and register a new updater receiver if we don't already have one
        if(updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered before the final save, so the result of that save is never
     * observed here. currentMap is nulled only after that, so receivers never run with a null map.
     */
    @Override
    public void onDestroy()
    {
        // dispose of the downloader receiver if we have one
        if(downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // dispose of the saver receiver if we have one
        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        // dispose of the loader receiver if we have one
        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        // dispose of the updater receiver if we have one
        if(updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save to disk if needed
        saveIfChanged();

        // dispose of the map and listeners
        if(currentMap != null)
        {
            // Callbacks are detached because the map may stay in the static registry and would
            // otherwise call back into a destroyed service.
            currentMap.statusCallback = null;
            currentMap.deleteCallback = null;
        }
        currentMap = null;

        // let the system do its thing
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unknown actions are ignored. START_NOT_STICKY means the system does not recreate the service
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent incoming, int flags, int startId)
    {
        // only support our defined actions
        String action = incoming.getAction();
        if(action.equals("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCache.action.START"))
        {
            // nothing to do
        }
        else if(action.equals("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCache.action.SAVE_CACHE"))
        {
            // get the filename passed in or save the current filename
            String fileName = incoming.getStringExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FILENAME");
            // Falls back to the current file. If both are empty, the save or load further down
            // returns without doing anything.
            if(fileName == null || fileName.length() == 0)
            {
                if(currentFileName != null && currentFileName.length() > 0)
                {
                    fileName = currentFileName;
                }
            }

            // check if we should do the save without regard to changes
            boolean onlyIfChanged = incoming.getBooleanExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.ONLY_IF_CHANGED", false);
            // Saves unconditionally unless ONLY_IF_CHANGED is set.
            boolean changed = true;
            if(onlyIfChanged) changed = isSaveNeeded();

            // only save when necessary
            if(changed) saveToCache(fileName);
        }
        else if(action.equals("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCache.action.LOAD_CACHE"))
        {
            // get the filename passed in or load the current filename
            String fileName = incoming.getStringExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FILENAME");
            if(fileName == null || fileName.length() == 0)
            {
                if(currentFileName != null && currentFileName.length() > 0)
                {
                    fileName = currentFileName;
                }
            }

            // load the map from disk
            startLoader(fileName);
        }
        else if(action.equals("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCache.action.SET_ITEM"))
        {
            // nothing to do
        }
        else if(action.equals("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCache.action.DOWNLOAD"))
        {
            // get the uri and overwrite setting
            String uri = incoming.getStringExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FROM_URI");
            boolean overwrite = incoming.getBooleanExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.OVERWRITE", false);
            boolean autoplay = incoming.getBooleanExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = incoming.getParcelableExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.AUTOPLAY_INTENT");

            // issue the download
            downloadFile(uri, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCache.action.DELETE"))
        {
            // get the uri value
            String uri = incoming.getStringExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FROM_URI");

            // start the deletion
            deleteCache(uri);
        }

        // we don't support restarting this service
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Uses the same notification id as the progress updates, so each call replaces the
     * notification shown.
     */
    private void startForegroundNotification(Notification notification)
    {
        // increment the number of active downloads
        activeDownloads++;

        // start the foreground notification
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * One builder is shared by all notification updates. Fields one caller sets, such as progress,
     * stay in place for the next build unless they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            // create a new builder for our notification
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void trackQueued(String uri)
    {
        // create the set if we haven't already
        if(queuedUris == null)
        {
            queuedUris = new ArraySet<>();
        }

        // add the uri to the set
        queuedUris.add(uri);
    }

    /**
     * False when nothing is queued or the uri is null.
     */
    final boolean isQueued(String uri)
    {
        // check if this uri was queued
        return queuedUris != null && uri != null && queuedUris.contains(uri);
    }

    /**
     * Strictly later than the last successful save. Both start at 0, so a fresh service needs no
     * save until something changes.
     */
    private boolean isSaveNeeded()
    {
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged()
    {
        // check if the map has changed and needs to be saved
        if(isSaveNeeded())
        {
            // start the save operation
            startSaver(currentFileName, currentMap);
        }
    }

    /**
     * A null map removes the entry, since ConcurrentHashMap does not accept null values. An empty
     * or null filename is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap)
    {
        if(filename == null || filename.length() <= 0) return;

        // make sure we have the map list
        if(cacheMaps == null)
        {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if(cacheMaps != null)
        {
            // check if we are adding or removing a map
            if(cacheMap != null)
            {
                cacheMaps.put(filename, cacheMap);
            }
            else
            {
                cacheMaps.remove(filename);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap cacheMap = null;

        if(filename == null || filename.length() <= 0) return null;

        // make sure we have the map list
        if(cacheMaps != null)
        {
            cacheMap = cacheMaps.get(filename);
        }

        return cacheMap;
    }

    /**
     * Stored in the private "AudioCacheService" preferences under "notfound_" plus the filename.
     * apply writes it asynchronously. Empty names are ignored.
     */
    private static void markNotFound(Context context, String filename)
    {
        if(filename == null || filename.length() <= 0) return;

        // mark that a file wasn't found on disk so we know what to check
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(preferences != null)
        {
            // add a key for this filename
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Only one save is tracked at a time. Starting a save for a different file overwrites
     * savingFileName, so result broadcasts for the earlier save no longer match and are ignored.
     * The same filename is skipped while its save is running.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        if(filename == null || filename.length() <= 0 || cacheMap == null) return;

        // make sure we aren't already saving this file
        if(filename.equals(savingFileName)) return;

        // start the saver passing in the filename
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);

        // make sure the cache map is connected to the filename
        putCacheMap(filename, cacheMap);

        // make sure the filename is passed on
        saveIntent.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FILENAME", filename);

        // keep track of the filename being saved
        savingFileName = filename;
        saveStartTime = System.currentTimeMillis();

        // start the foreground service
        ContextCompat.startForegroundService(this, saveIntent);
    }

    private void saveToCache(String filename)
    {
        // start the save operation for the file specified
        startSaver(filename, currentMap);
    }

    /**
     * Skips a filename that is already loading. Uses startService, not the foreground variant.
     */
    final void startLoader(String filename)
    {
        if(filename == null || filename.length() <= 0) return;

        // make sure we aren't already loading this file
        if(filename.equals(loadingFileName)) return;

        // start the loader passing in the filename
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);

        // make sure the filename is passed on
        loadIntent.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FILENAME", filename);

        // keep track of the filename being loaded
        loadingFileName = filename;

        // start the loader service
        startService(loadIntent);

        // check if we are loading what we want and reset the pending filename
        if(filename.equals(pendingFileName)) pendingFileName = "";
    }

    /**
     * Makes filename current. With no registered map, a new map is registered at once and a
     * load is started, so callers work with that map until LOADED arrives. With a registered
     * map, the service callbacks are reattached and the map is adopted. With merge set, the
     * previous map's items are merged into the new or registered map first.
     */
    private void activateCache(String filename, boolean merge)
    {
        // check if we have a cache map for the file
        AudioCacheMap loaded = getCacheMap(filename);
        if(loaded == null)
        {
            // start a new map and request the map be loaded from disk
            AudioCacheMap previous = currentMap;
            currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
            currentMap.statusCallback = mapStatusListener;
            if(merge && previous != null) currentMap.mergeFrom(previous);
            putCacheMap(filename, currentMap);
            startLoader(filename);
        }
        else
        {
            // swap in the map we have cached from the old filename
            loaded.deleteCallback = mapListener;
            loaded.statusCallback = mapStatusListener;

            // copy any items that have been changed in the current map
            if(merge && currentMap != null && loaded != currentMap)
            {
                // copy from the old map to the cached one
                loaded.mergeFrom(currentMap);
            }

            currentMap = loaded;
        }
        currentFileName = filename;
    }

    /**
     * Folds the current map into the map loaded for filename. That map becomes the current one, is
     * registered under currentFileName, and its file on disk is deleted. Returns false, leaving
     * everything untouched, for an empty name, for the current file itself, or when no map is
     * registered for filename.
     */
    private boolean mergeAndDelete(String filename)
    {
        if(filename == null || filename.length() <= 0 || filename.equals(currentFileName)) return false;

        // only merge a map that has been loaded for the file
        AudioCacheMap loaded = getCacheMap(filename);
        if(loaded == null) return false;

        if(loaded != null)
        {
            loaded.deleteCallback = mapListener;
            loaded.statusCallback = mapStatusListener;

            // copy the current items into the loaded map
            if(loaded != currentMap && currentMap != null) loaded.mergeFrom(currentMap);

            // the merged map becomes the map of the current file
            currentMap = loaded;
            putCacheMap(currentFileName, currentMap);
        }

        // delete the merged file from storage
        File file = getFileStreamPath(filename);
        String absolutePath = file.getAbsolutePath();
        if(file.exists())
        {
            new FileDeleteTask(new FileDeleteTask.FileDeleteListener()
            {
                @Override
                public void onFileDeleted(boolean success)
                {
                    // nothing to do once the merged file is gone
                }
            }).execute(absolutePath);
        }

        // remember that the file is gone and stop tracking its map
        markNotFound(this, filename);
        if(filename != null && filename.length() > 0 && cacheMaps != null) cacheMaps.remove(filename);
        return true;
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCacheLoader.broadcast.LOADED".equals(action) == true)
            {
                // make sure we have a filename loaded
                String filename = intent.getStringExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FILENAME");
                if(filename == null || filename.length() <= 0) return;

                // check if this was a merge with a delete or not
                boolean merging = intent.getBooleanExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.MERGE_AND_DELETE", false);
                if(merging)
                {
                    // merge the loaded map with the current map
                    boolean success = mergeAndDelete(filename);
                    if(success)
                    {
                        // update the change timestamp so we know when to save
                        lastChangeTime = System.currentTimeMillis();

                        // make sure we got the load broadcast
                        broadcastLoaded(filename);
                    }
                }
                else
                {
                    // check if the loaded file name matches the current name
                    if(filename.equals(currentFileName) == false) return;

                    // copy the loaded map into place over the current one
                    activateCache(filename, true);

                    // check if we are loading what we want and reset the pending filename
                    if(filename.equals(pendingFileName)) pendingFileName = "";

                    // update the change timestamp so we know when to save
                    lastChangeTime = System.currentTimeMillis();

                    // send a broadcast that we loaded correctly
                    broadcastLoaded(filename);

                    // cleanup the cache loader
                    loadingFileName = "";
                }
            }
            else if("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCacheLoader.broadcast.CANCELLED".equals(action) == true)
            {
                // check if the cancelled file name matches the expected
                String filename = intent.getStringExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FILENAME");
                // Loads started by requestLoad never set loadingFileName, so only loads from
                // startLoader report a cancel.
                if(filename != null && filename.equals(loadingFileName) == true)
                {
                    // send a broadcast that the load was cancelled
                    broadcastCancelled(filename);

                    // cleanup the cache loader
                    loadingFileName = "";
                }
            }
            else if("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) == true)
            {
                // make sure we have a filename loaded
                String filename = intent.getStringExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FILENAME");

                // check if this was a merge with a delete or not
                boolean merging = intent.getBooleanExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file is only remembered, so requestLoad stops asking
                // for it. No error is broadcast.
                if(merging)
                {
                    // mark that a file wasn't found on disk so we know what to check
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    // check if the missing file name matches the expected
                    if(filename != null && filename.equals(loadingFileName) == true)
                    {
                        // send a broadcast that we had an error loading the file
                        broadcastError();

                        // cleanup the cache loader
                        loadingFileName = "";
                    }
                }
            }
            else if("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCacheLoader.broadcast.ERROR".equals(action) == true)
            {
                // make sure we have a filename loaded
                String filename = intent.getStringExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast.
                if(!merging && filename != null && filename.equals(loadingFileName) == true)
                {
                    // send a broadcast that we had an error loading the file
                    broadcastError();

                    // cleanup the cache loader
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Only SAVED updates lastSaveTime. After CANCELLED or ERROR, isSaveNeeded stays true and the
     * next saveIfChanged tries again. All three outcomes start the pending load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCacheSaver.broadcast.SAVED".equals(action) == true)
            {
                // check if the saved file name matches the expected
                String filename = intent.getStringExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName) == true)
                {
                    // the save holds what was there when it started; later changes still count as unsaved
                    lastSaveTime = saveStartTime;

                    // send a broadcast that we saved correctly
                    broadcastSaved(filename);

                    // cleanup the cache saver
                    savingFileName = "";

                    // check if there was a file to load
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        // start loading the data for the file
                        startLoader(pendingFileName);

                        // reset the pending filename
                        pendingFileName = "";
                    }
                }
            }
            else if("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCacheSaver.broadcast.CANCELLED".equals(action) == true)
            {
                // check if the cancelled file name matches the expected
                String filename = intent.getStringExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName) == true)
                {
                    // send a broadcast that the save was cancelled
                    broadcastCancelled(filename);

                    // cleanup the cache saver
                    savingFileName = "";

                    // check if there was a file to load
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        // start loading the data for the file
                        startLoader(pendingFileName);

                        // reset the pending filename
                        pendingFileName = "";
                    }
                }
            }
            else if("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCacheSaver.broadcast.ERROR".equals(action) == true)
            {
                // check if the error file name matches the expected
                String filename = intent.getStringExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName) == true)
                {
                    // send a broadcast that we had an error saving the file
                    broadcastError();

                    // cleanup the cache saver
                    savingFileName = "";

                    // check if there was a file to load
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        // start loading the data for the file
                        startLoader(pendingFileName);

                        // reset the pending filename
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.AUDIO_CACHE_FILENAME");
            // Events for another cache file are still handled when the current map holds the same
            // uri. Events for a uri in neither are dropped, apart from the updater handoff after
            // DOWNLOADED.
            boolean isCurrent = filename != null && filename.equals(currentFileName);
            if("com.example.mp3sholawatmerdumenyentuhhatioffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // extract information from the intent
                String uri = intent.getStringExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FROM_URI");
                if(uri == null || uri.length() <= 0) return;
                if(isCurrent || currentMap.contains(uri))
                {
                    String path = intent.getStringExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.TO_PATH");

                    // update the status if we were queued
                    currentMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);

                    // make sure we are tracking the download
                    trackQueued(uri);

                    // send a broadcast that we would be downloading
                    broadcastDownloading(uri, path);
                }
            }
            if("com.example.mp3sholawatmerdumenyentuhhatioffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // extract information from the intent
                String uri = intent.getStringExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FROM_URI");
                if(uri == null || uri.length() <= 0) return;
                if(isCurrent || currentMap.contains(uri))
                {
                    // extract information from the intent
                    String path = intent.getStringExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.TO_PATH");

                    // mark the item as downloaded
                    currentMap.setFlag(uri, true);
                    currentMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

                    // check if we should autoplay
                    boolean autoplay = intent.getBooleanExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.AUTOPLAY", false);
                    if(autoplay)
                    {
                        // get the autoplay intent from the fetcher and send it
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null)
                        {
                            // send the pending intent we got off the downloader
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException ex)
                            {
                                // ignore a cancelled pending intent
                            }
                        }
                    }

                    // check if we were queued
                    boolean decrementActive = isCurrent || isQueued(uri);

                    // stop keeping a queued entry
                    if(queuedUris != null)
                    {
                        queuedUris.remove(uri);
                        if(queuedUris.isEmpty()) queuedUris = null;
                    }

                    // send a broadcast that we downloaded correctly
                    broadcastDownloaded(uri, path);

                    // disconnect the foreground notification
                    if(decrementActive)
                    {
                        // decrement and check the number of active downloads
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // save any cache changes to disk
                            saveIfChanged();

                            // stop the foreground notification
                            stopForeground(true);
                        }
                    }
                }

                // kick off the updater if we aren't "current"
                if(!isCurrent)
                {
                    // make sure we have all of the values we need
                    String path = intent.getStringExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.TO_PATH");
                    if(filename != null && filename.isEmpty() == false &&
                            uri != null && uri.isEmpty() == false &&
                            path != null && path.isEmpty() == false)
                    {
                        // create an intent for the updater and start it
                        Intent updateIntent = new Intent("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // All extras of the downloader broadcast are copied first, including
                        // AUTOPLAY and AUTOPLAY_INTENT. The three explicit puts below then
                        // override any copied values with the same keys.
                        if(intent != null) updateIntent.putExtras(intent.getExtras());

                        // pass in our three required values
                        updateIntent.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.KEY", uri);
                        updateIntent.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.PATH", path);

                        // start the updater
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            else if("com.example.mp3sholawatmerdumenyentuhhatioffline.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // extract information from the intent
                String uri = intent.getStringExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FROM_URI");
                if(uri == null || uri.length() <= 0) return;
                if(isCurrent || currentMap.contains(uri))
                {
                    long progress = intent.getLongExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.TOTAL_BYTES", 0);

                    // extract the path for a notification
                    String notificationText = "";
                    String path = intent.getStringExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.TO_PATH");
                    if(path != null)
                    {
                        // extract the filename from the path
                        int index = path.lastIndexOf('/');
                        if(index < 0) index = path.lastIndexOf('\\');
                        if(index >= 0) notificationText = path.substring(index + 1);
                        else notificationText = path;
                    }

                    // update any existing notification
                    Notification notif = getNotificationBuilder()
                            .setContentText(notificationText)
                            .setProgress((int)size, (int)progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notif);
                }
            }
            else if("com.example.mp3sholawatmerdumenyentuhhatioffline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // extract information from the intent
                String uri = intent.getStringExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FROM_URI");
                if(uri == null || uri.length() <= 0) return;
                if(isCurrent || currentMap.contains(uri))
                {
                    // update the status if we were cancelled
                    currentMap.setStatus(uri, CacheItem.CacheStatus.CANCELLED);

                    // check if we were queued
                    if(isCurrent || isQueued(uri))
                    {
                        // stop keeping a queued entry
                        if(queuedUris != null)
                        {
                            queuedUris.remove(uri);
                            if(queuedUris.isEmpty()) queuedUris = null;
                        }

                        // decrement and check the number of active downloads
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // save any cache changes to disk
                            saveIfChanged();

                            // stop the foreground notification
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.example.mp3sholawatmerdumenyentuhhatioffline.FileDownloader.broadcast.ERROR".equals(action))
            {
                // extract information from the intent
                String uri = intent.getStringExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FROM_URI");
                if(uri == null || uri.length() <= 0) return;
                if(isCurrent || currentMap.contains(uri))
                {
                    // update the status if we had an error
                    currentMap.setStatus(uri, CacheItem.CacheStatus.ERROR);

                    // extract the error message from the intent
                    String msg = intent.getStringExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.ERROR_MESSAGE");
                    if(msg != null && msg.length() > 0)
                    {
                        // send a broadcast that we had an error, carrying the message as the file
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FILE", msg);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                    {
                        // send a broadcast that we had an error
                        broadcastError();
                    }

                    // check if we were queued
                    if(isCurrent || isQueued(uri))
                    {
                        // stop keeping a queued entry
                        if(queuedUris != null)
                        {
                            queuedUris.remove(uri);
                            if(queuedUris.isEmpty()) queuedUris = null;
                        }

                        // decrement and check the number of active downloads
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // save any cache changes to disk
                            saveIfChanged();

                            // stop the foreground notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // extract information from the intent
                String uri = intent.getStringExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.KEY");
                // The updater reports the uri under KEY and the path under PATH, not FROM_URI and
                // TO_PATH.
                if (uri == null || uri.length() <= 0) return;

                {
                    // extract information from the intent
                    String path = intent.getStringExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.PATH");

                    // check if we should autoplay
                    boolean autoplay = intent.getBooleanExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.AUTOPLAY", false);
                    // The DOWNLOADED broadcast is sent for every key, but only keys in queuedUris
                    // release a download slot. Keys are matched by the KEY extra set when the
                    // updater was started.
                    if (autoplay) {
                        // get the autoplay intent from the fetcher and send it
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // send the pending intent we got off the downloader
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // ignore a cancelled pending intent
                            }
                        }
                    }

                    // only release the foreground state for a queued key
                    if (isQueued(uri))
                    {
                        // stop keeping a queued entry
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) queuedUris = null;
                        }

                        // send a broadcast that we downloaded correctly
                        broadcastDownloaded(uri, path);

                        // decrement and check the number of active downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // save any cache changes to disk
                            saveIfChanged();

                            // stop the foreground notification
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // send a broadcast that we downloaded correctly
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // extract information from the intent
                String uri = intent.getStringExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.KEY");
                if(uri == null || uri.length() <= 0) return;

                // if we aren't tracking a queued key then stop
                if(isQueued(uri))
                {
                    // stop keeping a queued entry
                    if(queuedUris != null)
                    {
                        queuedUris.remove(uri);
                        if(queuedUris.isEmpty()) queuedUris = null;
                    }

                    // decrement and check the number of active downloads
                    activeDownloads--;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        // save any cache changes to disk
                        saveIfChanged();

                        // stop the foreground notification
                        stopForeground(true);
                    }
                }
            }
            else if("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // extract information from the intent
                String uri = intent.getStringExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.KEY");
                if(uri == null || uri.length() <= 0) return;

                // if we aren't tracking a queued key then stop
                if(isQueued(uri))
                {
                    // stop keeping a queued entry
                    if(queuedUris != null)
                    {
                        queuedUris.remove(uri);
                        if(queuedUris.isEmpty()) queuedUris = null;
                    }

                    // decrement and check the number of active downloads
                    activeDownloads--;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        // save any cache changes to disk
                        saveIfChanged();

                        // stop the foreground notification
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Sends the uri in the FILE extra, next to the status name.
     */
    void broadcastStatusChange(String uri, CacheItem.CacheStatus status)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum constant name, so renaming a CacheStatus constant changes
        // what receivers get.
        broadcast.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.STATUS", status.name());
        broadcast.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FILE", uri);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String file, String message)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Loads another cache file only so it can be merged into the current one and then deleted
     * (MERGE_AND_DELETE). Files already marked not found and the current file are skipped.
     */
    @Override
    public final void requestLoad(@NonNull String filename)
    {
        // don't do anything if we have no filename or aren't doing anything
        if(filename.length() <= 0) return;

        // do we know if this file wasn't on disk?
        boolean ignoreIt = false;
        if(filename.length() > 0)
        {
            // do we know if this file wasn't on disk?
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(preferences != null) ignoreIt = preferences.getBoolean("notfound_" + filename, false);
        }

        // if we don't need to ignore this file and it isn't loaded yet
        if(!ignoreIt && !filename.equals(currentFileName))
        {
            // start the loader but don't replace current data
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FILENAME", filename);
            loadIntent.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.MERGE_AND_DELETE", true);
            // loadingFileName is not set here, so these loads are not deduplicated. Their
            // CANCELLED and ERROR results never match loadingFileName and are dropped.
            startService(loadIntent);
        }
    }

    /**
     * Switching files: if a file was already current, its map is registered under the old name and
     * saved, and the new file starts from its own map with no merge. If no file was set yet, the
     * items collected so far are merged into the new file's map.
     */
    @Override
    public final void setCurrentFile(@NonNull String uri)
    {
        // only support safe name values
        if(uri.length() <= 0) return;

        // check if we have a map yet
        if(currentMap != null)
        {
            // do nothing unless the filename changes
            if (uri.equals(currentFileName)) return;

            // make sure we have a filename to save data for
            if (currentFileName != null && currentFileName.length() > 0)
            {
                putCacheMap(currentFileName, currentMap);
                saveToCache(currentFileName);
            }
            else
            {
                // no previous file, so keep the current items in the new map
                activateCache(uri, true);
                return;
            }
        }

        // start loading data from the other cache
        activateCache(uri, false);
    }

    @Override
    public final boolean requestDownload(@NonNull String uri)
    {
        // download the file with no special properties set
        return downloadFile(uri, false, false, null);
    }

    /**
     * Returns true when the uri is already queued, when it is already on disk, or when the
     * downloader was started. Returns false for an empty uri, a missing map or no network. A uri
     * that is already queued returns before the foreground notification, so it is not counted
     * twice in activeDownloads.
     */
    public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent onFinishIntent)
    {
        // check if we have already queued it
        if(isQueued(uri)) return true;

        // make sure we have a map
        if(currentMap == null || uri == null || uri.length() <= 0) return false;

        // check if the file has already been downloaded or not
        if(overwrite == false)
        {
            // check if the file has already been downloaded
            if(currentMap.isDownloaded(uri))
            {
                String path = currentMap.getPath(uri);
                if(new File(path).exists())
                {
                    currentMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
        }

        // make sure we have network connectivity
        if(NetworkUtils.isNetworkAvailable(this) == false) return false;

        // start a foreground notification the first time we try to download a file
        Notification notif = getNotificationBuilder()
                .setContentText("")
                .build();
        // Each pass here adds one to activeDownloads. The count only drops when a DOWNLOADED,
        // CANCELLED or ERROR event arrives for a uri that is current or queued.
        startForegroundNotification(notif);

        // update the status to show that we are queued
        currentMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);

        // create any directories needed for the file
        new File(currentMap.getDirectory()).mkdirs();

        // update the file path to be the name of the temp file
        String tempPath = currentMap.getTempPath(uri);
        // The stored path is switched to the temp path before the intent is built, so TO_PATH
        // below carries the temp path and not the final one.
        currentMap.setPath(uri, tempPath);

        // create an intent to start the downloading
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.TO_PATH", currentMap.getPath(uri));
        downloadIntent.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.AUTOPLAY", autoplay);
        // The downloader echoes this name back as AUDIO_CACHE_FILENAME, and FileDownloaderReceiver
        // compares it with currentFileName. If the current file changes while the download runs,
        // the result is no longer current and goes through AudioCacheUpdater instead.
        downloadIntent.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.TIMESTAMP", System.currentTimeMillis());
        if(onFinishIntent != null) downloadIntent.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.AUTOPLAY_INTENT", onFinishIntent);

        downloadIntent.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.OVERWRITE", false);

        // refuse html pages in place of audio
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        // start the downloading
        startService(downloadIntent);

        // track that we are downloading this uri
        trackQueued(uri);

        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items are sent a cancel. The status changes later, when the
     * downloader's CANCELLED broadcast arrives.
     */
    @Override
    public final void cancelDownload(@NonNull String uri)
    {
        // no map, nothing to do
        if(currentMap == null) return;

        // only cancel with a real uri
        if(uri == null || uri.length() <= 0) return;

        // if we have been queued then cancel the file download
        CacheItem.CacheStatus status = currentMap.getStatus(uri);
        if(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
        {
            // create an intent to start the cancellation
            Intent cancelIntent = new Intent("com.example.mp3sholawatmerdumenyentuhhatioffline.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FROM_URI", uri);
            cancelIntent.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.example.mp3sholawatmerdumenyentuhhatioffline.extra.AUDIO_CACHE_FILENAME", currentFileName);

            // start the cancelling
            startService(cancelIntent);
        }
    }

    /**
     * Returns true when network is available and the item is flagged downloaded, even if the path
     * is empty and nothing is deleted. When the file is already gone, the flag and status are
     * reset at once, without a broadcast.
     */
    @Override
    public final boolean deleteCache(@NonNull String uri)
    {
        // try to get any cached copy of a file
        if(currentMap != null && uri != null && uri.length() > 0)
        {
            // check for network connectivity and if the file is downloaded
            if(NetworkUtils.isNetworkAvailable(this) && currentMap.isDownloaded(uri))
            {
                // get the path to the file and kick off the delete task
                final String path = currentMap.getPath(uri);
                if(path != null && path.length() > 0)
                {
                    // delete the file if it exists
                    File file = new File(path);
                    if(file.exists())
                    {
                        final AudioCacheMap map = currentMap;
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener()
                        {
                            @Override
                            public void onFileDeleted(boolean success)
                            {
                                // check if we successfully deleted the file
                                if(success)
                                {
                                    // reset the cached status for the uri to not downloaded
                                    map.setFlag(uri, false);

                                    // mark the item as ready again
                                    map.setStatus(uri, CacheItem.CacheStatus.READY);

                                    // send a broadcast that we deleted the file
                                    broadcastDeleted(uri, path);
                                }
                                else
                                {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    }
                    else
                    {
                        // reset the cached status for the uri to not downloaded
                        currentMap.setFlag(uri, false);

                        // mark the item as ready again
                        currentMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Each accessor below falls back to an empty result when there is no map.
     */
    @Override
    @NonNull
    public final CacheItem getCacheItem(@NonNull String uri)
    {
        // check if we have a map, if so get the status
        if(currentMap != null) return currentMap.getItem(uri);

        // no map so no status available
        return CacheItem.empty();
    }

    @Override
    public final void setItemCount(@NonNull String uri, int count)
    {
        // check if we have a map
        if(currentMap != null) currentMap.setCount(uri, count);
    }

    @Override
    public final void setItemStatus(@NonNull String uri, @NonNull CacheItem.CacheStatus status)
    {
        // check if we have a map
        if(currentMap != null) currentMap.setStatus(uri, status);
    }

    @Override
    public final void setItemWithStatus(@NonNull String uri, int count, @NonNull CacheItem.CacheStatus status)
    {
        // check if we have a map
        if(currentMap != null) currentMap.setCountWithStatus(uri, count, status);
    }

    @Override
    public final void setItemFlag(@NonNull String uri, boolean downloaded)
    {
        // check if we have a map
        if(currentMap != null) currentMap.setFlag(uri, downloaded);
    }

    @Override
    public final boolean containsItem(@NonNull String uri)
    {
        // check if we have a map, if so get the status
        if(currentMap != null) return currentMap.contains(uri);

        // no map so no status available
        return false;
    }

    @Override
    public final boolean isItemDownloaded(@NonNull String uri)
    {
        // check if we have a map, if so get the status
        if(currentMap != null) return currentMap.isDownloaded(uri);

        // no map so no status available
        return false;
    }

    @Override
    @NonNull
    public final String getItemPath(@NonNull String uri)
    {
        // check if we have a map, if so get the path
        if(currentMap != null) return currentMap.getPath(uri);

        // no map so no path available
        return "";
    }

    @Override
    @NonNull
    public final String getItemName(@NonNull String uri)
    {
        // check if we have a map, if so get the name
        if(currentMap != null) return currentMap.getName(uri);

        // no map so no name available
        return "";
    }

    @Override
    @NonNull
    public final String getCacheDirectory()
    {
        // check if we have a map, if so get the directory name
        if(currentMap != null) return currentMap.getDirectory();

        // no map so no directory available
        return "";
    }
}
