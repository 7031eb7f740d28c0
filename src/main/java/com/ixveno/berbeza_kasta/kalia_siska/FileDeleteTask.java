/*
 * Runs one file deletion on an AsyncTask worker thread and hands the boolean outcome to a listener
 * on the main thread.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread, then reports on the main
 * thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onDeleteResult(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(final FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used. File.delete returns false both when the file is absent and
        // when it cannot be removed, so the listener cannot tell these cases apart.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        listener.onDeleteResult(success);
    }
}
