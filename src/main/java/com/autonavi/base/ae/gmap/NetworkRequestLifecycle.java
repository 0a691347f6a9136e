/*
 * The lifecycle of one network request of the map engine. Its RequestContext carries the trace
 * info that onParsed stores at detail level and onTerminal reads back.
 */
package com.autonavi.base.ae.gmap;

final class NetworkRequestLifecycle {

    static final class RequestContext {
        /**
         * Null until onParsed runs at detail level.
         */
        private volatile String traceEndpoint;
        private volatile String traceTileIdentifier;

        void setTraceInfo(String endpoint, String tileIdentifier) {
            traceEndpoint = endpoint;
            traceTileIdentifier = tileIdentifier;
        }

        String getTraceEndpoint() {
            return traceEndpoint;
        }

        String getTraceTileIdentifier() {
            return traceTileIdentifier;
        }
    }
}
