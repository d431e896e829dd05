/*
 * Downloads one uri to one file per start intent on the IntentService worker thread. It broadcasts
 * DOWNLOADING, then repeated PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying the
 * request's own extras so receivers can tell requests apart. Cancellation works by uri and time: a
 * CANCEL intent records a timestamp in cancelTimes on the main thread, and the worker polls
 * isCancelled before connecting and before each read. A file is opened only after the status and
 * content-type checks pass, and a write that does not finish deletes the file.
 */
package com.torvalin.djhaning;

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
 * {@link IntentService} that downloads FROM_URI to TO_PATH over HTTP, one request at a time, and
 * reports by local broadcast. Each broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of every extra key, in requests and in broadcasts alike; broadcast actions append the
     * result name to BROADCAST.
     */
    private static final String EXTRA = "com.torvalin.djhaning.extra.";
    private static final String BROADCAST = "com.torvalin.djhaning.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.torvalin.djhaning.FileDownloader.action.CANCEL";
    /**
     * Minimum gap between PROGRESS broadcasts; the final progress is sent regardless.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    private LocalBroadcastManager localBroadcaster;

    /** Per uri, the time of its latest cancel; requests made up to then are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requests run one at a time on the worker thread, so a cancel is recorded here on the
        // main thread, where it reaches the running download and those still queued.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // A cancel without TIMESTAMP records Long.MAX_VALUE, which cancels every request
                // for that uri, queued or made later.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
            }
        }
        // The cancel intent still reaches the worker queue, where onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A missing source or destination is an ERROR without a message extra.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            localBroadcaster.sendBroadcast(result(intent, "ERROR"));
            return;
        }
        // A request cancelled while it was queued reports CANCELLED without opening a connection.
        if (isCancelled(intent)) {
            localBroadcaster.sendBroadcast(result(intent, "CANCELLED"));
            return;
        }
        localBroadcaster.sendBroadcast(result(intent, "DOWNLOADING"));

        File file = new File(toPath);
        HttpURLConnection connection = null;
        boolean writing = false;
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // 15 s to connect and 30 s per read; a timeout surfaces as an IOException and so as an
            // ERROR broadcast.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Any status outside 2xx is an ERROR; nothing has been written, so there is no file to
            // remove.
            if (code < 200 || code >= 300) {
                sendError(intent, getString(R.string.download_error_http, code, fromUri));
                return;
            }
            String contentType = connection.getContentType();
            if (isUnacceptable(contentType,
                    intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                sendError(intent, getString(R.string.download_error_type, contentType, fromUri));
                return;
            }
            // getContentLength gives -1 for an unknown length, so total is clamped to 0, which
            // stands for unknown.
            long total = Math.max(connection.getContentLength(), 0);

            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            InputStream in = connection.getInputStream();
            // Set before the file is opened, so from here any failure or cancel deletes the file
            // in the outer finally.
            writing = true;
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long lastProgress = 0;
                int n;
                // Cancel is checked before each read, so it takes effect within one 8 KB buffer.
                while (!isCancelled(intent) && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first read always reports. After that,
                    // reads 100 ms and 260 ms after a report send only the second.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        sendProgress(intent, done, total);
                    }
                }
                // A cancel that arrives after the last read still counts, so the download reports
                // CANCELLED and the file is deleted.
                complete = !isCancelled(intent);
                if (complete) {
                    sendProgress(intent, done, total);
                }
            } finally {
                out.close();
                in.close();
            }

            if (complete) {
                localBroadcaster.sendBroadcast(result(intent, "DOWNLOADED"));
            } else {
                localBroadcaster.sendBroadcast(result(intent, "CANCELLED"));
            }
        } catch (IOException e) {
            String reason = e.getMessage();
            // When the exception has no message, its class name is used instead.
            sendError(intent, getString(R.string.download_error, fromUri,
                    (reason != null) ? reason : e.getClass().getSimpleName()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // A partial file is not left behind.
            if (writing && !complete) {
                file.delete();
            }
        }
    }

    /**
     * A request is cancelled when its TIMESTAMP is not later than the recorded cancel time; a
     * request without TIMESTAMP counts as 0. Example: a cancel at 500 stops requests stamped 400
     * or 500, but not one stamped 600.
     */
    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    /** True when the content type, without its parameters, is one of the refused types. */
    private static boolean isUnacceptable(String contentType, ArrayList<String> refused) {
        if (contentType == null || refused == null) {
            return false;
        }
        // Example: "text/html; charset=utf-8" becomes "text/html" and matches a refused
        // "TEXT/HTML".
        String type = contentType;
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        type = type.trim();
        for (String r : refused) {
            if (type.equalsIgnoreCase(r)) {
                return true;
            }
        }
        return false;
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent anIntent = result(request, "PROGRESS");
        anIntent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        anIntent.putExtra(EXTRA + "TOTAL_BYTES", total);
        localBroadcaster.sendBroadcast(anIntent);
    }

    private void sendError(Intent request, String message) {
        Intent anIntent = result(request, "ERROR");
        anIntent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        localBroadcaster.sendBroadcast(anIntent);
    }

    private static Intent result(Intent request, String name) {
        Intent anIntent = new Intent();
        anIntent.setAction(BROADCAST + name);
        anIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all request extras, so every broadcast carries FROM_URI, TO_PATH and whatever
        // else the caller set.
        anIntent.putExtras(request);
        return anIntent;
    }
}
