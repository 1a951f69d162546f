/*
 * Stand-in for the B4J runtime (no registry serves it): a Label.
 * Written from the calls that 002_dordalio's files make.
 */
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.BA;
import javafx.scene.control.Label;

public class LabelWrapper extends LabeledWrapper<Label> {

	public void Initialize(BA ba, String eventName) {
		setObject(new Label());
	}
}
