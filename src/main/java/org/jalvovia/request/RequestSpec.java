package org.jalvovia.request;

import android.content.Context;

import okhttp3.aa;
import okhttp3.t;
import okhttp3.u;
import org.jalvovia.HeaderInjector;
import org.jalvovia.HttpClient;

/**
 * Describes one request; it is also the interceptor of its client. Subclasses override the hooks.
 */
public class RequestSpec implements u {

    public final t url;

    public HttpClient<?> client;

    public RequestSpec(String url) {
        this.url = t.e(url);
    }

    public t url() {
        return url;
    }

    /** Appended to the User-Agent after an underscore; none by default. */
    public String agentSuffix() {
        return null;
    }

    public void attach(HttpClient<?> client) {
        this.client = client;
    }

    public void decorate(aa.a_2 builder) {
    }

    public void beforeBuild() {
    }

    public void onBuild(Context context, aa.a_2 builder) {
        HeaderInjector.addHeaders(context, builder);
    }

    public void afterBuild() {
    }

    public void onStart() {
    }
}
