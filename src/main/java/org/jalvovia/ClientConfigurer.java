package org.jalvovia;

import okhttp3.x;

public interface ClientConfigurer {
    void configure(x.a_2 builder);
}
