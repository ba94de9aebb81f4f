/*
 * Receives the finished timing record of a call.
 */
package org.jalvovia;

public interface MetricsListener {
    void onMetrics(Metrics metrics);
}
