package com.MiraLor.coldplay.allsongsoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and tells its listener on the main thread whether
 * all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that is already absent counts as deleted. The &= does not short-circuit, so
            // every path is tried after a failure.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onDeleteResult(success);
        }
    }
}
