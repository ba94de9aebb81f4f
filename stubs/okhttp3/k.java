// Stand-in for the shrunk name of ConnectionSpec: hands on to com.squareup.okhttp3:okhttp 3.14.9.
package okhttp3;

public class k {
    public static final k d = new k(ConnectionSpec.CLEARTEXT);

    final ConnectionSpec spec;

    k(ConnectionSpec spec) {
        this.spec = spec;
    }

    /** Whether this spec speaks TLS. */
    public boolean a() {
        return spec.isTls();
    }
}
