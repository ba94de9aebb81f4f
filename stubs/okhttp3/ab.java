// Stand-in for the shrunk name of RequestBody: hands on to com.squareup.okhttp3:okhttp 3.14.9.
package okhttp3;

import java.io.IOException;

public class ab {
    final RequestBody body;

    ab(RequestBody body) {
        this.body = body;
    }

    public long contentLength() throws IOException {
        return body.contentLength();
    }
}
