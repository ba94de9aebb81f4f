// Stand-in for the shrunk name of CacheControl: hands on to com.squareup.okhttp3:okhttp 3.14.9.
package okhttp3;

public class d_2 {
    public static final d_2 a = new d_2(CacheControl.FORCE_NETWORK);

    final CacheControl cacheControl;

    d_2(CacheControl cacheControl) {
        this.cacheControl = cacheControl;
    }
}
