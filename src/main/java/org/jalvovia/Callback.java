/*
 * Receives the outcome of an asynchronous call, either a Result or the exception that ended it.
 */
package org.jalvovia;

public interface Callback<T> {
    void onError(Exception exception);

    void onResult(Result<T> result);
}
