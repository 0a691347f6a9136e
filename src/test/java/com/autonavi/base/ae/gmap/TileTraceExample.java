/*
 * Runs one pass of the tile trace and prints what it shows: switching from off to detail level,
 * two requests, a native dispatch, a terminal exception, a forced snapshot, engine teardown and
 * switching off again. ShadowLog.stream sends the controller's log lines to standard output, next
 * to the printed lines.
 */
package com.autonavi.base.ae.gmap;

import com.amap.api.col._3nsl.sg;

import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the map engine for the tile trace: mvn -B test -Dtest=TileTraceExample
 */
@RunWith(RobolectricTestRunner.class)
public class TileTraceExample {

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        sg manager = new sg(pool, 2, 4);
        TileRequestTraceController trace = new TileRequestTraceController();
        System.out.println("enabled=" + trace.isEnabled() + " detail=" + trace.isDetailEnabled());
        // Level 2 turns on detail, so onParsed below stores an endpoint and a tile on each
        // context; the maxQueue of 16 is positive, which leaving level zero needs to start a
        // session.
        trace.configure(2, manager, 4, 16, 1);
        System.out.println("enabled=" + trace.isEnabled() + " detail=" + trace.isDetailEnabled());
        trace.onEngineCreated(1L, 1, 1);

        // The first url names tile 3/1/2 under /appmaptile and is reported as a success with 200;
        // the second lacks x, y and z, so its tile is "unknown", and it fails with 500.
        String[] urls = {"https://host/appmaptile?x=1&y=2&z=3", "https://host/v3/style?key=k"};
        for (int i = 0; i < urls.length; i++) {
            NetworkRequestLifecycle.RequestContext context = new NetworkRequestLifecycle.RequestContext();
            trace.onParsed(context, urls[i], Collections.<String, String>emptyMap(), 1);
            trace.onSubmitted();
            long now = System.currentTimeMillis();
            boolean success = i == 0;
            trace.onTerminal(context, success, success ? "ok" : "failed", success ? 200 : 500,
                    success ? null : "network error", true, now - 300, now - 200, now, manager, 1, null);
            System.out.println("request " + urls[i] + " endpoint=" + context.getTraceEndpoint()
                    + " tile=" + context.getTraceTileIdentifier() + " success=" + success);
        }

        // onTileTerminal runs between beginNativeTerminal and endNativeTerminal, so its values
        // fill the dispatch trace printed after it.
        TileRequestTraceController.TerminalDispatchTrace dispatch = trace.beginNativeTerminal(42L);
        trace.onTileTerminal(true, 120L, "ok", true, true);
        trace.endNativeTerminal(dispatch);
        System.out.println("dispatch handler=" + dispatch.handler + " tileCallbackObserved=" + dispatch.tileCallbackObserved
                + " tileSuccess=" + dispatch.tileSuccess + " userCallbackSet=" + dispatch.userCallbackSet
                + " userCallbackDispatched=" + dispatch.userCallbackDispatched);

        trace.onTerminalException(42L, "tile_callback", new IllegalStateException("callback failed"));
        trace.forceMetricsSnapshot(manager, 1);
        trace.onEngineDestroying(1L, 0, 1);
        trace.onEngineDestroyed(1L, 0, 0, 1);
        // Level 0 switches tracing off, which the last line prints.
        trace.configure(0, manager, 4, 16, 1);
        System.out.println("enabled=" + trace.isEnabled() + " detail=" + trace.isDetailEnabled());
        pool.shutdown();
    }
}
