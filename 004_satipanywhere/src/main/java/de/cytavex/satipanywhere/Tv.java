package de.cytavex.satipanywhere;

import de.cytavex.satipanywhere.models.MediaEntry;

/**
 * Tunes channels: opens the player window when none is open and plays the entry through it.
 */
public final class Tv {

	/** Records the chosen channel for the next tuneChannel(previousChannel). */
	public void setChannel(MediaEntry entry) {
		AppIcons.getInstance().previousChannel = entry;
	}

	public void tuneChannel(MediaEntry entry) {
		AppIcons app = AppIcons.getInstance();
		// A disposed window counts as none, so a closed player is rebuilt at the saved bounds
		// (100,100 and 800 by 520 when the config has none).
		if (app.player == null || app.player.isDisposed()) {
			new VlcPlayerWindow("SAT>IP", app.config.getInt("x", 100), app.config.getInt("y", 100),
					app.config.getInt("width", 800), app.config.getInt("height", 520));
		}
		app.currentChannel = entry;
		// The window built above is not held here, so app.player must have been set by then or
		// this dereferences null.
		app.player.playStream(entry);
		// The step buttons' tune is done, so list choices tune again.
		app.connected = false;
	}

	public void stopPlayback() {
		VlcPlayerWindow player = AppIcons.getInstance().player;
		if (player != null && !player.isDisposed()) {
			player.stopVlcPlayer();
		}
	}
}
