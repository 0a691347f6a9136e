/*
 * Checks, through its public calls, how TileRequestTraceController gates each event on the
 * configured level, names endpoints and tiles, closes metrics windows and keeps session ids. Each
 * closed window shows up as one more call to CountingManager.c(), so a test compares samples
 * before and after its events. Session ids are read back from the log line that
 * onTerminalException writes. JUnit builds a new instance for each test, so the pool, manager and
 * controller start fresh every time. In the window tests, the Robolectric main looper's clock
 * takes the place of real time.
 */
package com.autonavi.base.ae.gmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amap.api.col._3nsl.sg;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Plays the map engine; a window that closes samples the pool through c(). */
@RunWith(RobolectricTestRunner.class)
public class TileRequestTraceControllerTest {
    private final ThreadPoolExecutor pool =
            new ThreadPoolExecutor(2, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private final CountingManager manager = new CountingManager(pool);
    private final TileRequestTraceController trace = new TileRequestTraceController();

    /**
     * Counts each c() call and still returns the executor given to the constructor, so sampling
     * works as before while the test sees how many windows closed.
     */
    static final class CountingManager extends sg {
        int samples;

        CountingManager(Executor executor) {
            super(executor, 2, 4);
        }

        @Override
        public Executor c() {
            samples++;
            return super.c();
        }
    }

    @After
    public void tearDown() {
        // shutdownNow ends the threads of the pool that this test instance built.
        pool.shutdownNow();
    }

    private void configure(int level, int maxQueue) {
        trace.configure(level, manager, 4, maxQueue, 1);
    }

    /**
     * Each call reports a fresh, successful request with status 200, so complete(n) adds n
     * completions to the open window; at level 1, 20 of them close it.
     */
    private void complete(int count) {
        for (int i = 0; i < count; i++) {
            trace.onTerminal(new NetworkRequestLifecycle.RequestContext(), true, "ok", 200, null, true,
                    1000L, 1300L, 1800L, manager, 1, null);
        }
    }

    private NetworkRequestLifecycle.RequestContext parse(String url) {
        NetworkRequestLifecycle.RequestContext context = new NetworkRequestLifecycle.RequestContext();
        trace.onParsed(context, url, Collections.<String, String>emptyMap(), 1);
        return context;
    }

    /** The session id that the exception log line shows; null when nothing was logged. */
    private String loggedSession() {
        // Each call logs one more line, so the last line is read; at level 0 nothing is logged,
        // and the list stays empty.
        trace.onTerminalException(7L, "dispatch", new IllegalStateException("x"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TileRequestTraceController.REQUEST_TAG);
        if (logs.isEmpty()) {
            return null;
        }
        String msg = logs.get(logs.size() - 1).msg;
        // 8 is the length of "session=": for "TERMINAL_EXCEPTION session=12 handler=7 ..." the
        // substring is "12".
        return msg.substring(msg.indexOf("session=") + 8, msg.indexOf(" handler="));
    }

    private static void sleep() throws InterruptedException {
        // Called only in the engine lifecycle test, between the events whose session ids it
        // compares.
        Thread.sleep(5);
    }

    @Test
    public void levelGatesEveryEvent() {
        configure(2, 1);
        assertTrue(trace.isEnabled() && trace.isDetailEnabled() && trace.requiresInternalTileCallback());
        // Level 1 keeps tracing and the internal tile callback but drops detail, so parse stores
        // no endpoint and beginNativeTerminal gives null.
        configure(1, 1);
        assertTrue(trace.isEnabled() && trace.requiresInternalTileCallback());
        assertFalse(trace.isDetailEnabled());
        assertNull(parse("https://host/appmaptile?x=1&y=2&z=3").getTraceEndpoint());
        assertNull(trace.beginNativeTerminal(9L));
        configure(0, 1);
        assertFalse(trace.isEnabled() || trace.isDetailEnabled() || trace.requiresInternalTileCallback());
        assertNull(loggedSession());
        // At level 0, not even 20 completions or a forced snapshot sample the pool, where at level
        // 1 either one would close a window.
        int samples = manager.samples;
        trace.onSubmitted();
        complete(20);
        trace.forceMetricsSnapshot(manager, 1);
        assertEquals(samples, manager.samples);
    }

    @Test
    public void outOfRangeLevelsAreOff() {
        configure(3, 1);
        assertFalse(trace.isEnabled());
        // Going back to level 1 first shows that -1 turns an enabled trace off, and not only one
        // that was never on.
        configure(1, 1);
        configure(-1, 1);
        assertFalse(trace.isEnabled());
    }

    @Test
    public void storesEndpointAndTileIdentifierAtDetailLevel() {
        configure(2, 1);
        NetworkRequestLifecycle.RequestContext tile = parse("https://host/appmaptile?x=1&y=2&z=3");
        assertEquals("/appmaptile", tile.getTraceEndpoint());
        assertEquals("3/1/2", tile.getTraceTileIdentifier());
        // The style url has x but neither y nor z, so TileRequestIdentifier gives "unknown"; the
        // key parameter is ignored.
        NetworkRequestLifecycle.RequestContext other = parse("https://host/v3/style?key=k&x=1");
        assertEquals("/v3/style", other.getTraceEndpoint());
        assertEquals("unknown", other.getTraceTileIdentifier());
    }

    @Test
    public void sanitizesEndpoints() {
        configure(2, 1);
        // Empty and null urls both get the endpoint "empty", a host with no path gets "/", and a
        // path with no scheme or host is kept as it is.
        assertEquals("empty", parse("").getTraceEndpoint());
        assertEquals("empty", parse(null).getTraceEndpoint());
        assertEquals("/", parse("https://host?x=1&y=2&z=3").getTraceEndpoint());
        assertEquals("/tiles/a", parse("/tiles/a?z=1").getTraceEndpoint());
        assertEquals("unknown", parse(null).getTraceTileIdentifier());
    }

    @Test
    public void windowClosesAt20CompletionsOr5000msOrWhenForced() {
        configure(1, 1);
        int samples = manager.samples;
        trace.onSubmitted();
        // 19 completions stay below the 20 that close a window, so there is no sample yet; the
        // 20th closes it.
        complete(19);
        assertEquals(samples, manager.samples);
        complete(1);
        assertEquals(samples + 1, manager.samples);
        // These 12 leave the next window below 20, so only time can close it: at 4999 ms the
        // rejection leaves it open, and one ms later the pool rejection closes it.
        complete(12);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        trace.onRejected(1L, "3/1/2", false, manager, 1);
        assertEquals(samples + 1, manager.samples);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        trace.onPoolRejected(1L, manager, 1);
        assertEquals(samples + 2, manager.samples);
        // After onSubmitted the forced snapshot closes the window, unlike the forced snapshot of
        // an empty window in the next test.
        trace.onSubmitted();
        trace.forceMetricsSnapshot(manager, 1);
        assertEquals(samples + 3, manager.samples);
    }

    @Test
    public void emptyWindowsAndEvictionsNeverClose() {
        configure(1, 1);
        int samples = manager.samples;
        trace.forceMetricsSnapshot(manager, 1);
        // 25 evictions, more than the 20 completions that close a window, leave it open. So do
        // 6000 ms of idle time followed by one more eviction. Evictions therefore count toward
        // neither limit.
        for (int i = 0; i < 25; i++) {
            trace.onEvicted(1L, System.currentTimeMillis());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        trace.onEvicted(1L, System.currentTimeMillis());
        assertEquals(samples, manager.samples);
    }

    @Test
    public void leavingZeroStartsASessionOnlyWhenMaxQueueIsPositive() {
        // With maxQueue 0, leaving level zero gives session "0". configure(0, 0) turns tracing off
        // again, so that configure(2, 1) leaves level zero a second time, now with a positive
        // maxQueue.
        configure(1, 0);
        assertEquals("0", loggedSession());
        configure(0, 0);
        configure(2, 1);
        assertNotEquals("0", loggedSession());
    }

    @Test
    public void engineLifecycleKeepsADestroyingSessionAndReplacesADestroyedOne() throws InterruptedException {
        // maxQueue 0 means configure starts no session, so onEngineCreated starts the first one.
        configure(2, 0);
        trace.onEngineCreated(1L, 1, 1);
        String first = loggedSession();
        assertNotEquals("0", first);
        sleep();
        // onEngineDestroying alone keeps the session, and the next onEngineCreated reuses it;
        // after onEngineDestroyed or onManagerDestroyed, the next onEngineCreated starts a
        // different one.
        trace.onEngineDestroying(1L, 2, 1);
        trace.onEngineCreated(1L, 2, 1);
        assertEquals(first, loggedSession());
        trace.onEngineDestroyed(1L, 0, 0, 1);
        sleep();
        trace.onEngineCreated(1L, 3, 1);
        String second = loggedSession();
        assertNotEquals(first, second);
        trace.onManagerDestroyed(1);
        sleep();
        trace.onEngineCreated(1L, 4, 1);
        assertNotEquals(second, loggedSession());
    }

    @Test
    public void tileTerminalFillsTheNativeDispatchTraceUntilItEnds() {
        configure(2, 1);
        TileRequestTraceController.TerminalDispatchTrace dispatch = trace.beginNativeTerminal(42L);
        assertEquals(42L, dispatch.handler);
        // The fourth and fifth arguments land in userCallbackSet and userCallbackDispatched.
        trace.onTileTerminal(true, 30L, "ok", true, false);
        assertTrue(dispatch.tileCallbackObserved && dispatch.tileSuccess && dispatch.userCallbackSet);
        assertFalse(dispatch.userCallbackDispatched);
        trace.endNativeTerminal(dispatch);
        // After endNativeTerminal the trace is no longer filled: the opposite values given here
        // leave the checked fields as they were.
        trace.onTileTerminal(false, 30L, "error", false, true);
        assertTrue(dispatch.tileSuccess && dispatch.userCallbackSet);
        assertFalse(dispatch.userCallbackDispatched);
    }

    @Test
    public void logsTerminalException() {
        configure(1, 1);
        String session = loggedSession();
        assertNotEquals("0", session);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TileRequestTraceController.REQUEST_TAG);
        assertEquals(1, logs.size());
        // The line names the exception by its simple class name only; its message "x" is left out.
        assertEquals("TERMINAL_EXCEPTION session=" + session + " handler=7 source=dispatch exception=IllegalStateException",
                logs.get(0).msg);
    }
}
