// Stand-in for the shrunk name of Request: hands on to com.squareup.okhttp3:okhttp 3.14.9.
package okhttp3;

public class aa {
    final Request request;

    aa(Request request) {
        this.request = request;
    }

    public t a() {
        return new t(request.url());
    }

    public ab d() {
        return request.body() == null ? null : new ab(request.body());
    }

    // Stand-in for Request.Builder.
    public static class a_2 {
        final Request.Builder builder = new Request.Builder();

        public a_2 a(t url) {
            builder.url(url.url);
            return this;
        }

        public a_2 a(d_2 cacheControl) {
            builder.cacheControl(cacheControl.cacheControl);
            return this;
        }

        public a_2 b(String name) {
            builder.removeHeader(name);
            return this;
        }

        public a_2 b(String name, String value) {
            builder.header(name, value);
            return this;
        }

        public aa a() {
            return new aa(builder.build());
        }
    }
}
