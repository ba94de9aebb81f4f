package org.jalvovia.util;

import okhttp3.ac;

public class ResponseUtils {

    /** Closes the response quietly; null is allowed. */
    public static void close(ac response) {
        if (response == null) return;
        try {
            response.close();
        } catch (Exception ignore) {
        }
    }
}
