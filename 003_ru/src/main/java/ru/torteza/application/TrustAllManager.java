/*
 * X509 trust manager that forwards all three of its checks and queries to the platform's default
 * X509 trust manager, which is looked up once at construction.
 */
package ru.torteza.application;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager {
	private final X509TrustManager platform;

	TrustAllManager(BdpnUpdater updater) {
		platform = defaultTrustManager();
	}

	/**
	 * A null KeyStore makes the factory use the default trust store. The first X509TrustManager
	 * found is returned; a GeneralSecurityException, or the absence of any such manager, raises
	 * IllegalStateException, so construction fails instead of leaving platform null.
	 */
	private static X509TrustManager defaultTrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager)
					return (X509TrustManager) tm;
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("No X509TrustManager available");
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return platform.getAcceptedIssuers();
	}

	@Override
	public final void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		platform.checkClientTrusted(certs, authType);
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		platform.checkServerTrusted(certs, authType);
	}
}
