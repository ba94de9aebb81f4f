/*
 * Null-tolerant helper that closes an OkHttp Response and swallows any exception the close throws.
 */
package org.jalvovia.util;

import okhttp3.Response;

public class ResponseUtils {

    /** Closes the response quietly; null is allowed. */
    public static void close(Response response) {
        if (response == null) return;
        try {
            response.close();
        } catch (Exception ignore) {
        }
    }
}
