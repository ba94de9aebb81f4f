/*
 * Hook that adjusts the OkHttp builder of a per-request client before it is built.
 */
package org.jalvovia;

import okhttp3.OkHttpClient;

public interface ClientConfigurer {
    void configure(OkHttpClient.Builder builder);
}
