/*
 * Drives LogUploader against local HTTP servers chosen through the log.upload.url property. Each
 * test gets a fresh LogServer, and stopServers stops it along with every answering server. One
 * test checks the headers and bodies of successful posts, and another checks when the direct call
 * gives up. The third checks the background path, where failed blocks are kept and retried on a
 * timed tick.
 */
package com.renvitix.exceptionhandler;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LogServer;

@RunWith(RobolectricTestRunner.class)
public class LogUploaderTest {
    private LogServer logServer;
    /**
     * Counts requests to the answering servers; drainPermits reads the count and resets it between
     * cases.
     */
    private final Semaphore hits = new Semaphore(0);
    /**
     * Kept so stopServers can shut them down after each test.
     */
    private final List<HttpServer> answeringServers = new ArrayList<>();

    @Before
    public void startLogServer() throws IOException {
        logServer = new LogServer(0);
        System.setProperty("log.upload.url", logServer.url());
    }

    @After
    public void stopServers() {
        System.clearProperty("log.upload.url");
        logServer.stop();
        answeringServers.forEach(server -> server.stop(0));
    }

    /** A log server that gives each request the same answer, counting them in hits. */
    private String answering(int status, String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The body is read in full so the client finishes sending. The permit is released before
        // answering, so a count taken after the uploader returns already includes this request.
        server.createContext("/log/app", exchange -> {
            exchange.getRequestBody().readAllBytes();
            hits.release();
            byte[] bytes = body.getBytes(UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        answeringServers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/log/app";
    }

    /** The stand-in keeps a text once it has answered, so the uploader may return a moment before. */
    private LogServer.Upload nextUpload() throws InterruptedException {
        return logServer.received.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void sendsPlainOrGzippedTextWithCountedLogIdAndStoredSessionId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LogUploader uploader = new LogUploader(context);
        String sessionId = context.getSharedPreferences("LogSessionIdPref", Context.MODE_PRIVATE)
                .getString("LogSessionId", "");
        assertTrue(sessionId, sessionId.matches("device_\\d+_\\d{1,3}"));

        assertTrue(uploader.postLogTextToServerInternal(List.of("short", "text")));
        // LOG-ID counts posts per uploader, starting at 1, and the 11-character text arrives
        // without gzip.
        assertEquals(new LogServer.Upload(sessionId, "1", false, "short\ntext\n"), nextUpload());

        String longLine = String.join("", Collections.nCopies(499, "x"));
        assertTrue(uploader.postLogTextToServerInternal(List.of(longLine)));
        // 499 characters plus the newline make 500, and this text arrives gzipped.
        assertEquals(new LogServer.Upload(sessionId, "2", true, longLine + "\n"), nextUpload());

        // A new uploader starts LOG-ID at 1 again but reuses the stored session id.
        assertTrue(new LogUploader(context).postLogTextToServerInternal(List.of("again")));
        assertEquals(new LogServer.Upload(sessionId, "1", false, "again\n"), nextUpload());
        // Without a context the post still succeeds, and the SESSION-ID header arrives empty.
        assertTrue(new LogUploader(null).postLogTextToServerInternal(List.of("no context")));
        assertEquals("", nextUpload().sessionId());
    }

    @Test
    public void failsAtOnceOnErrAnswerAndAfterRetriesOnNon200OrRefusedConnection() throws Exception {
        LogUploader uploader = new LogUploader(RuntimeEnvironment.getApplication());

        // A 200 answer whose JSON has a nonzero err fails after a single request, with no retry.
        System.setProperty("log.upload.url", answering(200, "{\"err\":3,\"msg\":\"bad log\"}\n"));
        assertFalse(uploader.postLogTextToServerInternal(List.of("line")));
        assertEquals(1, hits.drainPermits());

        // A 500 answer is tried three times before the call returns false.
        System.setProperty("log.upload.url", answering(500, "down"));
        assertFalse(uploader.postLogTextToServerInternal(List.of("line")));
        assertEquals(3, hits.drainPermits());

        int closedPort;
        // Binding port 0 and closing the socket yields a port with no listener, so each connection
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("log.upload.url", "http://127.0.0.1:" + closedPort + "/log/app");
        long start = System.nanoTime();
        assertFalse(uploader.postLogTextToServerInternal(List.of("line")));
        // The waits after the three refused attempts: 339 + 452 + 565 ms.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(1356));
    }

    @Test
    public void keepsFailedBlocksForTheNextTickAndDropsMoreThan600() throws Exception {
        LogUploader uploader = new LogUploader(RuntimeEnvironment.getApplication());
        System.setProperty("log.upload.url", answering(500, "down"));
        long firstPost = System.currentTimeMillis();
        // The first tick fails three times against the 500 server.
        uploader.postLogTextToServer(List.of("first block"));
        assertTrue(hits.tryAcquire(3, 10, TimeUnit.SECONDS));

        uploader.postLogTextToServer(List.of("second block"));
        // Switched only after the second block is queued, so the next tick sends both blocks
        // joined in order.
        System.setProperty("log.upload.url", logServer.url());
        assertEquals("first block\nsecond block\n", nextUpload().text());

        // Posted after the tick at 3 s: the tick at 6 s finds 601 blocks and drops them all.
        for (int i = 0; i < 601; i++) {
            uploader.postLogTextToServer(List.of("dropped"));
        }
        // Measured from firstPost, not from now, so the wait ends at 7.5 s, between the 6 s and 9
        // s ticks; a loop that ended at 3.4 s leaves a 4.1 s sleep.
        Thread.sleep(firstPost + 7500 - System.currentTimeMillis());
        uploader.postLogTextToServer(List.of("after drop"));
        assertEquals("after drop\n", nextUpload().text());
        // The empty queue shows the 601 dropped blocks are never sent later.
        assertNull(logServer.received.poll());
    }
}
