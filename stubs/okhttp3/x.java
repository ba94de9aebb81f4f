// Stand-in for the shrunk name of OkHttpClient: hands on to com.squareup.okhttp3:okhttp 3.14.9.
package okhttp3;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;

public class x {
    final OkHttpClient client;

    x(OkHttpClient client) {
        this.client = client;
    }

    public a_2 A() {
        return new a_2(client.newBuilder());
    }

    public e_2 a(aa request) {
        return new e_2(client.newCall(request.request));
    }

    public List<k> l() {
        List<k> specs = new ArrayList<k>();
        for (ConnectionSpec spec : client.connectionSpecs()) {
            specs.add(new k(spec));
        }
        return specs;
    }

    // Stand-in for OkHttpClient.Builder.
    public static class a_2 {
        final OkHttpClient.Builder builder;

        public a_2() {
            this(new OkHttpClient.Builder());
        }

        a_2(OkHttpClient.Builder builder) {
            this.builder = builder;
        }

        public a_2 b(boolean followRedirects) {
            builder.followRedirects(followRedirects);
            return this;
        }

        public a_2 c(boolean retryOnConnectionFailure) {
            builder.retryOnConnectionFailure(retryOnConnectionFailure);
            return this;
        }

        public a_2 a(HostnameVerifier verifier) {
            builder.hostnameVerifier(verifier);
            return this;
        }

        public a_2 a(List<k> specs) {
            List<ConnectionSpec> list = new ArrayList<ConnectionSpec>();
            for (k spec : specs) {
                list.add(spec.spec);
            }
            builder.connectionSpecs(list);
            return this;
        }

        public a_2 a(u interceptor) {
            builder.addInterceptor(interceptor);
            return this;
        }

        public a_2 a(p listener) {
            builder.eventListener(listener);
            return this;
        }

        public a_2 a(o dns) {
            builder.dns(dns);
            return this;
        }

        public x a() {
            return new x(builder.build());
        }
    }
}
