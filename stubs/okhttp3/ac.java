// Stand-in for the shrunk name of Response: hands on to com.squareup.okhttp3:okhttp 3.14.9.
package okhttp3;

import java.io.Closeable;

public class ac implements Closeable {
    final Response response;

    public ac(Response response) {
        this.response = response;
    }

    public int b() {
        return response.code();
    }

    public ad g() {
        return response.body() == null ? null : new ad(response.body());
    }

    @Override
    public void close() {
        response.close();
    }
}
