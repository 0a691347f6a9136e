/*
 * Gates request and tile tracing by a level of 0, 1 or 2, feeding the shared MapNetworkMetrics at
 * level 1 and above and recording per-request trace info only at level 2. One volatile
 * TraceSession is kept: its id is its wall-clock start time, its phase follows engine creation and
 * destruction, and its atomic counters aggregate tile terminals. configure changes the level under
 * the instance lock, but event methods read level without locking, so a call racing with configure
 * may act under either level. A thread-local TerminalDispatchTrace lets onTileTerminal, running
 * inside a native terminal dispatch, write tile callback results onto the trace opened by
 * beginNativeTerminal.
 */
package com.autonavi.base.ae.gmap;

import android.util.Log;

import com.amap.api.col._3nsl.sg;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class TileRequestTraceController {
    static final String TILE_TAG = "MapTileTrace";
    static final String REQUEST_TAG = "MapNetworkRequestTrace";
    private static final String PHASE_ACTIVE = "active";
    private static final String PHASE_DESTROYING = "destroying";
    private static final String PHASE_DESTROYED = "destroyed";

    /**
     * Has its own enabled flag, which configure keeps in step with the level, so forwarded events
     * are also dropped inside metrics when disabled.
     */
    private final MapNetworkMetrics metrics = new MapNetworkMetrics();
    /**
     * Set by beginNativeTerminal and cleared by endNativeTerminal. Both must run on the same
     * thread, or the trace stays attached to it.
     */
    private final ThreadLocal<TerminalDispatchTrace> terminalDispatchTrace = new ThreadLocal<TerminalDispatchTrace>();
    /**
     * Null until a session starts or ensureSession creates one. Once destroyed, a session is
     * replaced rather than reused.
     */
    private volatile TraceSession session;
    /**
     * Always 0, 1 or 2 because configure normalizes its input.
     */
    private volatile int level = 0;

    /**
     * Returns null below detail level. The caller hands the result to endNativeTerminal, which
     * only removes the thread-local entry when the result is non-null.
     */
    TerminalDispatchTrace beginNativeTerminal(long handler) {
        if (!isDetailEnabled()) {
            return null;
        }
        TerminalDispatchTrace trace = new TerminalDispatchTrace(handler);
        terminalDispatchTrace.set(trace);
        return trace;
    }

    /**
     * Out-of-range levels map to 0, and an unchanged level returns at once. Switching between 1
     * and 2 keeps the current session and only updates level and the metrics flag. Rising from 0
     * starts a new session only when maxQueue is positive.
     */
    synchronized void configure(int rawLevel, sg networkManager,
            int maxConcurrent, int maxQueue, int libraryQuality) {
        int resolved = normalizeLevel(rawLevel);
        int previous = level;
        if (previous == resolved) {
            return;
        }
        if (resolved == 0) {
            // The snapshot must run while metrics is still enabled; setEnabled(false) afterwards
            // resets and discards the window.
            metrics.forceSnapshot(networkManager, libraryQuality);
            TraceSession active = session;
            if (active != null) {
                active.phase = PHASE_DESTROYED;
                logSessionDestroyed(active, "log_disabled", libraryQuality);
            }
            // The level drops to 0 only after the destroyed record, and the session is cleared
            // last, so late events meanwhile still see the same session.
            level = resolved;
            metrics.setEnabled(false, networkManager, maxConcurrent);
            session = null;
            return;
        }
        level = resolved;
        metrics.setEnabled(true, networkManager, maxConcurrent);
        if (previous == 0 && maxQueue > 0) {
            startSession(0L, "log_enabled");
        }
    }

    void endNativeTerminal(TerminalDispatchTrace trace) {
        if (trace != null) {
            terminalDispatchTrace.remove();
        }
    }

    void forceMetricsSnapshot(sg networkManager, int libraryQuality) {
        if (isEnabled()) {
            metrics.forceSnapshot(networkManager, libraryQuality);
        }
    }

    boolean isDetailEnabled() {
        return level >= 2;
    }

    boolean isEnabled() {
        return level >= 1;
    }

    void onAccepted(NetworkRequestLifecycle.RequestContext context, int libraryQuality) {
        if (!isDetailEnabled()) {
            return;
        }
        sessionId();
    }

    void onCallbackRegistration(boolean isTileProvider, boolean requiresTileCallback) {
        if (!isEnabled()) {
            return;
        }
        sessionId();
        requiresInternalTileCallback();
    }

    void onDrainIncomplete(String pass, String reason, long pendingHandlers,
            int maxIterations, String phase) {
        if (!isEnabled()) {
            return;
        }
        sessionId();
    }

    /**
     * Replaces the session only when there is none or it is destroyed. Otherwise it keeps the
     * session and moves it back to active, for example from destroying.
     */
    void onEngineCreated(long labelHandler, int creations, int libraryQuality) {
        if (!isEnabled()) {
            return;
        }
        TraceSession active = session;
        if (active == null || PHASE_DESTROYED.equals(active.phase)) {
            active = startSession(labelHandler, "engine_created");
        }
        active.phase = PHASE_ACTIVE;
    }

    /**
     * The last engine marks the session destroyed, and only one destroyed record is made per
     * session. With engines remaining, the phase becomes destroying while handlers are pending,
     * otherwise active.
     */
    void onEngineDestroyed(long labelHandler, int remainingEngines,
            int pendingHandlers, int libraryQuality) {
        if (!isEnabled()) {
            return;
        }
        TraceSession active = ensureSession();
        if (remainingEngines == 0) {
            active.phase = PHASE_DESTROYED;
            logSessionDestroyed(active, "last_engine_destroyed", libraryQuality);
            return;
        }
        active.phase = pendingHandlers > 0 ? PHASE_DESTROYING : PHASE_ACTIVE;
    }

    void onEngineDestroying(long labelHandler, int pendingHandlers, int libraryQuality) {
        if (!isEnabled()) {
            return;
        }
        TraceSession active = ensureSession();
        active.phase = PHASE_DESTROYING;
    }

    /**
     * Evictions reach metrics at level 1 as well; only the session lookup is limited to detail
     * level.
     */
    void onEvicted(long labelHandler, long createdAtMs) {
        if (!isEnabled()) {
            return;
        }
        metrics.onEvicted(createdAtMs);
        if (isDetailEnabled()) {
            sessionId();
        }
    }

    void onManagerDestroyed(int libraryQuality) {
        if (!isEnabled()) {
            return;
        }
        TraceSession active = ensureSession();
        active.phase = PHASE_DESTROYED;
        logSessionDestroyed(active, "manager_destroyed", libraryQuality);
    }

    /**
     * Stores the endpoint without query or host, plus the tile identifier, on the context so
     * onTerminal can read them back.
     */
    void onParsed(NetworkRequestLifecycle.RequestContext context, String url, Map<String, String> headers, int libraryQuality) {
        if (!isDetailEnabled()) {
            return;
        }
        String endpoint = sanitizeEndpoint(url);
        String identifier = TileRequestIdentifier.create(url, headers);
        context.setTraceInfo(endpoint, identifier);
        sessionId();
    }

    void onPoolRejected(long labelHandler, sg networkManager, int libraryQuality) {
        if (!isEnabled()) {
            return;
        }
        metrics.onPoolRejected(networkManager, libraryQuality);
        if (isDetailEnabled()) {
            sessionId();
        }
    }

    void onReceiveIgnored(long labelHandler, int libraryQuality) {
        if (!isEnabled()) {
            return;
        }
        sessionId();
    }

    void onRejected(long labelHandler, String identifier, boolean requestedVictimEviction,
            sg networkManager, int libraryQuality) {
        if (!isEnabled()) {
            return;
        }
        metrics.onRejected(networkManager, libraryQuality);
        if (isDetailEnabled()) {
            sessionId();
        }
    }

    void onSubmitted() {
        if (!isEnabled()) {
            return;
        }
        metrics.onSubmitted();
    }

    /**
     * Metrics are updated at level 1 and above, while per-request trace fields are read only at
     * detail level.
     */
    void onTerminal(NetworkRequestLifecycle.RequestContext context, boolean success, String reason,
            int code, String detail, boolean callbackOk, long submittedAtMs,
            long runningAtMs, long finishedAtMs, sg networkManager,
            int libraryQuality, TerminalDispatchTrace dispatchTrace) {
        if (!isEnabled()) {
            return;
        }
        metrics.onTerminal(success, detail, callbackOk, submittedAtMs,
                runningAtMs, finishedAtMs, networkManager, libraryQuality);
        if (!isDetailEnabled()) {
            return;
        }
        sessionId();
        context.getTraceEndpoint();
        context.getTraceTileIdentifier();
    }

    /**
     * Needs a non-null throwable and records only its simple class name, not its message.
     */
    void onTerminalException(long labelHandler, String source, Throwable throwable) {
        if (!isEnabled()) {
            return;
        }
        Log.e(REQUEST_TAG, "TERMINAL_EXCEPTION session=" + sessionId()
                + " handler=" + labelHandler + " source=" + source
                + " exception=" + throwable.getClass().getSimpleName());
    }

    void onTerminalIgnored(long labelHandler, String reason, int libraryQuality) {
        if (!isEnabled()) {
            return;
        }
        sessionId();
    }

    /**
     * Creates a session if none exists, so tile terminals are counted even before any engine
     * event. If this thread is inside a native terminal dispatch, the callback outcome is also
     * copied onto that dispatch's trace.
     */
    void onTileTerminal(boolean success, long latencyMs, String reason,
            boolean userCallbackRegistered, boolean userCallbackDispatched) {
        if (!isEnabled()) {
            return;
        }
        TraceSession active = ensureSession();
        active.terminalCount.incrementAndGet();
        if (success) {
            active.successCount.incrementAndGet();
        } else {
            active.failureCount.incrementAndGet();
        }
        updateMax(active.maxLatencyMs, latencyMs);
        TerminalDispatchTrace trace = terminalDispatchTrace.get();
        if (trace != null) {
            trace.tileCallbackObserved = true;
            trace.tileSuccess = success;
            trace.userCallbackSet = userCallbackRegistered;
            trace.userCallbackDispatched = userCallbackDispatched;
        }
    }

    boolean requiresInternalTileCallback() {
        return isEnabled();
    }

    /**
     * Double-checked creation: the volatile field makes a session built under the lock visible to
     * threads that skip the lock.
     */
    private TraceSession ensureSession() {
        TraceSession active = session;
        if (active != null) {
            return active;
        }
        synchronized (this) {
            active = session;
            if (active == null) {
                active = new TraceSession(System.currentTimeMillis());
                session = active;
            }
            return active;
        }
    }

    /**
     * Returns 0 when no session exists.
     */
    private long sessionId() {
        TraceSession active = session;
        return active == null ? 0L : active.id;
    }

    /**
     * Assigns the field without taking the instance lock, unlike ensureSession.
     */
    private TraceSession startSession(long labelHandler, String reason) {
        TraceSession active = new TraceSession(System.currentTimeMillis());
        session = active;
        return active;
    }

    /**
     * The flag is tested and set under the session's own monitor, so repeated destroy events, such
     * as manager destruction after the last engine, pass through only once per session.
     */
    private void logSessionDestroyed(TraceSession active, String reason, int libraryQuality) {
        synchronized (active) {
            if (active.destroyedLogged) {
                return;
            }
            active.destroyedLogged = true;
        }
    }

    /**
     * Compare-and-set loop that only ever raises the value. With current 120, a value of 90
     * returns at once, while 150 is stored unless another thread changes the holder first, which
     * triggers a retry.
     */
    private static void updateMax(AtomicLong holder, long value) {
        while (true) {
            long current = holder.get();
            if (value <= current || holder.compareAndSet(current, value)) {
                return;
            }
        }
    }

    private static long nonNegative(long value) {
        return Math.max(0L, value);
    }

    private static String sanitizeEndpoint(String url) {
        if (url == null || url.length() == 0) {
            return "empty";
        }
        int query = url.indexOf('?');
        String withoutQuery = query >= 0 ? url.substring(0, query) : url;
        int scheme = withoutQuery.indexOf("://");
        if (scheme >= 0) {
            int path = withoutQuery.indexOf('/', scheme + 3);
            return path >= 0 ? withoutQuery.substring(path) : "/";
        }
        return withoutQuery;
    }

    /**
     * Unlike normalizeLevel, values above 2 map to "detail" here rather than to off.
     */
    private static String levelName(int rawLevel) {
        if (rawLevel >= 2) {
            return "detail";
        }
        if (rawLevel >= 1) {
            return "summary";
        }
        return "off";
    }

    private static int normalizeLevel(int rawLevel) {
        if (rawLevel < 0 || rawLevel > 2) {
            return 0;
        }
        return rawLevel;
    }

    /**
     * The id is the start time in ms, so two sessions started in the same millisecond share an id.
     */
    private static final class TraceSession {
        final long id;
        final AtomicLong terminalCount = new AtomicLong();
        final AtomicLong successCount = new AtomicLong();
        final AtomicLong failureCount = new AtomicLong();
        final AtomicLong maxLatencyMs = new AtomicLong();
        volatile String phase = PHASE_ACTIVE;
        /**
         * Not volatile; it is read and written only under the session's monitor in
         * logSessionDestroyed.
         */
        boolean destroyedLogged;

        TraceSession(long startedAtMs) {
            id = startedAtMs;
        }
    }

    /**
     * Plain fields, written by onTileTerminal on the thread that stored this trace in the
     * thread-local.
     */
    static final class TerminalDispatchTrace {
        final long handler;
        boolean tileCallbackObserved;
        boolean tileSuccess;
        boolean userCallbackSet;
        boolean userCallbackDispatched;

        TerminalDispatchTrace(long handler) {
            this.handler = handler;
        }
    }
}
