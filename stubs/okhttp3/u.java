// Stand-in for the shrunk name of Interceptor: hands on to com.squareup.okhttp3:okhttp 3.14.9.
package okhttp3;

import java.io.IOException;

public interface u extends Interceptor {
    /** By default the request is passed on unchanged. */
    @Override
    default Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
