/*
 * Static flag, set from a client's connection specs, telling whether only cleartext connections
 * are possible.
 */
package transport.net;

import java.util.List;

import okhttp3.ConnectionSpec;

public class ConnectionSettings {

    private static volatile boolean httpOnly;

    /** Records whether the client's connection specs allow TLS at all. */
    public static void init(List<ConnectionSpec> specs) {
        boolean tls = false;
        for (ConnectionSpec spec : specs) {
            tls |= spec.isTls();
        }
        // An empty spec list leaves tls false, so it counts as cleartext only.
        httpOnly = !tls;
    }

    public static boolean useHttpOnly() {
        return httpOnly;
    }
}
