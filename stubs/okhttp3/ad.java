// Stand-in for the shrunk name of ResponseBody: hands on to com.squareup.okhttp3:okhttp 3.14.9.
package okhttp3;

import java.io.IOException;

public class ad {
    final ResponseBody body;

    ad(ResponseBody body) {
        this.body = body;
    }

    public long b() {
        return body.contentLength();
    }

    /** The whole body as text. */
    public String e() throws IOException {
        return body.string();
    }
}
