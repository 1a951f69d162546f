/*
 * Serves a local HTTP endpoint that streams the current upstream URL with the token appended.
 * reconfigure swaps the URL and the token and bumps a generation counter. Each relay copies only
 * while the generation it saw at its start is still current, so a reconfigure ends running relays
 * at their next chunk. While no URL is set, requests get 503.
 */
package de.cytavex.satipanywhere;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.cytavex.satipanywhere.models.MediaEntry;

/**
 * Local proxy on 127.0.0.1:8080: relays /go.ts from the server's stream, which needs the current
 * token. reconfigure(null, null, null) stops relaying.
 */
public final class ProxyServer {
	private volatile String upstreamUrl;
	private volatile String token;
	private volatile int generation;
	private HttpServer server;

	public synchronized void start() throws IOException {
		// Only the first call creates and starts the server; later calls do nothing.
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
			server.createContext("/go.ts", this::relay);
			// Daemon threads let the JVM exit while a relay is still streaming.
			server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "proxy");
				t.setDaemon(true);
				return t;
			}));
			server.start();
		}
	}

	public synchronized void reconfigure(String url, String token, MediaEntry media) {
		this.upstreamUrl = url;
		this.token = token;
		System.err.println("proxy: " + (media == null ? "stopped" : "relaying " + media.getName()));
		// ++ on a volatile is not atomic; the synchronized method keeps two reconfigures from
		// losing an increment.
		generation++;
	}

	private void relay(HttpExchange exchange) throws IOException {
		// Read before the URL, so a reconfigure from here on ends this relay's loop at its next
		// check.
		int myGeneration = generation;
		String url = upstreamUrl;
		if (url == null) {
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_UNAVAILABLE, -1);
			exchange.close();
			return;
		}
		// String.valueOf turns a null token into the text null, so the query parameter is always
		// sent.
		String target = url + "?token=" + URLEncoder.encode(String.valueOf(token), StandardCharsets.UTF_8);
		try {
			HttpURLConnection httpCon = (HttpURLConnection) AppIcons.getInstance().openConnection(target);
			int status = httpCon.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				// An upstream status other than 200 becomes 502 Bad Gateway; the outer finally
				// still closes the exchange.
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_GATEWAY, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
			// A length of 0 selects chunked encoding, because a live stream has no known length.
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
			try (InputStream in = httpCon.getInputStream(); OutputStream out = exchange.getResponseBody()) {
				// 188 bytes is the MPEG transport-stream packet size, so the buffer holds 64 whole
				// packets; a single read may still fill it only partly.
				byte[] buffer = new byte[188 * 64];
				int n;
				while (myGeneration == generation && (n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				httpCon.disconnect();
			}
		} catch (Exception e) {
			System.err.println("proxy: " + e.getMessage());
		} finally {
			exchange.close();
		}
	}
}
