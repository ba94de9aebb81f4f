/*
 * Copies every header that HeaderUtils returns for the context onto a request builder, replacing
 * any existing header with the same name.
 */
package org.jalvovia;

import android.content.Context;

import java.util.Map;

import okhttp3.Request;
import org.common.util.HeaderUtils;

public class HeaderInjector {

    public static void addHeaders(Context context, Request.Builder builder) {
        for (Map.Entry<String, String> item : HeaderUtils.getHeaders(context).entrySet()) {
            builder.header(item.getKey(), item.getValue());
        }
    }
}
