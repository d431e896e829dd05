/*
 * Stand-in audio host: NOT part of the app. A small HTTP server on localhost that plays the part of
 * the remote audio host the shipped track arrays point at, so the app can be run and tested on this
 * machine. It serves
 *   /audio/<name>  the audio files of a folder (audio/wav, audio/ogg, audio/mpeg),
 *   /playlist.m3u  an #EXTM3U listing those files at its own host:port,
 *   /live          an endless stream (the first WAV of the folder, repeated), counting listeners,
 *   /7.html        the stream's status line "current listeners,status,peak,max,unique,bitrate,title"
 *                  with figures it counts from its own /live connections.
 * A folder without audio gets two 1-second tones (track1.wav, track2.wav) written by this code.
 * Run: java com.torvalin.djhaning.stubs.AudioHost [port [folder]]
 *      (port also by -Daudiohost.port, default 8765; folder default target/audiohost)
 */
package com.torvalin.djhaning.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioHost {
    /** The "max listeners" figure of the status line. */
    public int maxListeners = Integer.getInteger("audiohost.maxListeners", 32);

    private final File audioDir;
    private final HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;
    private int currentListeners, peakListeners;
    private final Set<String> uniqueListeners = new HashSet<>();

    public AudioHost(int port, File audioDir) throws IOException {
        this.audioDir = audioDir;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/audio/", this::serveFile);
        server.createContext("/playlist.m3u", this::servePlaylist);
        server.createContext("/live", this::serveLive);
        server.createContext("/7.html", this::serveStatus);
    }

    public void start() throws IOException {
        audioDir.mkdirs();
        if (audioFiles().length == 0) {
            writeTone(new File(audioDir, "track1.wav"), 440);
            writeTone(new File(audioDir, "track2.wav"), 660);
        }
        running = true;
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        running = false;
        server.stop(0);
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("audiohost.port", 8765);
        File dir = new File(args.length > 1 ? args[1] : "target/audiohost");
        AudioHost host = new AudioHost(port, dir);
        host.start();
        System.out.println("Stand-in audio host on http://localhost:" + host.getPort() + "/ serving " + dir);
    }

    private File[] audioFiles() {
        File[] files = audioDir.listFiles((dir, name) -> contentType(name) != null);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        return null;
    }

    private static String title(File file) {
        String name = file.getName();
        return name.substring(0, name.lastIndexOf('.'));
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/audio/".length());
        File file = new File(audioDir, name);
        if (name.contains("/") || contentType(name) == null || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
    }

    private void servePlaylist(HttpExchange exchange) throws IOException {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (File file : audioFiles()) {
            byte[] wav = file.getName().toLowerCase().endsWith(".wav") ? Files.readAllBytes(file.toPath()) : null;
            int seconds = wav != null && byteRate(wav) > 0 ? Math.max(1, (wav.length - 44) / byteRate(wav)) : -1;
            m3u.append("#EXTINF:").append(seconds).append(',').append(title(file)).append('\n');
            m3u.append("http://localhost:").append(getPort()).append("/audio/").append(file.getName()).append('\n');
        }
        send(exchange, 200, "audio/x-mpegurl", m3u.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The first WAV of the folder (else the first file), which /live streams. */
    private File liveFile() {
        File[] files = audioFiles();
        for (File file : files) {
            if (file.getName().toLowerCase().endsWith(".wav")) {
                return file;
            }
        }
        return files.length > 0 ? files[0] : null;
    }

    private void serveLive(HttpExchange exchange) throws IOException {
        File file = liveFile();
        if (file == null) {
            send(exchange, 404, "text/plain", "No stream".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        boolean wav = file.getName().toLowerCase().endsWith(".wav");
        int byteRate = wav ? byteRate(bytes) : 16000;
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            int start = 0;
            if (wav) {
                // A streamed WAV: sizes unknown (0xFFFFFFFF), then the samples over and over.
                byte[] header = Arrays.copyOf(bytes, 44);
                Arrays.fill(header, 4, 8, (byte) 0xFF);
                Arrays.fill(header, 40, 44, (byte) 0xFF);
                out.write(header);
                start = 44;
            }
            int pos = start;
            while (running) {
                int count = Math.min(4096, bytes.length - pos);
                out.write(bytes, pos, count);
                out.flush();
                pos = pos + count >= bytes.length ? start : pos + count;
                Thread.sleep(Math.max(1, count * 1000L / Math.max(1, byteRate)));
            }
        } catch (IOException | InterruptedException ex) {
            // the listener went away or the host stopped
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        File file = liveFile();
        int bitrate = 0;
        if (file != null && file.getName().toLowerCase().endsWith(".wav")) {
            bitrate = byteRate(Files.readAllBytes(file.toPath())) * 8 / 1000;
        }
        String line;
        synchronized (this) {
            line = currentListeners + ",1," + peakListeners + "," + maxListeners + "," + uniqueListeners.size()
                    + "," + bitrate + "," + (file != null ? title(file) : "");
        }
        send(exchange, 200, "text/html", line.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Bytes per second from a WAV header (offset 28, little endian). */
    private static int byteRate(byte[] wav) {
        if (wav.length < 44) {
            return 0;
        }
        return (wav[28] & 0xFF) | (wav[29] & 0xFF) << 8 | (wav[30] & 0xFF) << 16 | (wav[31] & 0xFF) << 24;
    }

    /** Writes one second of a sine tone: 8 kHz, 16-bit mono PCM (128 kbps). */
    static void writeTone(File file, int hertz) throws IOException {
        int rate = 8000;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < rate; ++i) {
            short sample = (short) (Math.sin(2 * Math.PI * hertz * i / rate) * 12000);
            data.write(sample & 0xFF);
            data.write((sample >> 8) & 0xFF);
        }
        byte[] pcm = data.toByteArray();
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, 36 + pcm.length, 4);
        wav.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, 16, 4);
        writeInt(wav, 1, 2);          // PCM
        writeInt(wav, 1, 2);          // mono
        writeInt(wav, rate, 4);
        writeInt(wav, rate * 2, 4);   // byte rate
        writeInt(wav, 2, 2);          // block align
        writeInt(wav, 16, 2);         // bits per sample
        wav.write("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, pcm.length, 4);
        wav.write(pcm);
        Files.write(file.toPath(), wav.toByteArray());
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; ++i) {
            out.write((value >> (8 * i)) & 0xFF);
        }
    }
}
