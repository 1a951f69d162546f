package de.cytavex.satipanywhere;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;

import javax.swing.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

import de.cytavex.satipanywhere.models.MediaEntry;

/**
 * The state that the client's classes share: settings, flags, the channel list, the server's port
 * and token answers, the quality choice, the player and the proxy, and the overlay's images.
 */
public final class AppIcons {
	private static final AppIcons instance = new AppIcons();

	public static AppIcons getInstance() {
		return instance;
	}

	public Config config;
	public volatile boolean ready;
	public volatile boolean playing;
	public volatile boolean connected;
	public final boolean isMac;
	public final boolean isWindows;
	/** Linux: VlcPlayerWindow sets the Linux VLC paths. */
	public final boolean isLinux;
	public MediaEntry previousChannel;
	public MediaEntry currentChannel;
	public Date lastActivity;
	VlcPlayerWindow player;

	/**
	 * loadChannels fills a new map and assigns it only once it is complete, so this field never
	 * holds a half-filled list.
	 */
	private LinkedHashMap<Integer, MediaEntry> channels = new LinkedHashMap<>();
	/**
	 * 9999 until setPort stores another value.
	 */
	private volatile String port = "9999";
	private volatile String token;
	private volatile boolean lowQuality;
	private final ProxyServer proxyServer = new ProxyServer();
	private final Image placeholder = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);

	private AppIcons() {
		String os = System.getProperty("os.name").toLowerCase();
		isMac = os.contains("mac");
		isWindows = os.contains("win");
		isLinux = os.contains("linux");
	}

	public LinkedHashMap<Integer, MediaEntry> getChannels() {
		return channels;
	}

	/** Parses the server's JSON array of {"name", "epgName", "url"}, keyed 0..n-1. */
	public void loadChannels(String json) {
		// A missing name makes getString throw before the map is replaced, so the old list stays.
		// A missing url or epgName becomes "".
		LinkedHashMap<Integer, MediaEntry> loaded = new LinkedHashMap<>();
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			// The key is cast to short, so past 32767 entries the id wraps: entry 32768 gets
			// -32768.
			MediaEntry entry = new MediaEntry((short) i, MediaEntry.PlayerType.VLC, o.getString("name"),
					o.optString("url"), o.optString("epgName"));
			entry.setLabel(o.optString("epgName"));
			entry.loadThumbnail();
			loaded.put(i, entry);
		}
		channels = loaded;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/** A new start or stop answer makes the token of the previous stream stale. */
	public void setTokenState(String answer) {
		this.token = null;
	}

	public static String readStream(InputStream in) throws IOException {
		try (in) {
			// The stream is closed even when reading fails. trim drops surrounding whitespace,
			// such as a trailing newline.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}

	/** Sets ready from whether the server answers at all. */
	public void checkReachable() {
		try {
			// Any HTTP status, even an error, counts as reachable. Only a failed connect or read,
			// each limited to 2 s, sets ready to false.
			URLConnection con = openConnection(baseUrl() + "/api/channellist/" + config.getId());
			con.setConnectTimeout(2000);
			con.setReadTimeout(2000);
			((HttpURLConnection) con).getResponseCode();
			((HttpURLConnection) con).disconnect();
			ready = true;
		} catch (Exception e) {
			ready = false;
		}
	}

	/** A connection to the server: over HTTPS when the settings ask for it, accepting its certificate. */
	URLConnection openConnection(String url) throws Exception {
		return config.getUseHttps() ? InsecureConnectionBypasser.openInsecureConnection(url)
				: new URL(url).openConnection();
	}

	public boolean isLowQuality() {
		return lowQuality;
	}

	public void lowerQuality() {
		lowQuality = true;
	}

	public void raiseQuality() {
		lowQuality = false;
	}

	/** Runs the task on the event thread shortly after. */
	public void runDelayed(Runnable task) {
		// Fires once after 1000 ms. A Swing Timer runs the task on the event dispatch thread.
		Timer timer = new Timer(1000, e -> task.run());
		timer.setRepeats(false);
		timer.start();
	}

	public void setPlayer(VlcPlayerWindow player) {
		this.player = player;
	}

	/** Keeps the player window's bounds in the settings file for the next window. */
	public void setBounds(int x, int y, int width, int height) {
		try {
			config.setBounds(x, y, width, height);
		} catch (IOException e) {
			// A failed save is only logged, and the caller goes on.
			System.err.println("Could not save the window bounds: " + e.getMessage());
		}
	}

	/** The server's stream URL on that port. */
	public String buildStreamUrl(String port) {
		String host = config.getAddress().replaceFirst(":\\d+$", "");
		return (config.getUseHttps() ? "https://" : "http://") + host + ":" + port + "/stream.ts";
	}

	/** The server's address URL. */
	String baseUrl() {
		return (config.getUseHttps() ? "https://" : "http://") + config.getAddress();
	}

	public ProxyServer getProxyServer() {
		return proxyServer;
	}

	/**
	 * Every image getter returns the same 16x16 transparent image.
	 */
	public Image getImage() {
		return placeholder;
	}

	public Image getImage2() {
		return placeholder;
	}

	public Image getCachedImage() {
		return placeholder;
	}

	public Image getCachedImage2() {
		return placeholder;
	}

	public Image getMarkerIcon() {
		return placeholder;
	}

	public Image getDotIcon() {
		return placeholder;
	}

	public Image getArrowIcon() {
		return placeholder;
	}
}
