/*
 * Stand-in for the TV server that 004_satipanywhere talks to: a plain server on loopback that lists
 * channels from a channel file, streams a channel's media file on a port of its own once started,
 * hands out tokens and serves thumbnails, all behind Basic auth.
 */
package satip;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Requests on three routes pass a Basic auth check first, and a failed check gets a bodyless 401.
 * Each command body is recorded in commands. "start" looks up the channel whose name, with slashes
 * turned to underscores, matches, opens a second server on a free port and returns that port.
 * "start" also clears the token, so "token" must follow it. The relay then answers only a query of
 * exactly token=<token> and repeats the media file every three seconds until the stream is
 * replaced or stopped.
 */
public final class ChannelServer {
	private final File channelFile;
	private final String user;
	private final String password;
	private final HttpServer server;
	/** The JSON bodies of the commands received, oldest first. */
	public final List<JSONObject> commands = new CopyOnWriteArrayList<>();
	private volatile HttpServer stream;
	private volatile String token;

	public ChannelServer(File channelFile, int port, String user, String password) throws IOException {
		this.channelFile = channelFile;
		this.user = user;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/channellist/", e -> {
			if (authorized(e)) {
				answer(e, 200, Files.readAllBytes(channelFile.toPath()));
			}
		});
		server.createContext("/api/thumbnails/", this::thumbnail);
		server.createContext("/HTTPCommandWithId/channelObject", this::command);
		server.setExecutor(Executors.newCachedThreadPool());
	}

	public static void main(String[] args) throws IOException {
		Properties settings = new Properties();
		try (Reader reader = new FileReader(args[1])) {
			settings.load(reader);
		}
		new ChannelServer(new File(args[0]), Integer.parseInt(settings.getProperty("port")),
				settings.getProperty("user"), settings.getProperty("password")).start();
	}

	public void start() {
		server.start();
		System.err.println("channel server on 127.0.0.1:" + getPort());
	}

	public void stop() {
		stopStream();
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private boolean authorized(HttpExchange e) throws IOException {
		String expected = "Basic " + Base64.getEncoder()
				.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		if (expected.equals(e.getRequestHeaders().getFirst("Authorization"))) {
			return true;
		}
		answer(e, 401, new byte[0]);
		return false;
	}

	private void thumbnail(HttpExchange e) throws IOException {
		if (!authorized(e)) {
			return;
		}
		String name = e.getRequestURI().getPath().substring("/api/thumbnails/".length());
		File png = new File(new File(channelFile.getParentFile(), "thumbnails"), new File(name).getName());
		if (png.isFile()) {
			e.getResponseHeaders().set("Content-Type", "image/png");
			answer(e, 200, Files.readAllBytes(png.toPath()));
		} else {
			answer(e, 404, new byte[0]);
		}
	}

	private void command(HttpExchange e) throws IOException {
		if (!authorized(e)) {
			return;
		}
		JSONObject body = new JSONObject(new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		commands.add(body);
		String answer;
		switch (body.getString("command")) {
		case "start":
			answer = startStream(URLDecoder.decode(body.getString("channelName"), StandardCharsets.UTF_8));
			break;
		case "token":
			token = UUID.randomUUID().toString();
			answer = token;
			break;
		case "stop":
			stopStream();
			answer = "9999";
			break;
		default:
			answer(e, 400, new byte[0]);
			return;
		}
		answer(e, 200, answer.getBytes(StandardCharsets.UTF_8));
	}

	/** Streams the channel's media file on a new port; "9999" for an unknown channel. */
	private synchronized String startStream(String channelName) throws IOException {
		JSONArray channels = new JSONArray(new String(Files.readAllBytes(channelFile.toPath()), StandardCharsets.UTF_8));
		for (int i = 0; i < channels.length(); i++) {
			JSONObject channel = channels.getJSONObject(i);
			if (channel.getString("name").replace("/", "_").equals(channelName)) {
				stopStream();
				File media = new File(channelFile.getParentFile(), channel.getString("url"));
				token = null;
				stream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
				stream.createContext("/", ex -> relay(ex, media));
				stream.setExecutor(Executors.newCachedThreadPool());
				stream.start();
				return String.valueOf(stream.getAddress().getPort());
			}
		}
		return "9999";
	}

	private synchronized void stopStream() {
		if (stream != null) {
			stream.stop(0);
			stream = null;
		}
	}

	/** Sends the media file again and again, as a live stream, while the stream runs. */
	private void relay(HttpExchange e, File media) throws IOException {
		String query = e.getRequestURI().getQuery();
		HttpServer mine = stream;
		if (token == null || query == null || !query.equals("token=" + token)) {
			answer(e, 403, new byte[0]);
			return;
		}
		byte[] data = Files.readAllBytes(media.toPath());
		e.getResponseHeaders().set("Content-Type", "video/mp2t");
		e.sendResponseHeaders(200, 0);
		try (OutputStream out = e.getResponseBody()) {
			while (stream == mine) {
				out.write(data);
				out.flush();
				Thread.sleep(3000);
			}
		} catch (IOException | InterruptedException ended) {
			// the client went away
		}
	}

	private static void answer(HttpExchange e, int status, byte[] body) throws IOException {
		e.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = e.getResponseBody()) {
				out.write(body);
			}
		}
		e.close();
	}
}
