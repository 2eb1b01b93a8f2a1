/*
 * Sends one JSON payload by HTTP POST on a new thread for each send call, so the caller never
 * waits on the network. The request carries the payload as UTF-8 JSON text and an X-Compressed
 * header of "true" or "false". Any failure is caught inside the thread and only logged at debug
 * priority, including a status other than 200, so the caller never learns of it.
 */
package network;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import logging.Logger;
import org.json.JSONObject;
import telemetry.MagnesSettings;

/**
 * POSTs one payload as JSON on a thread of its own. The header X-Compressed tells the server
 * whether the payload's data is gzip-compressed and Base64-encoded.
 */
public class UploadTask {
    private final String url;
    private final JSONObject payload;
    private final boolean compressed;

    public UploadTask(String url, JSONObject payload, boolean compressed, MagnesSettings settings, Handler handler) {
        this.url = url;
        this.payload = payload;
        this.compressed = compressed;
    }

    /**
     * Each call starts its own thread, so calling it twice sends the payload twice.
     */
    public void send() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("X-Compressed", String.valueOf(compressed));
                    // Closing the stream finishes the request body before getResponseCode sends
                    // the request and waits for the status.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int status = connection.getResponseCode();
                    connection.disconnect();
                    // Any status but 200, even another 2xx such as 204, becomes an IOException so
                    // it reaches the same log call as network errors.
                    if (status != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + status + " from " + url);
                    }
                } catch (Exception e) {
                    Logger.log(UploadTask.class, Log.DEBUG, e);
                }
            }
        }).start();
    }
}
