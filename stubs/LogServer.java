// Stand-in for the log server that LogUploader posts to (https://logs.upload.example/log/app), which
// can't be reached here. JDK only, on 127.0.0.1: it takes POSTs on /log/app, gunzips a body sent with
// Content-Encoding: gzip, prints each text with its SESSION-ID and LOG-ID, keeps it for its caller and
// answers {"err":0}. Run it alone as: java stubs/LogServer.java PORT
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;

public class LogServer {

    /** One request as it arrived: its headers and its text, gunzipped where it was sent gzipped. */
    public record Upload(String sessionId, String logId, boolean gzip, String text) {
    }

    public final BlockingQueue<Upload> received = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public LogServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/log/app", this::handle);
        server.start();
    }

    /** The address to give the uploader in the system property log.upload.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/log/app";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        InputStream body = gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody();
        Upload upload = new Upload(exchange.getRequestHeaders().getFirst("SESSION-ID"),
                exchange.getRequestHeaders().getFirst("LOG-ID"), gzip,
                new String(body.readAllBytes(), StandardCharsets.UTF_8));
        System.out.println("[LogServer] SESSION-ID " + upload.sessionId() + " LOG-ID " + upload.logId()
                + (gzip ? " (gzip)" : "") + ":\n" + upload.text());

        byte[] answer = "{\"err\":0}\n".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
        // Kept only once answered, so a caller that stops the server after taking it loses no answer.
        received.add(upload);
    }

    public static void main(String[] args) throws IOException {
        LogServer logServer = new LogServer(Integer.parseInt(args[0]));
        System.out.println("[LogServer] listening on " + logServer.url());
    }
}
