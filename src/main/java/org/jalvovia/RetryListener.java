/*
 * Notified when a failed asynchronous call is retried, or told of a retry delay with a tag.
 */
package org.jalvovia;

public interface RetryListener {
    void onRetryDelay(String tag, long delay);

    void onRetry();
}
