/*
 * Serves a map of channel entries to a Swing combo box, with the map keys used as list indexes and
 * the selection limited to values present in the map.
 */
package de.cytavex.satipanywhere;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ComboBoxModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataListener;

import de.cytavex.satipanywhere.models.MediaEntry;

/* Nimmt Channels und liefert ein ComboBoxModel
 *
 */


public final class ChannelListModel implements ComboBoxModel{
	/**
	 * The map is static, so setChannels on one model replaces the channels seen by every instance.
	 */
	private static LinkedHashMap<Integer, MediaEntry> channels;
	private Object selected = null;
	private EventListenerList listeners = new EventListenerList();
	
	public final void setChannels (LinkedHashMap<Integer, MediaEntry> channels){
		ChannelListModel.channels = channels;
		// Only a map with more than one entry preselects the value under key 1. With one entry or
		// none, the previous selection stays.
		if (channels.size() > 1){
			selected = ChannelListModel.channels.get(1);
		}
	}
	
	public final void setSelectedItem (Object item) {
		if (selected == null && item == null){
			return;
		}
		if (selected != null && selected.equals(item)){
			return;
		}
		// A non-null item is accepted only if it equals some value in the map; unknown items are
		// dropped without a message. A null item clears the selection.
		if (item != null){
			int key = -1;
			for (Map.Entry<Integer, MediaEntry> entry : channels.entrySet()){
				if (entry.getValue().equals(item)){
					key = entry.getKey();
					break;
				}
			}
			if (key == -1){
				return;
			}
		}
		System.err.println("item selected");
		selected = item;
	}
	
	public final Object getSelectedItem (){
		return selected;
	}
	
	public final int getSize (){
		return channels.size();
	}
	
	/**
	 * Elements are looked up by key, so the combo box shows every entry only if the keys run from
	 * 0 to size-1; any other index yields null.
	 */
	public final Object getElementAt(int index){
		return channels.get(index);
	}
	
	public final void addListDataListener (ListDataListener l){
		listeners.add(ListDataListener.class, l);
	}
	
	public final void removeListDataListener (ListDataListener l){
		listeners.remove(ListDataListener.class, l);
	}

}
