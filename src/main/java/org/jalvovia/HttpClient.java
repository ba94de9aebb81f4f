/*
 * Runs one RequestSpec over HTTP and turns the reply into a Result through a ResponseConverter. A
 * base OkHttpClient is created once and shared, and each instance derives its own client from it
 * with the spec as interceptor. execute runs on the calling thread, while enqueue hands the work
 * to an AsyncCall that reports through a Callback and may retry once. Both paths build the request
 * with createRequest and share parseResponse. The canceled flag is checked between steps and
 * aborts either path with CanceledException.
 */
package org.jalvovia;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.ConnectionSpec;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.common.util.app.ContextHolder;
import org.common.util.net.NetworkUtils;
import org.jalvovia.converter.ResponseConverter;
import org.jalvovia.request.RequestSpec;
import org.jalvovia.util.ResponseUtils;
import org.jalvovia.util.UserAgentProvider;
import transport.metrics.MetricsCollector;
import transport.metrics.MetricsRegistry;
import transport.net.ConnectionSettings;
import transport.net.DnsCache;

/**
 * Every client is derived from a single shared base client.
 */
public class HttpClient<T> {

    /**
     * Built by the first constructor call; every per-request client comes from it through
     * newBuilder, so all of them share its connection pool and dispatcher.
     */
    public static OkHttpClient sharedClient;

    public final Context context;

    public OkHttpClient client;

    /**
     * When true, a failed asynchronous call is started once more; execute never retries.
     */
    public boolean retryOnFailure;

    public RequestSpec request;

    public ResponseConverter<T> parser;

    /**
     * Checked before and after building the request and again before parsing; once true, the next
     * check throws CanceledException, and nothing here resets it.
     */
    public boolean canceled;

    /**
     * Copied into each AsyncCall when enqueue runs, so it must be set before enqueue to hear about
     * retries.
     */
    public RetryListener listener;

    /**
     * Replaced on every enqueue and holds only the most recent asynchronous call.
     */
    public AsyncCall asyncCall;

    public HttpClient(Context context, RequestSpec spec, ResponseConverter<T> parser) {
        this(context, spec, parser, false, null);
    }


