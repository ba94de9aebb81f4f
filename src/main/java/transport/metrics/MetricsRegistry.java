/*
 * Process-wide holder for one MetricsListener that receives the finished call metrics; setting
 * null stops the reporting.
 */
package transport.metrics;

import org.jalvovia.Metrics;
import org.jalvovia.MetricsListener;

public class MetricsRegistry {

    private static volatile MetricsListener listener;

    public static void setListener(MetricsListener listener) {
        MetricsRegistry.listener = listener;
    }

    /** Hands the metrics to the listener, if one is set. */
    public static void report(Metrics metrics) {
        // The volatile field is read once into a local, so a concurrent setListener(null) cannot
        // null it between the check and the call.
        MetricsListener current = listener;
        if (current != null) {
            current.onMetrics(metrics);
        }
    }
}
