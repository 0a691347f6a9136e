/*
 * Names the tile that a request asks for as z/x/y, read from the url's query parameters z, x and
 * y. A url without all three names no tile and gives "unknown".
 */
package com.autonavi.base.ae.gmap;

import java.util.Map;

final class TileRequestIdentifier {
    static final String UNKNOWN = "unknown";

    /**
     * The headers take no part: the tile is named by the url alone.
     */
    static String create(String url, Map<String, String> headers) {
        int query = url == null ? -1 : url.indexOf('?');
        if (query < 0) {
            return UNKNOWN;
        }
        int fragment = url.indexOf('#', query);
        String x = null;
        String y = null;
        String z = null;
        for (String pair : url.substring(query + 1, fragment >= 0 ? fragment : url.length()).split("&")) {
            int equals = pair.indexOf('=');
            if (equals <= 0) {
                continue;
            }
            String value = pair.substring(equals + 1);
            switch (pair.substring(0, equals)) {
                case "x":
                    x = value;
                    break;
                case "y":
                    y = value;
                    break;
                case "z":
                    z = value;
                    break;
                default:
                    break;
            }
        }
        if (isEmpty(x) || isEmpty(y) || isEmpty(z)) {
            return UNKNOWN;
        }
        return z + "/" + x + "/" + y;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
