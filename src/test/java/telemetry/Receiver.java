/*
 * Runs an HTTP server at the host and port of telemetry.url and queues each POSTed upload for the
 * tests to poll. When the X-Compressed header is true, the handler decodes each of td, ts and s
 * from Base64 and gunzips it back into a JSON array. It then adds a compressed flag, so tests can
 * assert on plain data either way.
 */
package telemetry;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Takes the uploads POSTed to telemetry.url, a receiver on this machine for the tests. */
final class Receiver {
    private final HttpServer server;
    private final BlockingQueue<JSONObject> uploads = new LinkedBlockingQueue<JSONObject>();

    Receiver() throws Exception {
        URI url = URI.create(Constants.Server.Url.PRODUCTION_JSON_URL);
        // The URL needs an explicit port: without one, getPort returns -1 and InetSocketAddress
        // rejects it with IllegalArgumentException.
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        // The root context matches every path, so any path under the host reaches this handler.
        server.createContext("/", exchange -> {
            try {
                JSONObject upload = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                boolean compressed = Boolean.parseBoolean(exchange.getRequestHeaders().getFirst("X-Compressed"));
                for (String tag : new String[] {"td", "ts", "s"}) {
                    if (compressed && upload.has(tag)) {
                        upload.put(tag, decode(upload.getString(tag)));
                    }
                }
                upload.put("compressed", compressed);
                uploads.add(upload);
                // A length of -1 sends the status with no response body.
                exchange.sendResponseHeaders(200, -1);
            } catch (Exception e) {
                // Unreadable JSON or a bad encoding gets a 400, which the upload thread turns into
                // a logged IOException.
                exchange.sendResponseHeaders(400, -1);
            }
            exchange.close();
        });
        server.start();
    }

    private static JSONArray decode(String data) throws Exception {
        byte[] gzip = Base64.getDecoder().decode(data);
        return new JSONArray(new String(new GZIPInputStream(new ByteArrayInputStream(gzip)).readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The next upload within the given seconds, its data decoded, or null. */
    JSONObject next(long seconds) throws InterruptedException {
        return uploads.poll(seconds, TimeUnit.SECONDS);
    }

    void stop() {
        server.stop(0);
    }
}
