/*
 * Reacts to combo box selections by handing the chosen entry to the Tv. It also tunes AppIcons'
 * previous channel when neither the playing flag nor the connected flag is set.
 */
package de.cytavex.satipanywhere;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import de.cytavex.satipanywhere.models.MediaEntry;

/* Setzt bei Auswahl eines Eintrags den Kanal im Tv und schaltet ihn ggf. um.
 */

public final class ChannelSelectionListener implements ItemListener {

	private Tv tv;
	
	public ChannelSelectionListener(Tv tv, ChannelListModel channels) {
		this.tv = tv;
	}
	
	public final void itemStateChanged(ItemEvent event) {
		if (event.getStateChange() == ItemEvent.SELECTED) {
			tv.setChannel((MediaEntry) event.getItem());
			System.out.println("item state changed to channel " + ((MediaEntry) event.getItem()).getPort() + ", " + ((MediaEntry) event.getItem()).getName()+".");
			if (!AppIcons.getInstance().playing && !AppIcons.getInstance().connected) {
				tv.tuneChannel(AppIcons.getInstance().previousChannel);
			}
			// The playing flag is cleared after every selection, so the next selection tunes
			// unless connected is set.
			AppIcons.getInstance().playing = false;
		}
	}

}
