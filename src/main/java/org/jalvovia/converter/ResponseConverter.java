/*
 * Abstract converter from an OkHttp Response to a Result of T. The attach method stores the
 * RequestSpec in a public field that subclasses can read inside convert.
 */
package org.jalvovia.converter;

import java.io.IOException;

import okhttp3.Response;
import org.jalvovia.Result;
import org.jalvovia.request.RequestSpec;

/**
 * Turns a response into a Result; the library's caller supplies the conversion.
 */
public abstract class ResponseConverter<T> {

    public RequestSpec spec;

    public void attach(RequestSpec spec) {
        this.spec = spec;
    }

    public abstract Result<T> convert(Response response) throws IOException;
}
