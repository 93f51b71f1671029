package ru.torteza.srv.connector.ws.security;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import ru.torteza.srv.connector.ws.WSConnector;

/**
 * TLS to the processing server: trusts the certificate authority of the key store that
 * WSConnector carries (WSConnector.tmp, Base64). Servers are addressed by IP, so host names are
 * not matched against the certificate.
 */
public final class SSLSocketFactory {

    private static javax.net.ssl.SSLSocketFactory factory;

    private SSLSocketFactory() {
    }

    public static synchronized javax.net.ssl.SSLSocketFactory getFactory() throws BasicSecurityException {
        if (factory == null) {
            try {
                KeyStore trust = KeyStore.getInstance("JKS");
                trust.load(new ByteArrayInputStream(Base64.getDecoder().decode(WSConnector.tmp)), null);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trust);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, tmf.getTrustManagers(), null);
                factory = context.getSocketFactory();
            } catch (Exception ex) {
                throw new BasicSecurityException("SSL is not available", ex);
            }
        }
        return factory;
    }

    public static HostnameVerifier getVerifier() {
        return (host, session) -> true;
    }
}
