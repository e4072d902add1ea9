package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one uri over HTTP to a path for each intent, one at a time on the worker thread, and
 * reports DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR as local broadcasts that echo
 * the uri, path and cache file name. CANCEL is acted on in onStartCommand on the main thread, so
 * it reaches a transfer in progress and the downloads queued behind it: a download is cancelled
 * when a CANCEL for its uri is not older than the download's TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.example.mp3sholawatmerdumenyentuhhatioffline.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** Milliseconds between two PROGRESS broadcasts of one transfer. */
    private static final long PROGRESS_INTERVAL = 250;

    /**
     * Time of the latest CANCEL for each uri. Written on the main thread, read by the transfer on
     * the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The CANCEL intent still goes to super and is queued, but onHandleIntent does nothing with
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;

        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (uri == null || path == null) {
            sendError(intent, "Missing uri or path");
            return;
        }
        if (isCancelled(uri, timestamp)) {
            send(broadcast(intent, "CANCELLED"));
            return;
        }
        send(broadcast(intent, "DOWNLOADING"));

        File file = new File(path);
        boolean writing = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            // refuse answers of an unacceptable type, such as an html page in place of audio
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptable != null) {
                String mimeType = type.split(";")[0].trim();
                for (String refused : unacceptable) {
                    if (refused.equalsIgnoreCase(mimeType)) {
                        sendError(intent, "Unacceptable MIME type " + mimeType + " for " + uri);
                        return;
                    }
                }
            }

            // 0 when the server doesn't tell the size
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastProgress = 0;
            boolean cancelled = false;
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            InputStream in = connection.getInputStream();
            writing = true;
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        sendProgress(intent, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if (cancelled) {
                file.delete();
                send(broadcast(intent, "CANCELLED"));
                return;
            }
            sendProgress(intent, done, total);

            Intent downloaded = broadcast(intent, "DOWNLOADED");
            downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            send(downloaded);
        } catch (IOException e) {
            // drop what was written of the file
            if (writing) file.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** A broadcast of the given kind carrying the uri, path and cache file name of the download. */
    private static Intent broadcast(Intent download, String kind) {
        Intent broadcast = new Intent(BROADCAST + kind);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, download.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        broadcast.putExtra(EXTRA_FROM_URI, download.getStringExtra(EXTRA_FROM_URI));
        broadcast.putExtra(EXTRA_TO_PATH, download.getStringExtra(EXTRA_TO_PATH));
        return broadcast;
    }

    private void sendProgress(Intent download, long done, long total) {
        Intent progress = broadcast(download, "PROGRESS");
        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
        progress.putExtra(EXTRA_TOTAL_BYTES, total);
        send(progress);
    }

    private void sendError(Intent download, String message) {
        Intent error = broadcast(download, "ERROR");
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(error);
    }

    private void send(Intent broadcast) {
        broadcastManager.sendBroadcast(broadcast);
    }
}
