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

import okhttp3.aa;
import okhttp3.ab;
import okhttp3.ac;
import okhttp3.ad;
import okhttp3.d_2;
import okhttp3.e_2;
import okhttp3.f_2;
import okhttp3.k;
import okhttp3.o;
import okhttp3.t;
import okhttp3.x;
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

    public static x sharedClient;

    public final Context context;

    public x client;

    public boolean retryOnFailure;

    public RequestSpec request;

    public ResponseConverter<T> parser;

    public boolean canceled;

    public RetryListener listener;

    public AsyncCall asyncCall;

    public HttpClient(Context context, RequestSpec spec, ResponseConverter<T> parser) {
        this(context, spec, parser, false, null);
    }


    public HttpClient(Context context,
                      RequestSpec spec,
                      ResponseConverter<T> parser,
                      boolean retryOnFailure,
                      ClientConfigurer configurer) {

        this.context = context;
        ContextHolder.set(context);
        this.retryOnFailure = retryOnFailure;
        this.parser = parser;
        this.request = spec;
        this.parser.attach(spec);

        spec.attach(this);

        if (sharedClient == null) {
            x.a_2 builder = new x.a_2();

            builder.b(true)
                    .a(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                        }
                    }).c(true);

            try {
                sharedClient = builder.a();
            } catch (AssertionError assertionError) {
                builder.a(Collections.unmodifiableList(Collections.singletonList(k.d)));
                sharedClient = builder.a();
            }
        }

        client = buildClient(spec, configurer);
        ConnectionSettings.init(client.l());
    }


    public static void setMetricsListener(MetricsListener listener) {
        MetricsRegistry.setListener(listener);
    }


    public static x buildClient(RequestSpec spec, ClientConfigurer configurer) {
        x.a_2 clientBuilder = sharedClient.A().a(spec)
                .a(new MetricsCollector(true)).a(new DnsResolver());
        if (configurer != null) {
            configurer.configure(clientBuilder);
        }
        return clientBuilder.a();
    }

    public Context getContext() {
        return context;
    }


    private aa createRequest(RequestSpec spec) throws Exception {

        t url = resolveUrl(spec.url());

        // Append the spec's suffix to the user agent, if there is one.
        String userAgent = UserAgentProvider.userAgent(getContext());
        String suffix = spec.agentSuffix();

        if (suffix != null) {
            userAgent += "_" + suffix;
        }

        aa.a_2 builder = new aa.a_2()
                .a(url)
                .a(d_2.a)
                .b("User-Agent");

        builder.b("User-Agent", "" + userAgent);
        // Allow the spec to decorate the request first
        spec.decorate(builder);

        spec.beforeBuild();

        spec.onBuild(context, builder);
        spec.afterBuild();
        return builder.a();
    }


    private t resolveUrl(t url) {
        boolean decomposedName = ConnectionSettings.useHttpOnly();
        // Downgrade HTTPS to HTTP when the connection settings ask for it
        if (url.c() && decomposedName) {
            String finalUrl = url.toString();
            url = url.o().a("http").c();
        }
        return url;
    }


    public Result<T> execute() {
        boolean mayRetry = retryOnFailure;
        ac response = null;
        Result<T> result = null;
        try {
            throwIfCanceled();

            request.onStart();
            aa req = createRequest(request);

            throwIfCanceled();

            e_2 future = client.a(req);
            response = future.b();
            if (response != null) {
                int code = response.b();
                if (isErrorCode(code)) {
                    return new Result<T>(-2, code);
                }
            }
            throwIfCanceled();
            result = parseResponse(null, response);

        } catch (Exception exception) {
            result = new Result<T>(-1,
                    response != null ? response.b() : 0,
                    exception);
        } finally {
            ResponseUtils.close(response);
        }
        if (result.code == -1 && mayRetry) {
        }
        return result;
    }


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

    public class AsyncCall implements f_2 {

        public x client;

        public Callback<T> callback;

        public RetryListener listener;

        public RequestSpec request;

        public Context context;

        public e_2 call;

        public boolean retryOnFailure;

        public int retryCount;

        public AsyncCall(Context appContext,
                         RequestSpec spec,
                         RetryListener listener,
                         x client,
                         Callback<T> callback,
                         boolean flag) {
            this.callback = callback;
            this.client = client;
            this.retryOnFailure = flag;
            this.context = appContext;
            this.request = spec;
            this.listener = listener;
        }

        public void start() {
            try {
                checkCanceled(HttpClient.this);
                // Mark request as started
                getRequest(HttpClient.this).onStart();

                aa req = buildRequest(HttpClient.this, request);
                ab body = req.d();
                if (body != null) {
                    body.contentLength();
                }
                checkCanceled(HttpClient.this);
                call = client.a(req);
                call.a(this);
            } catch (Exception exc) {
                a(null, new IOException(exc));
            }
        }

        @Override
        public void a(e_2 call, IOException e) {
            // Retry only when enabled, below the retry limit, connected and not canceled
            boolean retry = retryOnFailure;
            if (retry && retryCount < 1 && NetworkUtils.isConnected(context)) {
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
        public void a(e_2 call, ac response) throws IOException {
            handleResponse(HttpClient.this, response);

            try {
                parseResponse(callback, response);
            } catch (IOException exc) {
                if (exc instanceof CanceledException) {
                    a(call, exc);
                } else {
                    throw exc;
                }
            } finally {
                ResponseUtils.close(response);
            }
        }
    }


    public Result<T> parseResponse(Callback<T> handler, ac response)
            throws IOException {
        throwIfCanceled();

        ad body = response.g();
        if (body != null) {
            body.b();
        }
        throwIfCanceled();

        final int code = response.b();
        final Result<T> result;

        if (isErrorCode(code)) {

            result = new Result<T>(-2, code);
            if (handler != null) {
                handler.onError(new RequestException("Response code is " + code));
            }
        } else {

            throwIfCanceled();

            result = parser.convert(response);

            if (result != null) {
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

    private void release(ac response) {
    }

    public static aa buildRequest(HttpClient client, RequestSpec spec) throws Exception {
        return client.createRequest(spec);
    }

    public static RequestSpec getRequest(HttpClient ref) {
        return ref.request;
    }

    public static boolean isErrorCode(int code) {
        return code >= 400;
    }

    public static void handleResponse(HttpClient ref, ac response) {
        ref.release(response);
    }

    public static void checkCanceled(HttpClient ref) throws CanceledException {
        ref.throwIfCanceled();
    }


    public static class DnsResolver implements o {

        @Override
        public List<InetAddress> a(String s) throws UnknownHostException {
            try {
                List<InetAddress> resolved = o.a.a(s);
                return DnsCache.save(s, s, resolved);
            } catch (UnknownHostException uHost) {
                // Fall back to previously cached addresses
                List<InetAddress> addrs = DnsCache.get(s);
                if (addrs != null && !addrs.isEmpty()) {
                    return addrs;
                }
                throw uHost;
            }
        }
    }
}
