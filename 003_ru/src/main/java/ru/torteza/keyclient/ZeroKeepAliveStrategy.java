/*
 * Keep-alive strategy that returns zero milliseconds for every response, in place of the duration
 * the default strategy would read from response headers.
 */
package ru.torteza.keyclient;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.protocol.HttpContext;

final class ZeroKeepAliveStrategy extends DefaultConnectionKeepAliveStrategy {

    /**
     * The KeyClient argument is ignored, and no state is kept.
     */
    ZeroKeepAliveStrategy(KeyClient keyClient) {
    }

    @Override
    public final long getKeepAliveDuration(HttpResponse response, HttpContext context) {
        // 0 мс - соединения не переиспользуются
        return 0L;
    }
}
