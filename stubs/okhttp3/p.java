// Stand-in for the shrunk name of EventListener: hands on to com.squareup.okhttp3:okhttp 3.14.9.
package okhttp3;

public abstract class p extends EventListener {
}
