/*
 * Holds one request's parsed URL and offers hook methods for a client to call around building and
 * starting the request; all of them do nothing except onBuild. It also serves as a pass-through
 * interceptor. The base onBuild adds HeaderInjector's headers to the request builder.
 */
package org.jalvovia.request;

import android.content.Context;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import org.jalvovia.HeaderInjector;
import org.jalvovia.HttpClient;

/**
 * Describes one request; it is also the interceptor of its client. Subclasses override the hooks.
 */
public class RequestSpec implements Interceptor {

    public final HttpUrl url;

    public HttpClient<?> client;

    public RequestSpec(String url) {
        // HttpUrl.get rejects a malformed or unsupported URL with an exception, so a bad string
        // fails here in the constructor rather than when the request is sent.
        this.url = HttpUrl.get(url);
    }

    public HttpUrl url() {
        return url;
    }

    /** Appended to the User-Agent after an underscore; none by default. */
    public String agentSuffix() {
        return null;
    }

    public void attach(HttpClient<?> client) {
        this.client = client;
    }

    public void decorate(Request.Builder builder) {
    }

    public void beforeBuild() {
    }

    public void onBuild(Context context, Request.Builder builder) {
        // A subclass that overrides onBuild without calling super leaves out the injected headers.
        HeaderInjector.addHeaders(context, builder);
    }

    public void afterBuild() {
    }

    public void onStart() {
    }

    /** Passes the request on unchanged. */
    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
