package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download that finished after its cache file stopped being the current
 * one: the item KEY is flagged downloaded, with status DOWNLOADED and path PATH, in the map of the
 * file AUDIO_CACHE_FILENAME (the registered one, else the one read from disk), and that map is
 * written back to the file. It answers SAVED with KEY and PATH, echoing AUTOPLAY and
 * AUTOPLAY_INTENT; CANCELLED when the file is neither registered nor on disk (it was merged away
 * or deleted, so it is not made again); ERROR when reading or writing fails. It is started with
 * startForegroundService, so it goes to the foreground for each intent.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.example.mp3sholawatmerdumenyentuhhatioffline.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = PREFIX + "AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    /** Apart from the ids of the other cache services' notifications. */
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);

        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) map = AudioCacheMap.load(this, filename);

            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.setPath(key, path);
            map.save(this, filename);
        } catch (FileNotFoundException e) {
            result = "CANCELLED";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
        broadcast.putExtra(EXTRA_KEY, key);
        broadcast.putExtra(EXTRA_PATH, path);
        broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
