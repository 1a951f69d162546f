package de.cytavex.satipanywhere;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Starts the client: settings (the first argument, or satipanywhere.properties), the channel list,
 * the proxy, and the overlay.
 */
public final class Main {

	public static void main(String[] args) throws Exception {
		AppIcons app = AppIcons.getInstance();
		app.config = new Config(new File(args.length > 0 ? args[0] : "satipanywhere.properties"));
		try {
			app.loadChannels(ChannelClient.fetchChannelList(app.config.getId(), app.config.getUser(),
					app.config.getPassword(), app.config.getUseHttps(), app.config.getAddress()));
		} catch (Exception e) {
			System.err.println("Channel list not loaded: " + e.getMessage());
			// When the server cannot be reached, a single placeholder channel with an empty url
			// stands in, so the overlay still has a list.
			app.loadChannels("[{\"name\":\"Not connected\",\"epgName\":\"Not connected\",\"url\":\"\"}]");
		}
		app.getProxyServer().start();
		// The overlay is built on the Swing event thread.
		SwingUtilities.invokeLater(() -> new ChannelOverlay(new Tv()));
	}
}
