/*
 * Collects per-window counts and latency samples for network requests while enabled, and starts a
 * new window once the current one is due. Callers report submissions, rejections, pool rejections,
 * evictions and terminal outcomes. Each report reads the volatile enabled flag without locking,
 * then rechecks it inside synchronized(this), so counters and sample lists are only touched under
 * the instance monitor. Rejections and terminal outcomes can close the window, forceSnapshot
 * always closes it, and setEnabled resets it whenever the flag actually changes.
 */
package com.autonavi.base.ae.gmap;

import android.os.SystemClock;

import com.amap.api.col._3nsl.sg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

final class MapNetworkMetrics {
    /**
     * A window is due when either bound is reached: 5000 ms since windowStartMs or 20 completions,
     * whichever comes first.
     */
    private static final long SNAPSHOT_INTERVAL_MS = 5000L;
    private static final int SNAPSHOT_COMPLETIONS = 20;
    static final String TAG = "MapNetworkMetrics";

    /**
     * Latency samples in milliseconds, one entry per successful terminal; cleared on every window
     * reset.
     */
    private final List<Long> successQueueTimes = new ArrayList<Long>();
    private final List<Long> successNetworkTimes = new ArrayList<Long>();
    private final List<Long> successTotalTimes = new ArrayList<Long>();
    /**
     * Age in milliseconds of each evicted request, taken from the wall clock at eviction time.
     */
    private final List<Long> evictedAges = new ArrayList<Long>();
    private volatile boolean enabled;
    /**
     * Uses the elapsedRealtime clock, while all sample timestamps use currentTimeMillis, so the
     * two must never be subtracted from each other.
     */
    private long windowStartMs;
    private int submitted;
    private int rejected;
    private int poolRejected;
    private int completed;
    private int succeeded;
    private int failed;
    private int evicted;
    private int callbackErrors;
    private int failedReplaced;
    private int failedStopped;
    private int failedCanceled;
    private int failedNetwork;
    private int failedDestroyed;
    private int failedOther;

    /**
     * Must run with the monitor held. Without force, it returns early unless completed reaches 20
     * or 5000 ms have passed; for example, 12 completions after 3000 ms leave the window open. A
     * window with no submissions, completions or rejections is never reset, so its start time
     * keeps aging, and evictions alone do not count as activity. Otherwise it samples pool state,
     * takes p50 and p95 of each list (-1 when empty) and starts a fresh window.
     */
    private void maybeLogLocked(sg networkManager, int libraryQuality, boolean force) {
        long now = SystemClock.elapsedRealtime();
        if (!force
                && completed < SNAPSHOT_COMPLETIONS
                && now - windowStartMs < SNAPSHOT_INTERVAL_MS) {
            return;
        }
        if (submitted == 0 && completed == 0 && rejected == 0 && poolRejected == 0) {
            return;
        }
        PoolState poolState = PoolState.from(networkManager);
        // Floored at 1 ms so a window closed in the same millisecond it opened still has a
        // positive length.
        long elapsed = Math.max(1L, now - windowStartMs);
        long evictedP50 = percentile(evictedAges, 50);
        long evictedP95 = percentile(evictedAges, 95);
        long queueP50 = percentile(successQueueTimes, 50);
        long queueP95 = percentile(successQueueTimes, 95);
        long networkP50 = percentile(successNetworkTimes, 50);
        long networkP95 = percentile(successNetworkTimes, 95);
        long totalP50 = percentile(successTotalTimes, 50);
        long totalP95 = percentile(successTotalTimes, 95);
        resetWindowLocked();
    }

    private static long nonNegative(long value) {
        return Math.max(0L, value);
    }

    /**
     * Nearest-rank percentile over a sorted copy, leaving recording order intact. With 5 values,
     * p95 gives ceil(4.75)-1 = 4, the largest, and p50 gives ceil(2.5)-1 = 2, the middle. The
     * clamp keeps p0 at index 0 instead of -1.
     */
    private static long percentile(List<Long> values, int percentile) {
        if (values.isEmpty()) {
            return -1L;
        }
        List<Long> sorted = new ArrayList<Long>(values);
        Collections.sort(sorted);
        int index = (int) Math.ceil((percentile / 100.0) * sorted.size()) - 1;
        index = Math.max(0, Math.min(index, sorted.size() - 1));
        return sorted.get(index);
    }

    /**
     * Exact string matches are tested first. Any other detail containing "destroyed" falls into
     * failedDestroyed, and null or unmatched details fall into failedOther, so every failure lands
     * in exactly one bucket.
     */
    private void recordFailureSourceLocked(String detail) {
        if ("replaced by newer queued request".equals(detail)) {
            failedReplaced++;
        } else if ("network stopped".equals(detail)) {
            failedStopped++;
        } else if ("network cancelled".equals(detail)) {
            failedCanceled++;
        } else if ("network error".equals(detail)) {
            failedNetwork++;
        } else if (detail != null && detail.contains("destroyed")) {
            failedDestroyed++;
        } else {
            failedOther++;
        }
    }

