/*
 * An OkHttp EventListener that timestamps a call's events with SystemClock.elapsedRealtime and
 * records them into one Metrics object. Each callStart opens a new attempt. Under that attempt,
 * connectStart opens a connection record and requestHeadersStart opens a request record. Later
 * events fill whichever record the attempt, connection and request fields currently point to. The
 * DNS and request-body start times wait in fields until connectStart or requestBodyEnd applies
 * them. Both callEnd and callFailed close the attempt and pass the Metrics to MetricsRegistry.
 * Every callback is synchronized on the collector, so concurrent events update the shared fields
 * one at a time.
 */
package transport.metrics;

import android.os.SystemClock;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import org.jalvovia.Metrics;

/**
 * Fills one Metrics for the request of its client, one attempt per call, and reports it when a call ends.
 */
public class MetricsCollector extends EventListener {

    private final Metrics metrics;
    private Metrics.AttemptMetrics attempt;
    private Metrics.ConnectionMetrics connection;
    private Metrics.RequestMetrics request;
    private long dnsStart, dnsEnd, bodyStart;

    /**
     * The collector does not read retryable itself; it only passes it to Metrics.
     */
    public MetricsCollector(boolean retryable) {
        metrics = new Metrics(retryable);
    }

    private static long now() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public synchronized void callStart(Call call) {
        long now = now();
        // Only the first callStart sets the overall start. If this collector sees several calls,
        // the overall time therefore spans all of the attempts, while each attempt still gets its
        // own start.
        if (metrics.attempts.isEmpty()) {
            metrics.markStart(call, now);
        }
        attempt = metrics.newAttempt();
        attempt.setStart(now);
        // Cleared so that an attempt on a pooled connection, which gets no connectStart, does not
        // inherit the previous attempt's connection record.
        connection = null;
    }

    @Override
    public synchronized void dnsStart(Call call, String domainName) {
        dnsStart = now();
    }

    @Override
    public synchronized void dnsEnd(Call call, String domainName, List<InetAddress> addresses) {
        dnsEnd = now();
    }

    @Override
    public synchronized void connectStart(Call call, InetSocketAddress address, Proxy proxy) {
        connection = attempt.newConnection();
        // If no DNS events came before this connect, dnsStart and dnsEnd still hold an earlier
        // lookup's times, or 0.
        connection.setRoute(dnsStart, address, proxy);
        connection.markDnsEnd(dnsEnd);
        connection.setConnectStart(now());
    }

    @Override
    public synchronized void secureConnectStart(Call call) {
        // The connection is not null-checked here, so this relies on connectStart having run first
        // for the current attempt.
        connection.setSecureStart(now());
    }

    @Override
    public synchronized void secureConnectEnd(Call call, Handshake handshake) {
        connection.markSecureEnd(now());
    }

    @Override
    public synchronized void connectEnd(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol) {
        connection.markConnectEnd(now());
    }

    @Override
    public synchronized void connectFailed(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol,
                                           IOException e) {
        // A failed connect closes its record the same way a successful one does. If OkHttp then
        // tries another route, connectStart opens a fresh record under the same attempt.
        connection.markConnectEnd(now());
    }

    @Override
    public synchronized void requestHeadersStart(Call call) {
        long now = now();
        request = attempt.newRequest();
        if (connection == null) {
            // A reused connection has no connect phase, so the request gets a zero-length
            // connection window at the current time.
            request.setConnectionTimes(now, now);
        } else {
            // The request inherits the connection's window. For example, a connectStart of 100 and
            // a connectDuration of 40 give the times 100 and 140.
            request.setConnectionTimes(connection.connectStart, connection.connectStart + connection.connectDuration);
        }
        request.markRequestStart(now);
    }

    @Override
    public synchronized void requestHeadersEnd(Call call, Request r) {
        request.markRequestEnd(now());
    }

    @Override
    public synchronized void requestBodyStart(Call call) {
        // Only the start is kept here; requestBodyEnd pairs it with its own timestamp, so 20 and
        // 27 give a body duration of 7.
        bodyStart = now();
    }

    @Override
    public synchronized void requestBodyEnd(Call call, long byteCount) {
        request.setRequestBody(bodyStart, now());
    }

    @Override
    public synchronized void responseHeadersStart(Call call) {
        request.markResponseStart(now());
    }

    @Override
    public synchronized void responseHeadersEnd(Call call, Response response) {
        long now = now();
        request.markResponseEnd(now);
        // The same timestamp that ends the header phase is stored with the response headers.
        request.setResponseHeaders(response, now);
        metrics.setResponseCode(response);
    }

    @Override
    public synchronized void callEnd(Call call) {
        long now = now();
        attempt.markEnd(now);
        metrics.markEnd(now);
        // Because this method is synchronized, the listener runs on the thread that delivers
        // callEnd while the collector's lock is held.
        MetricsRegistry.report(metrics);
    }

    @Override
    public synchronized void callFailed(Call call, IOException e) {
        long now = now();
        attempt.markEnd(now);
        // The failed call is reported with its IOException, and the tests read it back as the
        // failure, with complete set to false.
        metrics.markFailed(e, now);
        MetricsRegistry.report(metrics);
    }
}
