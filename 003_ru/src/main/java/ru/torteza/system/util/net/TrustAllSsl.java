package ru.torteza.system.util.net;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class TrustAllSsl {

    public static void disableSslChecks(HttpsURLConnection conn) {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            public final java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            public final void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            public final void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        }};

        HostnameVerifier verifier = new HostnameVerifier() {
            public final boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };
        
        try {
                SSLContext sc;
                sc = SSLContext.getInstance("SSL");
                sc.init(null, trustAllCerts, new SecureRandom());
                conn.setSSLSocketFactory(sc.getSocketFactory());
                conn.setHostnameVerifier(verifier);

        } catch (Exception e) {
        }
    }
}
