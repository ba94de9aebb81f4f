/*
 * Robolectric tests that drive HttpClient against a MockWebServer on 127.0.0.1. They cover the
 * headers sent, conversion into a Result, error codes, retries, cancellation, the https-to-http
 * fallback, the DNS cache, client configuration, metrics reporting and BitFlags. Each test clears
 * the static HttpClient.sharedClient and starts the server, and tearDown clears the static metrics
 * listener and stops the server, so no state carries from one test to the next. Outcome collects
 * an enqueued call's result, error and retry count. freePort yields a port with nothing listening
 * on it, so a connection to it is refused.
 */
package org.jalvovia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.jalvovia.converter.ResponseConverter;
import org.jalvovia.request.RequestSpec;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import transport.net.DnsCache;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    /** Collects what an enqueued call hands back. */
    static class Outcome implements Callback<String>, RetryListener {
        /**
         * Counted down once by whichever callback comes first; await fails the test if neither
         * arrives within 10 seconds.
         */
        final CountDownLatch done = new CountDownLatch(1);
        Result<String> result;
        Exception error;
        int retries;

        public void onError(Exception exception) {
            error = exception;
            done.countDown();
        }

        public void onResult(Result<String> result) {
            this.result = result;
            done.countDown();
        }

        /**
         * Delays are ignored; only the number of onRetry calls matters to these tests.
         */
        public void onRetryDelay(String tag, long delay) {
        }

        public void onRetry() {
            retries++;
        }

        Outcome await() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    final Context context = RuntimeEnvironment.getApplication();
    final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws IOException {
        // sharedClient is static, so without this reset a client set by one test, such as the
        // cleartext-only client in the https test, would carry into the next test.
        HttpClient.sharedClient = null;
        // Port 0 lets the system choose a free port, and url() reads it back through getPort.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws IOException {
        HttpClient.setMetricsListener(null);
        server.shutdown();
    }

    HttpClient<String> client(String url) {
        return new HttpClient<String>(context, new RequestSpec(url), new Example.Text());
    }

    String url(String scheme) {
        return scheme + "://127.0.0.1:" + server.getPort() + "/";
    }

    Outcome enqueue(HttpClient<String> client) throws InterruptedException {
        Outcome outcome = new Outcome();
        // The same Outcome is both the retry listener and the callback, so its retry count belongs
        // to this call alone.
        client.listener = outcome;
        client.enqueue(outcome);
        return outcome.await();
    }

    static List<Metrics> listen() {
        List<Metrics> reported = Collections.synchronizedList(new ArrayList<Metrics>());
        // reported::add serves as the MetricsListener; the synchronized list lets the callback
        // thread add entries while the test reads them.
        HttpClient.setMetricsListener(reported::add);
        return reported;
    }

    static int freePort() throws IOException {
        // The socket closes on return, leaving the port free and unlistened. A connection to it is
        // then refused, unless another process takes the port in the meantime.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void executeSendsHeadersAndConverts() throws Exception {
        // The responses are served in order: the 201 with a body goes to the first client and the
        // 404 to the second.
        server.enqueue(new MockResponse().setResponseCode(201).setBody("hello"));
        server.enqueue(new MockResponse().setResponseCode(404));
        // The suffix "tag" is appended after an underscore, so the User-Agent ends in ")_tag".
        RequestSpec spec = new RequestSpec(url("http")) {
            @Override
            public String agentSuffix() {
                return "tag";
            }
        };
        Result<String> result = new HttpClient<String>(context, spec, new Example.Text()).execute();
        assertEquals("hello", result.value);
        assertEquals(201, result.httpStatus);
        RecordedRequest sent = server.takeRequest();
        assertEquals("GET", sent.getMethod());
        assertTrue(sent.getHeader("User-Agent").startsWith(context.getPackageName() + " (Android "));
        assertTrue(sent.getHeader("User-Agent").endsWith(")_tag"));
        // Accept-Language follows the locale of the Robolectric configuration, which is en-US by
        // default.
        assertEquals("en-US", sent.getHeader("Accept-Language"));
        assertEquals("no-cache", sent.getHeader("Cache-Control"));

        // A 404 is not converted; the Result carries code -2 together with the HTTP status.
        Result<String> failed = client(url("http")).execute();
        assertEquals(-2, failed.code);
        assertEquals(404, failed.httpStatus);
        // Without a suffix, the User-Agent ends at the closing parenthesis.
        assertTrue(server.takeRequest().getHeader("User-Agent").endsWith(")"));

        server.enqueue(new MockResponse().setBody("no result"));
        // When the converter returns null, execute returns null itself rather than a Result
        // carrying an error.
        assertNull(new HttpClient<String>(context, new RequestSpec(url("http")), new ResponseConverter<String>() {
            public Result<String> convert(Response response) {
                return null;
            }
        }).execute());
    }

    @Test
    public void enqueueHandsBackResultOrError() throws Exception {
        server.enqueue(new MockResponse().setBody("async"));
        server.enqueue(new MockResponse().setResponseCode(500));
        // A successful enqueued call reaches onResult with status 200, which is MockResponse's
        // default code.
        Outcome ok = enqueue(client(url("http")));
        assertEquals("async", ok.result.value);
        assertEquals(200, ok.result.httpStatus);
        assertEquals("en-US", server.takeRequest().getHeader("Accept-Language"));

        Outcome failed = enqueue(client(url("http")));
        // With enqueue, a 500 goes to onError as a RequestException, whereas execute returned a
        // Result with code -2 for the 404 above.
        assertTrue(failed.error instanceof RequestException);
        assertEquals("Response code is 500", failed.error.getMessage());

        server.enqueue(new MockResponse().setBody("unreadable"));
        // An IOException thrown by the converter reaches onError with its message intact.
        Outcome unreadable = enqueue(new HttpClient<String>(context, new RequestSpec(url("http")), new ResponseConverter<String>() {
            public Result<String> convert(Response response) throws IOException {
                throw new IOException("unreadable body");
            }
        }));
        assertEquals("unreadable body", unreadable.error.getMessage());
    }

    @Test
    public void failedCallIsRetriedOnceWhenConnected() throws Exception {
        // Nothing listens on this port yet, so the first connection attempt is refused.
        int port = freePort();
        String url = "http://127.0.0.1:" + port + "/";
        final MockWebServer late = new MockWebServer();
        late.enqueue(new MockResponse().setBody("second"));
        // The fourth argument, true, turns retrying on; the fifth is the ClientConfigurer, here
        // null.
        HttpClient<String> retrying = new HttpClient<String>(context, new RequestSpec(url), new Example.Text(), true, null);
        Outcome outcome = new Outcome() {
            @Override
            public void onRetry() {
                super.onRetry();
                try {
                    late.start(InetAddress.getByName("127.0.0.1"), port);
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        };
        retrying.listener = outcome;
        retrying.enqueue(outcome);
        outcome.await();
        // Shutting the server down frees the port again, so the next two clients meet a refused
        // connection.
        late.shutdown();
        assertEquals(1, outcome.retries);
        assertEquals("second", outcome.result.value);

        // With nothing listening on either try, the call retries exactly once and then fails with
        // an IOException.
        Outcome twice = enqueue(new HttpClient<String>(context, new RequestSpec(url), new Example.Text(), true, null));
        assertEquals(1, twice.retries);
        assertTrue(twice.error instanceof IOException);

        // The three-argument client does not retry, so the refused connection fails at once.
        Outcome off = enqueue(client(url));
        assertEquals(0, off.retries);
        assertTrue(off.error instanceof IOException);
    }

    @Test
    public void noRetryWithoutNetwork() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device counts as offline, and even a retrying client then
        // gives up after the first failure.
        shadowOf(manager).setActiveNetworkInfo(null);
        String url = "http://127.0.0.1:" + freePort() + "/";
        Outcome outcome = enqueue(new HttpClient<String>(context, new RequestSpec(url), new Example.Text(), true, null));
        assertEquals(0, outcome.retries);
        assertTrue(outcome.error instanceof IOException);
    }

    @Test
    public void canceledRequestIsNotSent() throws Exception {
        HttpClient<String> canceled = client(url("http"));
        // Setting canceled before the call means nothing is sent: execute gives code -1 with a
        // CanceledException, and enqueue reports an IOException.
        canceled.canceled = true;
        Result<String> result = canceled.execute();
        assertEquals(-1, result.code);
        assertTrue(result.error instanceof CanceledException);
        assertTrue(enqueue(canceled).error instanceof IOException);
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void httpsIsSentAsHttpWhenOnlyCleartextIsPossible() throws Exception {
        List<Metrics> reported = listen();
        // With the default shared client, an https request to the plain-text server fails with
        // code -1. The metrics are still reported, and their handshake prints as the https URL.
        assertEquals(-1, client(url("https")).execute().code);
        assertEquals(url("https"), reported.get(0).handshake.toString());

        // A shared client whose only spec is CLEARTEXT allows no TLS. The same https URL is then
        // sent as http and succeeds, as the second metrics report shows.
        HttpClient.sharedClient = new OkHttpClient.Builder().connectionSpecs(Collections.singletonList(ConnectionSpec.CLEARTEXT)).build();
        server.enqueue(new MockResponse().setBody("plain"));
        assertEquals("plain", client(url("https")).execute().value);
        assertEquals(url("http"), reported.get(1).handshake.toString());
    }

    @Test
    public void cachedAddressesServeWhenLookupFails() throws Exception {
        List<InetAddress> local = Collections.singletonList(InetAddress.getByName("127.0.0.1"));
        assertSame(local, DnsCache.save("cached.invalid", "cached.invalid", local));
        server.enqueue(new MockResponse().setBody("cached"));
        assertEquals("cached", client("http://cached.invalid:" + server.getPort() + "/").execute().value);

        // A .invalid host with no cache entry fails with an UnknownHostException and code -1.
        Result<String> unknown = client("http://unknown.invalid:" + server.getPort() + "/").execute();
        assertEquals(-1, unknown.code);
        assertTrue(unknown.error instanceof UnknownHostException);
    }

    @Test
    public void configurerChangesTheClient() {
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/next"));
        // The configurer edits the OkHttpClient builder. With redirects off, the 302 comes back as
        // the result and /next is never requested, so the server counts one request.
        ClientConfigurer noRedirects = builder -> builder.followRedirects(false);
        Result<String> result = new HttpClient<String>(context, new RequestSpec(url("http")), new Example.Text(), false,
                noRedirects).execute();
        assertEquals(302, result.httpStatus);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void metricsReachTheListener() throws Exception {
        List<Metrics> reported = listen();
        server.enqueue(new MockResponse().setBody("timed"));
        assertEquals("timed", client(url("http")).execute().value);
        Metrics metrics = reported.get(0);
        // For a successful plain http call, handshake prints as the request URL.
        assertEquals(url("http"), metrics.handshake.toString());
        assertTrue(metrics.complete);
        assertEquals(200, metrics.responseCode);
        assertEquals(1, metrics.attempts.size());
        Metrics.AttemptMetrics attempt = metrics.attempts.get(0);
        // The connection record holds the address passed to connectStart, which here is the
        // server's port.
        assertEquals(server.getPort(), attempt.connections.get(0).address.getPort());
        assertEquals(200, attempt.requests.get(0).responseCode);
        assertTrue(metrics.toString().contains("responseCode=200"));

        reported.clear();
        // A refused connection is reported too, with complete set to false and the IOException as
        // its failure.
        client("http://127.0.0.1:" + freePort() + "/").execute();
        assertFalse(reported.get(0).complete);
        assertTrue(reported.get(0).failure instanceof IOException);
    }

    @Test
    public void metricsRules() {
        Metrics.RequestMetrics request = new Metrics.RequestMetrics();
        // Proxy and DNS times are set but not checked. The window from 10 to 15 gives a connection
        // duration of 5, and the body from 20 to 27 gives 7.
        request.setProxyTime(1);
        request.setDnsTime(2);
        request.setConnectionTimes(10, 15);
        request.setRequestBody(20, 27);
        assertEquals(5, request.connectionDuration);
        assertEquals(7, request.requestBodyDuration);
        String text = request.toString();
        assertTrue(text, text.startsWith("RequestMetrics{"));
        // sendDuration appears right after connectionDuration, and none of these setters moves it
        // from 0.
        assertTrue(text, text.contains("connectionDuration=5, sendDuration=0"));
    }

    @Test
    public void bitFlags() {
        // Both none and defaults start with no bits set.
        assertEquals(0, BitFlags.none().bits);
        assertEquals(0, BitFlags.defaults().bits);
        // Adding 1 and 4 gives the bits 5. has(5) is true because both of its bits are set, while
        // has(6) is false because bit 2 is missing.
        BitFlags flags = BitFlags.none().add(1).add(4);
        assertTrue(flags.has(1));
        assertTrue(flags.has(5));
        assertFalse(flags.has(2));
        assertFalse(flags.has(6));
    }
}
