// Stand-in for the shrunk name of Dns: hands on to com.squareup.okhttp3:okhttp 3.14.9.
package okhttp3;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public interface o extends Dns {
    o a = Dns.SYSTEM::lookup;

    List<InetAddress> a(String hostname) throws UnknownHostException;

    @Override
    default List<InetAddress> lookup(String hostname) throws UnknownHostException {
        return a(hostname);
    }
}
