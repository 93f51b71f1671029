package ru.torteza.keyclient;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

/**
 * TLS for the key server connection: the JVM's trusted certificates and host name check.
 */
final class SslSupport {

    private SslSupport() {
    }

    static SSLConnectionSocketFactory createSocketFactory() throws KeyClientException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            return new SSLConnectionSocketFactory(context, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        } catch (GeneralSecurityException ex) {
            throw new KeyClientException(ex);
        }
    }
}
