package transport.net;

import java.util.List;

import okhttp3.k;

public class ConnectionSettings {

    private static volatile boolean httpOnly;

    /** Records whether the client's connection specs allow TLS at all. */
    public static void init(List<k> specs) {
        boolean tls = false;
        for (k spec : specs) {
            tls |= spec.a();
        }
        httpOnly = !tls;
    }

    public static boolean useHttpOnly() {
        return httpOnly;
    }
}
