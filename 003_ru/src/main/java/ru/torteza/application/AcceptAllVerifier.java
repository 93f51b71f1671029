/*
 * Hostname verifier that hands every check to the platform's default HttpsURLConnection verifier
 * and ignores the updater passed to its constructor.
 */
package ru.torteza.application;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class AcceptAllVerifier implements HostnameVerifier {

	AcceptAllVerifier(BdpnUpdater updater) {
	}

	@Override
	public final boolean verify(String s, SSLSession sslSession) {
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
	}
}
