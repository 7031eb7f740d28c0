/*
 * execute(source) runs doInBackground on a worker thread; AsyncTask then calls onPostExecute on
 * the main thread, which reports failure as onStatus(message, -1) followed by onMetadata(null),
 * and success as onMetadata alone.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of one source, a file path or an http(s) URL, off the main thread and
 * answers on the main thread. A cancelled loader answers nothing.
 */
public class AudioMetadataLoader extends AsyncTask<String, Void, AudioMetadata> {

    interface Listener {
        void onMetadata(AudioMetadata metadata);

        /**
         * Code -1: reading failed; onMetadata(null) follows.
         */
        void onStatus(String message, int code);
    }

    private final Listener listener;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask orders.
     */
    private String errorMessage;

    public AudioMetadataLoader(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioMetadata doInBackground(final String... sources) {
        final String source = sources[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // URLs use the overload with a header map, here empty; anything else is handed over as
            // a local path.
            if (source.startsWith("http://") || source.startsWith("https://")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            return new AudioMetadata(retriever);
        } catch (RuntimeException e) {
            errorMessage = e.getMessage();
            return null;
        } finally {
            // Released on both paths; AudioMetadata has already copied the tags.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final AudioMetadata metadata) {
        if (metadata == null) {
            // errorMessage may be null when the exception had no message.
            listener.onStatus(errorMessage, -1);
        }
        listener.onMetadata(metadata);
    }
}
