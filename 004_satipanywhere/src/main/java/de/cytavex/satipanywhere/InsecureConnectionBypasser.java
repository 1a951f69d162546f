/*
 * Returns an HTTPS connection whose socket factory uses a trust manager with empty checks, and
 * whose host-name verifier accepts every name. The handshake therefore goes ahead whatever
 * certificate the server presents.
 */
package de.cytavex.satipanywhere;

import java.net.URL;
import java.net.URLConnection;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Opens an HTTPS connection that accepts any certificate and any host name (the server's
 * certificate is self-signed).
 */
public final class InsecureConnectionBypasser {

	public static URLConnection openInsecureConnection(String url) throws Exception {
		TrustManager[] trustAll = { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} };
		SSLContext context = SSLContext.getInstance("TLS");
		// A null key manager and a null random source make init use the defaults.
		context.init(null, trustAll, null);
		// The cast requires an https URL; any other scheme throws ClassCastException.
		HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
		con.setSSLSocketFactory(context.getSocketFactory());
		con.setHostnameVerifier((host, session) -> true);
		return con;
	}
}
