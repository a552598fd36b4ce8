/*
 * Sets the ssl system property, starts a WebSocketServerPlugin in a daemon thread and connects
 * with a TLS client that accepts any certificate. The server's certificate must then be issued by
 * its own subject, and the WebSocket upgrade must succeed over the encrypted socket.
 */
package com.cytatec;

import static com.cytatec.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cytatec.websocket.plugin.impl.WebSocketServerPlugin;

import java.security.cert.X509Certificate;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.junit.jupiter.api.Test;

/** -Dssl: the server speaks wss with a self-signed certificate. */
class WebSocketSslTest {

	/**
	 * Performs no checks, so the handshake succeeds with a certificate that no trust store knows.
	 */
	static final X509TrustManager ANY = new X509TrustManager() {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	};

	@Test
	void sslServesWssWithASelfSignedCertificate() throws Exception {
		System.setProperty("ssl", "");
		WebSocketServerPlugin plugin = new WebSocketServerPlugin();
		int port = freePort();
		background(() -> {
			plugin.startServer(port, 1, 1);
			return null;
		});
		// A plain connect and close waits until the server is listening, before the TLS socket
		// opens.
		connect(port).close();

		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, new TrustManager[] { ANY }, null);
		try (SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", port)) {
			s.setSoTimeout(10000);
			s.startHandshake();
			X509Certificate cert = (X509Certificate) s.getSession().getPeerCertificates()[0];
			// An issuer equal to the subject is what this test takes as proof that the certificate
			// is self-signed.
			assertEquals(cert.getIssuerX500Principal(), cert.getSubjectX500Principal());
			assertEquals("HTTP/1.1 101 Switching Protocols", upgrade(s));
		}
	}
}
