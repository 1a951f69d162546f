/*
 * Tests ChannelClient.fetchChannelList against two local servers: a ChannelServer that checks user
 * name and password, and a JDK HttpsServer that serves a key pair made during the test. Each test
 * binds its server to port 0 so the system picks a free port. Each test stops its server in a
 * finally block, so a failed assertion does not leave it listening.
 */
package de.cytavex.satipanywhere;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import satip.ChannelServer;

class ChannelClientTest {

	@TempDir
	File folder;

	@Test
	void aWrongPasswordIsAnHttpError() throws Exception {
		ChannelServer server = new ChannelServer(new File("../stubs/satip/channels.json"), 0, "viewer", "secret");
		server.start();
		try {
			// The client turns the 401 reply into a RuntimeException whose message carries the
			// status code, and the assertion checks that exact text.
			Exception e = assertThrows(RuntimeException.class, () -> ChannelClient.fetchChannelList("1", "viewer",
					"wrong", false, "127.0.0.1:" + server.getPort()));
			assertEquals("HTTP error code: 401", e.getMessage());
		} finally {
			server.stop();
		}
	}

	@Test
	void httpsAcceptsTheServersSelfSignedCertificate() throws Exception {
		File keys = new File(folder, "keys.p12");
		// Runs the JDK's keytool to make an RSA key pair with a self-signed certificate, stored as
		// PKCS12 in the temporary folder; an exit code of 0 shows the store was written.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", keys.getPath(), "-storepass", "secret", "-alias", "server", "-keyalg", "RSA",
				"-dname", "CN=tv.example", "-validity", "2").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keys)) {
			store.load(in, "secret".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(store, "secret".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are given, because the server side needs its own certificate and
		// nothing to trust.
		context.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/api/channellist/7", e -> {
			byte[] body = "[]".getBytes();
			e.sendResponseHeaders(200, body.length);
			try (OutputStream out = e.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			// Passing true selects https, so the call succeeds only if the client accepts the
			// self-signed certificate; the body "[]" comes back unchanged.
			assertEquals("[]", ChannelClient.fetchChannelList("7", "viewer", "secret", true,
					"127.0.0.1:" + server.getAddress().getPort()));
		} finally {
			server.stop(0);
		}
	}
}
