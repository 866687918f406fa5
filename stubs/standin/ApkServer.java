/*
 * Stand-in for the server that the customer app's APK is downloaded from (it can't be had here):
 * the JDK's HTTP server on loopback, serving one file read anew on each request, with an ETag made
 * from its content; a request whose If-None-Match carries that ETag gets 304.
 */
package standin;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

public class ApkServer implements AutoCloseable {

    private final HttpServer server;
    public volatile Path file;
    /** Each request: its If-None-Match (or "") and the answer's status code. */
    public final List<String> log = new ArrayList<>();

    public ApkServer(Path file) throws IOException {
        this.file = file;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/DemoShop.apk";
    }

    /** The app's setting for the APK's address (by default the app's own fixed address). */
    public static void pointAppAt(String url) {
        RuntimeEnvironment.getApplication().getSharedPreferences("hd_adb_otg_keys", Context.MODE_PRIVATE)
                .edit().putString("customer_apk_url", url).commit();
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body = Files.readAllBytes(file);
        String etag;
        try {
            etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body)) + "\"";
        } catch (Exception e) {
            throw new IOException(e);
        }
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        boolean unchanged = etag.equals(ifNoneMatch);
        synchronized (log) {
            log.add((ifNoneMatch == null ? "none" : ifNoneMatch) + " -> " + (unchanged ? 304 : 200));
        }
        exchange.getResponseHeaders().set("ETag", etag);
        if (unchanged) {
            exchange.sendResponseHeaders(304, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
