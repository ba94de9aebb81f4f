// Stand-in for the app's common utilities (org.common.util): holds the app's Context.
package org.common.util.app;

import android.content.Context;

public class ContextHolder {

    private static Context context;

    public static void set(Context context) {
        ContextHolder.context = context.getApplicationContext();
    }

    public static Context get() {
        return context;
    }
}
