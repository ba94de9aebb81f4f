// Stand-in for the app's common utilities (org.common.util), on Android's own APIs.
package org.common.util;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class HeaderUtils {

    /** The headers that every request of the app carries. */
    public static Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Accept-Language",
                context.getResources().getConfiguration().getLocales().get(0).toLanguageTag());
        return headers;
    }
}
