package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a background thread and tells the listener on the main thread whether all of
 * them are gone. A file that is already missing counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteListener {
        void onFileDeleted(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            if (!file.delete() && file.exists()) success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) listener.onFileDeleted(success);
    }
}
