/*
 * Stand-in for the telemetry collection server, which can't be had here. It takes each POSTed
 * payload, answers 200, decodes the data when the X-Compressed header says it is gzip-compressed
 * and Base64-encoded, and prints one line per upload: its tag, pairing id and data.
 *
 * Run: java stubs/Collector.java 8090
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class Collector {
    /** The payload builders write the pairing id first, then the data under the module's tag. */
    private static final Pattern PAYLOAD = Pattern.compile("\\{\"pairing_id\":\"([^\"]*)\",\"(\\w+)\":(.*)}", Pattern.DOTALL);

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            Matcher payload = PAYLOAD.matcher(body);
            try {
                if (!payload.matches()) {
                    throw new IllegalArgumentException("no pairing id and tag");
                }
                String data = payload.group(3);
                if (Boolean.parseBoolean(exchange.getRequestHeaders().getFirst("X-Compressed"))) {
                    byte[] gzip = Base64.getDecoder().decode(data.replace("\"", "").replace("\\/", "/"));
                    data = new String(new GZIPInputStream(new ByteArrayInputStream(gzip)).readAllBytes(), StandardCharsets.UTF_8);
                }
                System.out.println("tag=" + payload.group(2) + " pairing_id=" + payload.group(1) + " data=" + data);
            } catch (Exception e) {
                System.out.println("unreadable upload (" + e + "): " + body);
            }
        });
        server.start();
        System.out.println("collector listening on 127.0.0.1:" + args[0]);
    }
}