    /**
     * Restarts the window clock and zeroes every counter and sample list. The caller must hold the
     * monitor.
     */
    private void resetWindowLocked() {
        windowStartMs = SystemClock.elapsedRealtime();
        submitted = 0;
        rejected = 0;
        poolRejected = 0;
        completed = 0;
        succeeded = 0;
        failed = 0;
        evicted = 0;
        callbackErrors = 0;
        failedReplaced = 0;
        failedStopped = 0;
        failedCanceled = 0;
        failedNetwork = 0;
        failedDestroyed = 0;
        failedOther = 0;
        successQueueTimes.clear();
        successNetworkTimes.clear();
        successTotalTimes.clear();
        evictedAges.clear();
    }

    /**
     * The unlocked check skips the lock while disabled. The recheck inside the lock is needed
     * because setEnabled may flip the flag between the two reads.
     */
    void forceSnapshot(sg networkManager, int libraryQuality) {
        if (!enabled) {
            return;
        }
        synchronized (this) {
            if (!enabled) {
                return;
            }
            maybeLogLocked(networkManager, libraryQuality, true);
        }
    }

    /**
     * Does not call maybeLogLocked, so evictions never close a window on their own.
     */
    void onEvicted(long createdAtMs) {
        if (!enabled) {
            return;
        }
        synchronized (this) {
            if (!enabled) {
                return;
            }
            evicted++;
            // Clamped at zero, so a createdAtMs later than the current wall clock records an age
            // of 0.
            evictedAges.add(nonNegative(System.currentTimeMillis() - createdAtMs));
        }
    }

    void onPoolRejected(sg networkManager, int libraryQuality) {
        if (!enabled) {
            return;
        }
        synchronized (this) {
            if (!enabled) {
                return;
            }
            poolRejected++;
            maybeLogLocked(networkManager, libraryQuality, false);
        }
    }

    void onRejected(sg networkManager, int libraryQuality) {
        if (!enabled) {
            return;
        }
        synchronized (this) {
            if (!enabled) {
                return;
            }
            rejected++;
            maybeLogLocked(networkManager, libraryQuality, false);
        }
    }

    void onSubmitted() {
        if (!enabled) {
            return;
        }
        synchronized (this) {
            if (!enabled) {
                return;
            }
            submitted++;
        }
    }

    /**
     * Timestamps are wall-clock ms, and a value of 0 or less means it was not recorded. A missing
     * finishedAtMs becomes now. With submitted 1000, running 1300 and finished 1800, it records
     * queue 300, network 500 and total 800. If the request never reached running, the whole wait
     * counts as queue time and network time is 0.
     */
    void onTerminal(boolean success, String detail, boolean callbackOk,
            long submittedAtMs, long runningAtMs, long finishedAtMs,
            sg networkManager, int libraryQuality) {
        if (!enabled) {
            return;
        }
        synchronized (this) {
            if (!enabled) {
                return;
            }
            completed++;
            if (!callbackOk) {
                callbackErrors++;
            }
            long effectiveFinished = finishedAtMs > 0L ? finishedAtMs : System.currentTimeMillis();
            if (success) {
                succeeded++;
                successQueueTimes.add(runningAtMs > 0L
                        ? nonNegative(runningAtMs - submittedAtMs)
                        : nonNegative(effectiveFinished - submittedAtMs));
                successNetworkTimes.add(runningAtMs > 0L
                        ? nonNegative(effectiveFinished - runningAtMs)
                        : 0L);
                successTotalTimes.add(nonNegative(effectiveFinished - submittedAtMs));
            } else {
                failed++;
                recordFailureSourceLocked(detail);
            }
            maybeLogLocked(networkManager, libraryQuality, false);
        }
    }

    /**
     * Does nothing when the value is unchanged. Otherwise it resets the window in both directions,
     * so enabling starts from zero counts and disabling discards the open window.
     */
    void setEnabled(boolean value, sg networkManager, int libraryQuality) {
        synchronized (this) {
            if (enabled == value) {
                return;
            }
            enabled = value;
            resetWindowLocked();
            if (value) {
                PoolState poolState = PoolState.from(networkManager);
            }
        }
    }

    /**
     * Snapshot of executor sizing at window close. A value of -1 marks a field that could not be
     * read.
     */
    private static final class PoolState {
        final int active;
        final int queue;
        final int largest;
        final int core;
        final int max;

        PoolState(int active, int queue, int largest, int core, int max) {
            this.active = active;
            this.queue = queue;
            this.largest = largest;
            this.core = core;
            this.max = max;
        }

        /**
         * A null manager gives all -1. A ThreadPoolExecutor gives live active, queue, largest,
         * core and max counts. Any other executor leaves the first three at -1 and fills core and
         * max from the manager's b() and d().
         */
        static PoolState from(sg networkManager) {
            if (networkManager == null) {
                return new PoolState(-1, -1, -1, -1, -1);
            }
            Executor executor = networkManager.c();
            if (executor instanceof ThreadPoolExecutor) {
                ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
                return new PoolState(pool.getActiveCount(),
                        pool.getQueue().size(),
                        pool.getLargestPoolSize(),
                        pool.getCorePoolSize(),
                        pool.getMaximumPoolSize());
            }
            return new PoolState(-1, -1, -1, networkManager.b(), networkManager.d());
        }
    }
}
