/*
 * Checks that the application built from the manifest is MainApplication, and that an uncaught
 * exception on any thread still reaches the previous default handler unchanged. It also checks
 * that the exception is uploaded as one delimited text block carrying the stored session id.
 */
package com.RenviTix.DungeonShooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LogServer;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    /**
     * Written from the crashing thread, so it needs a thread-safe list, and it is shared by every
     * test in the class.
     */
    private static final List<Throwable> passedOn = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void installSystemHandler() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
    }

    @Test
    public void appFromManifestReportsUncaughtExceptionOfAnyThreadAsOneBlock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        // Port 0 lets the system pick a free port, which url() then reports.
        LogServer logServer = new LogServer(0);
        System.setProperty("log.upload.url", logServer.url());
        try {
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("level failed to load", new IOException("level file missing"));
            });
            crashing.start();
            // The uncaught handler runs on the dying thread before it ends, so once join returns
            // the handlers have already been called.
            crashing.join();
            assertEquals(1, passedOn.size());
            assertEquals("level failed to load", passedOn.get(0).getMessage());

            // The upload may arrive after join returns, so this waits up to 10 s instead of
            // checking at once.
            LogServer.Upload upload = logServer.received.poll(10, TimeUnit.SECONDS);
            assertNotNull(upload);
            // The SESSION-ID header must equal the id kept in the app's private preferences under
            // LogSessionId.
            assertEquals(app.getSharedPreferences("LogSessionIdPref", Context.MODE_PRIVATE).getString("LogSessionId", null),
                    upload.sessionId());
            String name = Pattern.quote(BuildConfig.APPLICATION_ID);
            // The block needs a header naming the app and its local time to the second, then the
            // trace with its cause, then a closing line; [^=]* stops a second block's markers from
            // matching inside the trace.
            assertTrue(upload.text(), upload.text().matches(name
                    + " start =========== localDateTime: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n"
                    + "java\\.lang\\.IllegalStateException: level failed to load\n\tat [^=]*"
                    + "\nCaused by: java\\.io\\.IOException: level file missing\n[^=]*\n"
                    + name + " end ===========\n"));
        } finally {
            // Cleared in finally so later tests never post to this stopped server.
            System.clearProperty("log.upload.url");
            logServer.stop();
        }
    }
}
