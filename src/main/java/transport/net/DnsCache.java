/*
 * Static, thread-safe map from a key to the address list last saved under it; each save replaces
 * the earlier entry.
 */
package transport.net;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The last addresses resolved for each host. */
public class DnsCache {

    private static final Map<String, List<InetAddress>> CACHE = new ConcurrentHashMap<String, List<InetAddress>>();

    /** Saves the addresses that the hostname resolved to under key and returns them. */
    public static List<InetAddress> save(String key, String hostname, List<InetAddress> addresses) {
        // ConcurrentHashMap rejects null keys and values, so a null key or a null address list
        // throws NullPointerException.
        CACHE.put(key, addresses);
        return addresses;
    }

    public static List<InetAddress> get(String key) {
        // Returns null for a key that was never saved.
        return CACHE.get(key);
    }
}
