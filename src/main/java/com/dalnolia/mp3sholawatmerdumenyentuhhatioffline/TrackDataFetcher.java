package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Resolves a track's source into a local file on a worker thread and answers on the main thread.
 * A source is one of the app's assets, named file:///android_asset/NAME; it is copied to the
 * cache directory, where MediaPlayer and MediaMetadataRetriever read it.
 */
final class TrackDataFetcher {

    interface PlaybackListener {
        void onTrackDataLoaded(TrackData trackData);

        void onError(String message, int code);
    }

    /** The source is missing or unreadable. */
    static final int ERROR_UNREADABLE = -1;
    /** The source is of a kind this fetcher cannot handle. */
    static final int ERROR_UNSUPPORTED = -3;

    private static final String ASSET_PREFIX = "file:///android_asset/";

    /** One worker for all fetchers, so requests are served in the order they are made. */
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    TrackDataFetcher(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Answers the listener, then runs then, both on the main thread. */
    void fetch(final String source, final PlaybackListener listener, final Runnable then) {
        WORKER.execute(() -> {
            Runnable answer;
            try {
                File file = resolve(source);
                answer = file != null
                        ? () -> listener.onTrackDataLoaded(new TrackData(file.getPath()))
                        : () -> listener.onError(context.getString(R.string.unsupported_source, source), ERROR_UNSUPPORTED);
            } catch (IOException e) {
                answer = () -> listener.onError(context.getString(R.string.unreadable_source, source), ERROR_UNREADABLE);
            }
            final Runnable result = answer;
            main.post(() -> {
                result.run();
                then.run();
            });
        });
    }

    /**
     * Reads artist, album and genre from the source's file. Failure runs on the main thread when
     * the source cannot be resolved or read.
     */
    void readInfo(final String source, final TrackInfoCallback callback, final Runnable failure) {
        WORKER.execute(() -> {
            try {
                File file = resolve(source);
                if (file == null) throw new IOException(source);
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(file.getPath());
                    final TrackInfo info = new TrackInfo(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                    main.post(() -> callback.onTrackInfo(info));
                } finally {
                    retriever.release();
                }
            } catch (IOException | RuntimeException e) {
                main.post(failure);
            }
        });
    }

    /** The source's file, or null for a source that is not an asset. */
    private File resolve(String source) throws IOException {
        if (source == null || !source.startsWith(ASSET_PREFIX)) return null;
        String name = source.substring(ASSET_PREFIX.length());
        File file = new File(context.getCacheDir(), new File(name).getName());
        try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
        return file;
    }
}
