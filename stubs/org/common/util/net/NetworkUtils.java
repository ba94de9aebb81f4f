// Stand-in for the app's common utilities (org.common.util), on Android's own APIs.
package org.common.util.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** The ConnectivityManager type of the active network, or -1 when there is none. */
    public static byte getNetworkType(Context context) {
        NetworkInfo info = context == null ? null : activeNetwork(context);
        return (byte) (info == null ? -1 : info.getType());
    }
}
