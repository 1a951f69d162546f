/*
 * Stand-in for the B4J runtime (no registry serves it): the base of the node wrappers.
 * Written from the calls that 002_dordalio's files make.
 */
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.AbsObjectWrapper;
import javafx.event.Event;
import javafx.scene.Node;

public class NodeWrapper<T extends Node> extends AbsObjectWrapper<T> {

	public void setStyle(String style) {
		getObject().setStyle(style);
	}

	public void RequestFocus() {
		getObject().requestFocus();
	}

	public static class ConcreteEventWrapper extends AbsObjectWrapper<Event> {
	}
}
