/*
 * Records the timing of one HTTP call as a tree: a Metrics per call holds AttemptMetrics, and each
 * attempt holds ConnectionMetrics and RequestMetrics. Each level is created through newAttempt,
 * newConnection or newRequest, which append to the owning list. The mark and set methods take a
 * timestamp and either store a start or compute a duration against a start stored earlier, so the
 * start method has to be called first. Text output lists every public field through reflection.
 */
package org.jalvovia;

import android.os.SystemClock;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import org.common.util.app.ContextHolder;
import org.common.util.net.NetworkUtils;

/**
 * Timing information of an HTTP request.
 */
public class Metrics {
    /**
     * Shared by all instances and seeded with the time at class load; it supplies each Metrics id.
     */
    public static final Random RANDOM = new Random(System.currentTimeMillis());

    /**
     * The unique ID of the metrics
     **/
    public final long id;

    /**
     * Indicates whether the request will be retryable
     **/
    public boolean retryable;

    /**
     * The starting time of the metrics
     **/
    public long startTime;

    /**
     * The time elapsed from the start until the end or the failure
     **/
    public long elapsed;

    /**
     * The overall final response code
     **/
    public int responseCode;

    /**
     * If there was an error, the cause
     **/
    public IOException failure;

    /**
     * Indicates if the request was normally completed
     **/
    public boolean complete;

    /**
     * The URL of the request
     **/
    public HttpUrl handshake;

    /**
     * Contains the list of attempts of the request.
     **/
    public final List<AttemptMetrics> attempts = new ArrayList<AttemptMetrics>();

    public Metrics(boolean retryable) {
        this.retryable = retryable;
        this.id = RANDOM.nextLong();
    }

    /**
     * Appends to attempts, so the list keeps attempts in creation order.
     */
    public AttemptMetrics newAttempt() {
        AttemptMetrics info = new AttemptMetrics();
        attempts.add(info);
        return info;
    }

    /**
     * Also stores the URL of the call's request in handshake.
     */
    public void markStart(Call call, long when) {
        startTime = when;
        handshake = call.request().url();
    }

    /**
     * Measures from startTime set by markStart. complete stays false, so a failed call is
     * recognised by failure being set.
     */
    public void markFailed(IOException e, long when) {
        elapsed = when - startTime;
        failure = e;
    }

    public void markEnd(long when) {
        elapsed = when - startTime;
        complete = true;
    }

    public void setResponseCode(Response response) {
        responseCode = response.code();
    }

    @Override
    public String toString() {
        return describe(this);
    }

