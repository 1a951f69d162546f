/*
 * Reads the settings from a properties file once, at construction, and serves typed getters with
 * defaults. Only setBounds writes, storing the whole property set back to the same file.
 */
package de.cytavex.satipanywhere;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

/**
 * The settings file: server address (host[:port]), user, password, client id, https flag, and the
 * player window's last bounds.
 */
public final class Config {
	private final File file;
	private final Properties properties = new Properties();

	public Config(File file) throws IOException {
		this.file = file;
		// A missing or unreadable file throws here, so no Config exists without a loaded file.
		try (Reader reader = new FileReader(file)) {
			properties.load(reader);
		}
	}

	public String getAddress() {
		return properties.getProperty("address", "127.0.0.1:8090");
	}

	public String getUser() {
		return properties.getProperty("user", "");
	}

	public String getPassword() {
		return properties.getProperty("password", "");
	}

	public String getId() {
		return properties.getProperty("id", "");
	}

	public boolean getUseHttps() {
		// Any value other than true, ignoring case, reads as false.
		return Boolean.parseBoolean(properties.getProperty("https", "false"));
	}

	public int getInt(String key, int defaultValue) {
		// The default applies only when the key is absent; a value that is present but not an
		// integer throws NumberFormatException.
		return Integer.parseInt(properties.getProperty(key, String.valueOf(defaultValue)));
	}

	/**
	 * Synchronized so two calls cannot interleave their changes or their writes. Each call
	 * rewrites the whole file, including the keys it did not touch.
	 */
	public synchronized void setBounds(int x, int y, int width, int height) throws IOException {
		properties.setProperty("x", String.valueOf(x));
		properties.setProperty("y", String.valueOf(y));
		properties.setProperty("width", String.valueOf(width));
		properties.setProperty("height", String.valueOf(height));
		try (Writer writer = new FileWriter(file)) {
			properties.store(writer, "satipanywhere");
		}
	}
}
