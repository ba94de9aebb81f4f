package org.jalvovia;

import android.content.Context;

import java.util.Map;

import okhttp3.aa;
import org.common.util.HeaderUtils;

public class HeaderInjector {

    public static void addHeaders(Context context, aa.a_2 builder) {
        for (Map.Entry<String, String> item : HeaderUtils.getHeaders(context).entrySet()) {
            builder.b(item.getKey(), item.getValue());
        }
    }
}
