/*
 * doInBackground fetches the status page, parses it with ShoutcastInfo.extractShoutcastInfo and
 * records in errorCode why a null result came back. onPostExecute then reports that error together
 * with the URL, and passes the result, including null, to the listener. The url and errorCode
 * fields carry state from the worker thread to the main-thread callback, so one task instance
 * serves one request.
 */
package com.mivorio.dev588280.app927269;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page, /7.html on the stream's host and port.
 */
public class ShoutcastInfoTask extends MetadataTask<String, ShoutcastInfo> {

    private String url;
    private int errorCode;

    public ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        final String page;
        try {
            page = fetch(new URL(new URL(url), "/7.html"));
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        }
        final ShoutcastInfo info = ShoutcastInfo.extractShoutcastInfo(page);
        if (info == null) {
            errorCode = ERROR_UNREADABLE;
        }
        return info;
    }

    static String fetch(URL pageUrl) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        // A SHOUTcast server sends its status page only to a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        try {
            // Any status other than 200 becomes an IOException, which doInBackground reports as
            // ERROR_CONNECTION.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            // On failure the listener gets onError first, then onShoutcastInfo with null.
            listener.onError(url, errorCode);
        }
        listener.onShoutcastInfo(info);
    }
}
