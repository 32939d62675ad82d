/*
 * Builds a TLS context once, in the constructor, that trusts only chains leading to the one given
 * server certificate and can present a client key. BinSocket asks it for a socket factory to wrap
 * its plain connection. Because the trust store holds just that certificate, a server presenting
 * an unrelated chain fails the handshake.
 */
package com.taldato.bailingvideo.engine.binstack.binclient.socket;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS settings of a signalling connection: trusts the given X.509 server certificate and, when a
 * key store is given, presents its key. The streams are read once, here.
 */
public class BinSocketCertificate {

	private final SSLContext _sslContext;

	/**
	 * @param keyStore            client key store (default type), or null for none
	 * @param certificate         the server certificate (X.509, PEM or DER)
	 * @param keyStorePassword    password of the key store
	 * @param certificatePassword password of the key inside the key store
	 */
	public BinSocketCertificate(InputStream keyStore, InputStream certificate, String keyStorePassword,
			String certificatePassword) throws GeneralSecurityException, IOException {
		KeyManager[] keyManagers = null;
		if (keyStore != null) {
			KeyStore clientStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// There are two passwords: this one unlocks the store, while certificatePassword
			// unlocks the key inside it. A null password becomes an empty char array.
			clientStore.load(keyStore, toChars(keyStorePassword));
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(clientStore, toChars(certificatePassword));
			keyManagers = kmf.getKeyManagers();
		}
		Certificate server = CertificateFactory.getInstance("X.509").generateCertificate(certificate);
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null creates an empty in-memory store, to which only the server certificate
		// is added.
		trustStore.load(null, null);
		trustStore.setCertificateEntry("server", server);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trustStore);
		_sslContext = SSLContext.getInstance("TLS");
		// A null SecureRandom lets the provider pick its default source.
		_sslContext.init(keyManagers, tmf.getTrustManagers(), null);
	}

	public SSLSocketFactory getSocketFactory() {
		return _sslContext.getSocketFactory();
	}

	private static char[] toChars(String password) {
		return password == null ? new char[0] : password.toCharArray();
	}
}
