/*
 * Builds a User-Agent such as "org.example.app (Android 12; ModelX)" from the package name, the
 * Android release and the device model.
 */
package org.jalvovia.util;

import android.content.Context;
import android.os.Build;

public class UserAgentProvider {

    /** The app's user agent: its package, the Android release and the device model. */
    public static String userAgent(Context context) {
        return context.getPackageName() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