    /** The object's class and its public fields with their values. */
    public static String describe(Object self) {
        StringBuilder out = new StringBuilder(self.getClass().getSimpleName()).append('{');
        String separator = "";
        for (Field field : self.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            try {
                out.append(separator).append(field.getName()).append('=').append(field.get(self));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            separator = ", ";
        }
        return out.append('}').toString();
    }

    /**
     * Tracks the metrics of one attempt of the request.
     */
    public static class AttemptMetrics {
        /**
         * Read once at construction through ContextHolder, so the context must already be set,
         * which HttpClient's constructor does before an attempt can be created.
         */
        public final byte type = NetworkUtils.getNetworkType(ContextHolder.get());

        /**
         * Represents when the attempt commenced
         **/
        public long start;

        /**
         * Represents the length of a give attempt.
         **/
        public long duration;

        /**
         * Represents the metric of a given HTTP "connection"
         **/
        public final List<ConnectionMetrics> connections = new ArrayList<ConnectionMetrics>();

        /**
         * Represents the request timings of the attempt
         **/
        public final List<RequestMetrics> requests = new ArrayList<RequestMetrics>();

        /**
         * Each connection made during the attempt gets its own entry, appended in order.
         */
        public ConnectionMetrics newConnection() {
            ConnectionMetrics info = new ConnectionMetrics();
            connections.add(info);
            return info;
        }

        public RequestMetrics newRequest() {
            RequestMetrics metrics = new RequestMetrics();
            requests.add(metrics);
            return metrics;
        }

        public void setStart(long when) {
            start = when;
        }

        /**
         * Relative to setStart; for example start 1000 and end 1250 give 250.
         */
        public void markEnd(long when) {
            duration = when - start;
        }

        @Override
        public String toString() {
            return describe(this);
        }
    }

    /**
     * Tracks a metric about a network/socket connection
     */
    public static class ConnectionMetrics {

        public long dnsStart;
        public long dnsDuration;
        public long connectStart;
        public long connectDuration;
        public long secureStart;
        public long secureDuration;

        public InetSocketAddress address;
        public Proxy proxy;

        @Override
        public String toString() {
            return describe(this);
        }

        /**
         * The route time doubles as the DNS start, so markDnsEnd measures from here.
         */
        public void setRoute(long when, InetSocketAddress inet, Proxy proxy) {
            dnsStart = when;
            this.address = inet;
            this.proxy = proxy;
        }

        public void setConnectStart(long when) {
            connectStart = when;
        }

        /**
         * Needs setConnectStart first; for example start 200 and end 260 give 60.
         */
        public void markConnectEnd(long when) {
            connectDuration = when - connectStart;
        }

        public void setSecureStart(long when) {
            secureStart = when;
        }

        public void markSecureEnd(long when) {
            secureDuration = when - secureStart;
        }

        public void markDnsEnd(long when) {
            dnsDuration = when - dnsStart;
        }
    }

    /**
     * Tracks the timing of a single request of an attempt
     */
    public static class RequestMetrics {
        /**
         * Defaults to the construction time from SystemClock.elapsedRealtime, so timestamps passed
         * to markRequestStart must come from the same clock for sendDuration to be meaningful.
         */
        public long startTime = SystemClock.elapsedRealtime();
        public long proxyTime;

        public long dnsTime;
        public long connectionStart;
        public long connectionEnd;
        public long connectionDuration;

        public long sendDuration;
        public long requestBodyStart;
        public long requestBodyEnd;
        public long requestBodyDuration;

        public long requestStart;
        public long requestEnd;
        public long requestDuration;

        public long responseDelay;

        public long responseEnd;
        public long responseDuration;

        public long responseHeadersDuration;

        public int responseCode;

        public void setProxyTime(long time) {
            proxyTime = time;
        }

        public void setDnsTime(long time) {
            dnsTime = time;
        }

        /**
         * connectionEnd later serves as the reference point for markResponseStart.
         */
        public void setConnectionTimes(long start, long end) {
            connectionStart = start;
            connectionEnd = end;
            connectionDuration = (end - start);
        }

        public void markRequestStart(long when) {
            requestStart = when;
            // The gap between startTime and the moment the request starts.
            sendDuration = (requestStart - startTime);
        }

        public void setRequestBody(long start, long end) {
            requestBodyStart = start;
            requestBodyEnd = end;
            requestBodyDuration = end - start;
        }

        public void markRequestEnd(long when) {
            requestEnd = when;
            requestDuration = when - requestStart;
        }

        public void markResponseStart(long when) {
            // Relative to connectionEnd, so setConnectionTimes must run first; otherwise the raw
            // timestamp is stored.
            responseDelay = (when - connectionEnd);
        }

        public void markResponseEnd(long when) {
            this.responseEnd = when;

            // The response is taken to begin after both headers and body are sent. For example
            // requestEnd 100, requestBodyEnd 140 and end 200 give 60. With no body, requestBodyEnd
            // stays 0 and requestEnd is used.
            final long responseStart = Math.max(requestBodyEnd, requestEnd);
            this.responseDuration = when - responseStart;
        }

        public void setResponseStart(long when) {
            // Replaces startTime, which also moves the point a later markRequestStart measures
            // from.
            startTime = when;
        }

        public void setResponseHeaders(Response response, long when) {
            // Measured from responseEnd, so markResponseEnd must run first.
            responseHeadersDuration = when - responseEnd;
            responseCode = response.code();
        }

        @Override
        public String toString() {
            return describe(this);
        }
    }
}
