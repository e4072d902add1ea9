package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file of a name into a new map and registers it under that name with
 * AudioCacheService.putCacheMap before answering LOADED, so receivers find it there. A missing file
 * answers FILE_NOT_FOUND and a failed read ERROR. Every answer echoes FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.mp3sholawatmerdumenyentuhhatioffline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.mp3sholawatmerdumenyentuhhatioffline.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.example.mp3sholawatmerdumenyentuhhatioffline.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        String result;
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
