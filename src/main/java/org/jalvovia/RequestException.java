/*
 * Exception carrying a message, used to report HTTP error statuses.
 */
package org.jalvovia;

public class RequestException extends Exception {

    public RequestException(String message) {
        super(message);
    }
}
