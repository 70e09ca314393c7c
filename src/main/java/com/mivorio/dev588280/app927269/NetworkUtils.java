package com.mivorio.dev588280.app927269;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

public final class NetworkUtils {

    public interface ProgressListener {
        /** Bytes between two onProgress calls; asked after setTotalBytes. */
        int getProgressInterval();

        /** Returns true to cancel the transfer. */
        boolean onProgress(long bytes);

        /** The Content-Length, or 0 when the server does not send one. */
        void setTotalBytes(long total);
    }

    private NetworkUtils() {
    }

    /**
     * Opens and connects an HTTP(S) GET. Never returns null: a non-2xx answer is thrown as an
     * IOException whose message names the status, and so is a URL that is not HTTP(S).
     *
     * @param headers further request headers, or null
     */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        HttpURLConnection con = (HttpURLConnection) connection;
        con.setConnectTimeout(connectTimeoutMs);
        con.setReadTimeout(readTimeoutMs);
        if (accept != null) {
            con.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                con.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        int code = con.getResponseCode();
        if (code < 200 || code >= 300) {
            String message = "HTTP " + code + " " + con.getResponseMessage();
            con.disconnect();
            throw new IOException(message);
        }
        return con;
    }

    /**
     * Compares the media type of the response, without parameters such as charset and ignoring
     * case, with each type given. A response without a Content-Type matches none.
     */
    public static boolean isContentTypeIn(HttpURLConnection con, Collection<String> types) {
        String contentType = con.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim();
        for (String type : types) {
            if (contentType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the body into "file.part" and renames it to file when complete, so a failed or
     * cancelled transfer never leaves a partial file under the final name. A cancel (onProgress
     * returning true) deletes the part file and returns normally; the caller knows it cancelled.
     * The connection is disconnected in every case.
     */
    public static void downloadToFile(HttpURLConnection con, File file, ProgressListener listener) throws IOException {
        File part = new File(file.getPath() + ".part");
        boolean done = false;
        try {
            long total = con.getContentLength();
            listener.setTotalBytes(Math.max(total, 0));
            long interval = Math.max(listener.getProgressInterval(), 1);
            long nextReport = interval;
            long bytes = 0;
            boolean cancelled = false;
            InputStream in = con.getInputStream();
            try {
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16 * 1024];
                    int n;
                    while (!cancelled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        if (bytes >= nextReport) {
                            nextReport = bytes + interval;
                            cancelled = listener.onProgress(bytes);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (!cancelled) {
                if (!part.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                done = true;
            }
        } finally {
            if (!done) {
                part.delete();
            }
            con.disconnect();
        }
    }
}
