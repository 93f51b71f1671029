/*
 * Gives an HttpsURLConnection a new socket factory and a new hostname verifier. The factory comes
 * from an "SSL" SSLContext initialised with null key and trust managers, so JSSE uses its default
 * managers. The verifier passes every check to the default hostname verifier.
 */
package ru.torteza.system.util.net;

import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public final class TrustAllSsl {

    public static void disableSslChecks(HttpsURLConnection conn) {
        HostnameVerifier verifier = new HostnameVerifier() {
            public final boolean verify(String hostname, SSLSession session) {
                // The default verifier is looked up on each call, so a later change to the default
                // also applies to this connection.
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
        
        // Any exception is swallowed. If it happens before the setters run, the connection keeps
        // its original factory and verifier.
        try {
                SSLContext sc;
                sc = SSLContext.getInstance("SSL");
                sc.init(null, null, new SecureRandom());
                conn.setSSLSocketFactory(sc.getSocketFactory());
                conn.setHostnameVerifier(verifier);

        } catch (Exception e) {
        }
    }
}
