/*
 * Each download writes into a sibling .part file and renames it onto the target only after the
 * whole body has arrived, so the target path never holds a partial body. Start requests queue for
 * the worker thread. A cancel intent is also seen at once on the main thread, which records a
 * cancel time per URI in cancelTimes; the worker polls that map between reads. The outcome of each
 * request is reported as one of DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, built by
 * result, so a receiver can match it to its request by the copied extras.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

import android.app.IntentService;
import android.content.Intent;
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
 * IntentService that fetches one URL to one path per intent, on its worker thread. Progress and
 * results go out as local broadcasts that carry the request's extras, so AudioCacheService can
 * route them. A cancel is handled in onStartCommand so that it reaches the transfer in progress.
 */
public class FileDownloader extends IntentService {

    /**
     * Senders and receivers must build exactly these action and extra strings, so changing a
     * prefix breaks every caller that starts this service or listens to its broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.example.berbeza_kasta.kalia_siska.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String ACTION_CANCEL = "com.example.berbeza_kasta.kalia_siska.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.example.berbeza_kasta.kalia_siska.FileDownloader.broadcast.";

    /**
     * Time of the latest cancel of each URI. A download requested at or before that time is
     * cancelled; one requested later goes ahead.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread when the intent arrives, ahead of downloads still waiting
        // in the queue, so the cancel time is recorded while a transfer of the same URI may still
        // be reading.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // Without a TIMESTAMP extra the cancel uses the current time, so it stops every
                // download of that URI requested up to now. A later cancel of the same URI
                // replaces the earlier time.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel intent is still passed on and queued like any other, and onHandleIntent then
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent, as a restarted service may get, and the queued cancel both end here with
        // no work and no broadcast.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // TO_PATH must be present, because new File(null) throws NullPointerException.
        final File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // Without OVERWRITE, an existing target counts as already downloaded, and no connection is
        // opened.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
            broadcastManager.sendBroadcast(result(intent, "DOWNLOADED"));
            return;
        }
        // Bytes go to the .part file first, so a failed or cancelled transfer leaves the target
        // path untouched.
        final File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status of 400 or more becomes an IOException whose message holds the code and
            // reason, for example "HTTP 404 Not Found", and the catch below reports it as ERROR.
            final int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // The content type is lowercased but the listed types are not, so entries must be
            // lowercase. Prefix matching lets an entry "text/html" also reject "text/html;
            // charset=utf-8".
            if (contentType != null && unacceptableMimeTypes != null) {
                for (final String mimeType : unacceptableMimeTypes) {
                    if (contentType.toLowerCase().startsWith(mimeType)) {
                        throw new IOException("Unacceptable MIME type " + contentType);
                    }
                }
            }
            // getContentLength gives -1 when the reply has no length, as with a chunked body, and
            // that -1 is passed on unchanged as TOTAL_BYTES.
            final long total = connection.getContentLength();
            broadcastManager.sendBroadcast(result(intent, "DOWNLOADING"));
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                final byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked before every read, so a cancel takes effect within one
                // 8192-byte read. The streams are closed by try-with-resources whichever way the
                // loop ends.
                while (!isCancelled(intent) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // Sends one PROGRESS broadcast per read with the running total. For example, a
                    // 20000-byte body read in full chunks reports 8192, 16384 and 20000, though a
                    // read may return fewer bytes and so produce more steps.
                    broadcastManager.sendBroadcast(result(intent, "PROGRESS")
                            .putExtra(EXTRA_PROGRESS_BYTES, progress).putExtra(EXTRA_TOTAL_BYTES, total));
                }
            }
            // This is checked again because a loop stopped by a cancel and one that reached end of
            // stream look the same here. A cancel that arrives right after the last read also
            // discards the finished body.
            if (isCancelled(intent)) {
                partFile.delete();
                broadcastManager.sendBroadcast(result(intent, "CANCELLED"));
            } else if (partFile.renameTo(file)) {
                broadcastManager.sendBroadcast(result(intent, "DOWNLOADED"));
            } else {
                throw new IOException("Unable to write " + file);
            }
        } catch (IOException e) {
            // Deleting the .part file on any IOException, even one thrown before the file was
            // created, keeps partial data from staying on disk.
            partFile.delete();
            broadcastManager.sendBroadcast(result(intent, "ERROR").putExtra(EXTRA_ERROR_MESSAGE, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A result broadcast carrying the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
     * AUTOPLAY, AUTOPLAY_INTENT among them).
     */
    private static Intent result(final Intent request, final String name) {
        // putExtras copies every extra of the request, including FROM_URI, TIMESTAMP and any
        // extras the caller added, into the broadcast.
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private boolean isCancelled(final Intent intent) {
        final Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA_FROM_URI));
        // A cancel time at or after the request's TIMESTAMP cancels it. A request without
        // TIMESTAMP reads 0, so any recorded cancel of its URI stops it. For example, a cancel at
        // 1000 stops a request stamped 900 but not one stamped 1100.
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    }
}
