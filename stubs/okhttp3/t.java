// Stand-in for the shrunk name of HttpUrl: hands on to com.squareup.okhttp3:okhttp 3.14.9.
package okhttp3;

public class t {
    final HttpUrl url;

    t(HttpUrl url) {
        this.url = url;
    }

    /** Parses a URL; throws IllegalArgumentException when it is not one. */
    public static t e(String url) {
        return new t(HttpUrl.get(url));
    }

    public boolean c() {
        return url.isHttps();
    }

    public a_2 o() {
        return new a_2(url.newBuilder());
    }

    @Override
    public String toString() {
        return url.toString();
    }

    // Stand-in for HttpUrl.Builder.
    public static class a_2 {
        final HttpUrl.Builder builder;

        a_2(HttpUrl.Builder builder) {
            this.builder = builder;
        }

        public a_2 a(String scheme) {
            builder.scheme(scheme);
            return this;
        }

        public t c() {
            return new t(builder.build());
        }
    }
}
