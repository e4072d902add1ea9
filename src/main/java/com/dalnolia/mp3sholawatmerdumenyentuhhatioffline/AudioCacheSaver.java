package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered for a file name (AudioCacheService.getCacheMap) to the app's file of
 * that name and answers SAVED, or ERROR when there is no such map or the write fails. It is
 * started with startForegroundService, so it goes to the foreground for each intent and leaves
 * it when the last one is done.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FILENAME";
    private static final String BROADCAST = "com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCacheSaver.broadcast.";
    /** Apart from the ids of the other cache services' notifications. */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The plain notification of the cache services that work in the foreground. */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
