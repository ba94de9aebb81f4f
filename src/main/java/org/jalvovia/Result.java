/*
 * Outcome of a request: code 0 with a value on success, -2 for an HTTP error status, -1 for an
 * exception held in error; httpStatus stays 200 unless set.
 */
package org.jalvovia;

public class Result<T> {

    public int code = 0;

    public int httpStatus = 200;

    public T value;

    public Throwable error;

    public Result(int code) {
        this.code = code;
    }

    public Result(int code, int status, Throwable t) {
        this.code = code;
        this.httpStatus = status;
        this.error = t;

    }

    public Result(int code, int status) {
        this(code, status, null);
    }

    public Result(T value) {
        this.value = value;
    }

    public String toString() {
        return "";
    }
}
