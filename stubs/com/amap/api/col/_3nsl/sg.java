/*
 * Stand-in for the map SDK's network manager, whose real class can't be had: it holds the
 * executor that runs the tile requests and the pool's core and max sizes, which
 * MapNetworkMetrics samples when a window closes.
 */
package com.amap.api.col._3nsl;

import java.util.concurrent.Executor;

public class sg {
    private final Executor executor;
    private final int corePoolSize;
    private final int maxPoolSize;

    public sg(Executor executor, int corePoolSize, int maxPoolSize) {
        this.executor = executor;
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
    }

    public int b() {
        return corePoolSize;
    }

    public Executor c() {
        return executor;
    }

    public int d() {
        return maxPoolSize;
    }
}
