/*
 * Fetches the status page of a live stream's host and turns its single comma-separated line into a
 * StreamMetadata. read builds the page address from the stream URL, downloads the whole body with
 * 15-second timeouts and hands the text to parse. parse strips the surrounding tags, splits off
 * seven fields and fills in the numeric figures. A reply other than 200, a line with too few
 * fields or a non-numeric figure ends in an exception, never a partly filled result.
 */
package com.torvalin.djhaning;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its host's status page, scheme://host:port/7.html: one
 * line "current listeners,status,peak,max,unique,bitrate,title" (the title may hold commas),
 * possibly inside html and body tags.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String> {
    interface Listener {
        void onMetadata(StreamMetadata metadata);
        void onError(String streamUrl, int errorType);
    }

    RemoteTrackInfoTask(Caller caller) {
        super(caller);
    }

    @Override
    StreamMetadata read(String streamUrl) throws Exception {
        URL stream = new URL(streamUrl);
        // Keeps the stream's scheme, host and port but replaces its path with /7.html; a stream
        // URL with no explicit port gives -1, which URL takes as the scheme's default port.
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // getResponseCode sends the request, and only 200 is accepted; any other code becomes
            // an IOException that names the page.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + page);
            }
            // The whole body is gathered as bytes before it is decoded, so a multibyte UTF-8
            // character split across two 4 KB reads still decodes intact.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, count);
                }
            }
            return parse(body.toString("UTF-8"));
        } finally {
            // Runs on success and on every exception, including one thrown from parse.
            connection.disconnect();
        }
    }

    static StreamMetadata parse(String page) throws IOException {
        // Only the tags around the line go; the title keeps whatever it holds.
        String line = page.replaceAll("^(\\s*<[^>]*>)+|(<[^>]*>\\s*)+$", "").trim();
        // A limit of 7 leaves every comma after the sixth inside the title:
        // "12,1,40,100,9,128,Band, Song" gives fields[6] = "Band, Song".
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Not a status line: " + line);
        }
        StreamMetadata metadata = new StreamMetadata(fields[6].trim());
        // Integer.parseInt throws NumberFormatException on a non-numeric figure, and read passes
        // it on unchanged.
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.status = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        return metadata;
    }
}