    /**
     * Order matters: the context is published first, the shared base client is created if absent,
     * and only then is this instance's client derived from it.
     */
    public HttpClient(Context context,
                      RequestSpec spec,
                      ResponseConverter<T> parser,
                      boolean retryOnFailure,
                      ClientConfigurer configurer) {

        this.context = context;
        // Metrics.AttemptMetrics reads the network type through ContextHolder, so the context must
        // be set before any call runs.
        ContextHolder.set(context);
        this.retryOnFailure = retryOnFailure;
        this.parser = parser;
        this.request = spec;
        this.parser.attach(spec);

        spec.attach(this);

        // On first construction the base follows redirects, delegates hostname checks to the
        // platform default verifier and retries connection failures.
        if (sharedClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            builder.followRedirects(true)
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                        }
                    }).retryOnConnectionFailure(true);

            try {
                sharedClient = builder.build();
            } catch (AssertionError assertionError) {
                builder.connectionSpecs(Collections.unmodifiableList(Collections.singletonList(ConnectionSpec.CLEARTEXT)));
                sharedClient = builder.build();
            }
        }

        // The connection specs of the finished client are passed to ConnectionSettings on every
        // construction.
        client = buildClient(spec, configurer);
        ConnectionSettings.init(client.connectionSpecs());
    }


    public static void setMetricsListener(MetricsListener listener) {
        MetricsRegistry.setListener(listener);
    }


    /**
     * Requires sharedClient to be set already, which the constructor ensures. The spec is added as
     * an application interceptor, then a MetricsCollector and the cache-backed DnsResolver. The
     * configurer runs last, so it can replace any of these settings.
     */
    public static OkHttpClient buildClient(RequestSpec spec, ClientConfigurer configurer) {
        OkHttpClient.Builder clientBuilder = sharedClient.newBuilder().addInterceptor(spec)
                .eventListener(new MetricsCollector(true)).dns(new DnsResolver());
        if (configurer != null) {
            configurer.configure(clientBuilder);
        }
        return clientBuilder.build();
    }

    public Context getContext() {
        return context;
    }


    /**
     * Builds the request in a fixed order: resolved URL, forced network fetch, User-Agent, then
     * the spec hooks decorate, beforeBuild, onBuild and afterBuild. Because the hooks run after
     * the User-Agent is set, a spec can still replace it.
     */
    private Request createRequest(RequestSpec spec) throws Exception {

        HttpUrl url = resolveUrl(spec.url());

        // Append the spec's suffix to the user agent, if there is one.
        String userAgent = UserAgentProvider.userAgent(getContext());
        String suffix = spec.agentSuffix();

        if (suffix != null) {
            // For example agent "App" with suffix "beta" becomes "App_beta"; a null suffix leaves
            // the agent unchanged.
            userAgent += "_" + suffix;
        }

        // FORCE_NETWORK makes OkHttp skip its cache and always ask the server.
        Request.Builder builder = new Request.Builder()
                .url(url)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .removeHeader("User-Agent");

        builder.header("User-Agent", userAgent);
        // Allow the spec to decorate the request first
        spec.decorate(builder);

        spec.beforeBuild();

        spec.onBuild(context, builder);
        spec.afterBuild();
        return builder.build();
    }


    private HttpUrl resolveUrl(HttpUrl url) {
        boolean httpOnly = ConnectionSettings.useHttpOnly();
        // Downgrade HTTPS to HTTP when the connection settings ask for it
        if (url.isHttps() && httpOnly) {
            url = url.newBuilder().scheme("http").build();
        }
        return url;
    }


    /**
     * Result code -2 means the server answered with status 400 or higher. Code -1 means an
     * exception, including cancellation, with httpStatus taken from the response if one arrived
     * and 0 otherwise. In any other case it returns whatever the converter produced, which may be
     * null.
     */
    public Result<T> execute() {
        Response response = null;
        Result<T> result = null;
        try {
            throwIfCanceled();

            request.onStart();
            Request req = createRequest(request);

            throwIfCanceled();

            Call call = client.newCall(req);
            response = call.execute();
            if (response != null) {
                int code = response.code();
                // An error status returns before parsing, and the finally block still closes the
                // response.
                if (isErrorCode(code)) {
                    return new Result<T>(-2, code);
                }
            }
            throwIfCanceled();
            // No callback is passed, so parseResponse only builds and returns the Result.
            result = parseResponse(null, response);

        } catch (Exception exception) {
            result = new Result<T>(-1,
                    response != null ? response.code() : 0,
                    exception);
        } finally {
            // Runs on every path, including the early error return.
            ResponseUtils.close(response);
        }
        return result;
    }


    /**
     * Each call creates a new AsyncCall with the current listener and retry flag and starts it at
     * once; the callback then receives either onResult or onError.
     */
    public void enqueue(Callback<T> callback) {
        asyncCall = new AsyncCall(context,
                request,
                listener,
                client,
                callback,
                retryOnFailure);
        asyncCall.start();
    }


    public RetryListener getListener() {
        return listener;
    }

    /**
     * Bridges OkHttp's asynchronous callbacks to the Callback and counts retries.
     */
    public class AsyncCall implements okhttp3.Callback {

        public OkHttpClient client;

        public Callback<T> callback;

        public RetryListener listener;

        public RequestSpec request;

        public Context context;

        public Call call;

        public boolean retryOnFailure;

        /**
         * Raised by onFailure before each retry; the check retryCount < 1 allows at most one
         * retry.
         */
        public int retryCount;

        public AsyncCall(Context appContext,
                         RequestSpec spec,
                         RetryListener listener,
                         OkHttpClient client,
                         Callback<T> callback,
                         boolean retryOnFailure) {
            this.callback = callback;
            this.client = client;
            this.retryOnFailure = retryOnFailure;
            this.context = appContext;
            this.request = spec;
            this.listener = listener;
        }

        /**
         * Also serves as the retry step, so onStart runs again and the request is rebuilt from the
         * spec. Any exception while building is wrapped in an IOException and passed to onFailure,
         * where it meets the same retry check as a network failure.
         */
        public void start() {
            try {
                checkCanceled(HttpClient.this);
                // Mark request as started
                getRequest(HttpClient.this).onStart();

                Request req = buildRequest(HttpClient.this, request);
                RequestBody body = req.body();
                if (body != null) {
                    body.contentLength();
                }
                checkCanceled(HttpClient.this);
                call = client.newCall(req);
                call.enqueue(this);
            } catch (Exception exc) {
                onFailure(null, new IOException(exc));
            }
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Retry only when enabled, below the retry limit, connected and not canceled
            if (retryOnFailure && retryCount < 1 && NetworkUtils.isConnected(context)) {
                // A CanceledException passed in directly is not retried and reaches onError.
                if (!(e instanceof CanceledException)) {
                    retryCount++;
                    if (listener != null) {
                        listener.onRetry();
                    }
                    start();
                    return;
                }
            }

            Callback<T> handler = callback;
            if (handler != null) {
                handler.onError(e);
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            handleResponse(HttpClient.this, response);

            // parseResponse already reports error statuses and results to the callback, so only a
            // thrown IOException is handled here.
            try {
                parseResponse(callback, response);
            } catch (IOException exc) {
                // Cancellation goes through onFailure, which does not retry it and forwards it to
                // onError.
                if (exc instanceof CanceledException) {
                    onFailure(call, exc);
                } else if (callback != null) {
                    callback.onError(exc);
                }
            } finally {
                ResponseUtils.close(response);
            }
        }
    }


    /**
     * Shared by both paths: with a handler it also delivers the outcome, and with null it only
     * returns it. Cancellation is checked before and after reading the body length and again
     * before conversion.
     */
    public Result<T> parseResponse(Callback<T> handler, Response response)
            throws IOException {
        throwIfCanceled();

        ResponseBody body = response.body();
        if (body != null) {
            body.contentLength();
        }
        throwIfCanceled();

        final int code = response.code();
        final Result<T> result;

        // Example: status 404 gives Result(-2, 404) and a RequestException "Response code is 404"
        // to the handler, while 200 or 304 go to the converter.
        if (isErrorCode(code)) {

            result = new Result<T>(-2, code);
            if (handler != null) {
                handler.onError(new RequestException("Response code is " + code));
            }
        } else {

            throwIfCanceled();

            result = parser.convert(response);

            if (result != null) {
                // Overwrites the converter's status with the real one, for example 201 instead of
                // Result's default 200.
                result.httpStatus = code;
            }
            if (handler != null) {
                handler.onResult(result);
            }
        }

        try {
            // Close response
            response.close();
        } catch (Exception ignore) {
        }
        return result;
    }


    private void throwIfCanceled() throws CanceledException {
        if (canceled) throw new CanceledException();
    }

    private void release(Response response) {
    }

    /**
     * These static helpers take an HttpClient reference so the inner AsyncCall can reach private
     * members of its outer instance.
     */
    public static Request buildRequest(HttpClient client, RequestSpec spec) throws Exception {
        return client.createRequest(spec);
    }

    public static RequestSpec getRequest(HttpClient ref) {
        return ref.request;
    }

    /**
     * Any status from 400 up counts as an error, so 3xx responses reach the converter.
     */
    public static boolean isErrorCode(int code) {
        return code >= 400;
    }

    public static void handleResponse(HttpClient ref, Response response) {
        ref.release(response);
    }

    public static void checkCanceled(HttpClient ref) throws CanceledException {
        ref.throwIfCanceled();
    }


    /**
     * A successful system lookup is stored in DnsCache, and the list DnsCache returns is used. If
     * the lookup fails, a non-empty cached list for the host is returned instead; otherwise the
     * original UnknownHostException is rethrown.
     */
    public static class DnsResolver implements Dns {

        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            try {
                List<InetAddress> resolved = Dns.SYSTEM.lookup(hostname);
                return DnsCache.save(hostname, hostname, resolved);
            } catch (UnknownHostException uHost) {
                // Fall back to previously cached addresses
                List<InetAddress> addrs = DnsCache.get(hostname);
                if (addrs != null && !addrs.isEmpty()) {
                    return addrs;
                }
                throw uHost;
            }
        }
    }
}
