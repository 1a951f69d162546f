/*
 * Stand-in for the B4J runtime (no registry serves it): a Button that raises <eventName>_Action.
 * Written from the calls that 002_dordalio's files make.
 */
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.BA;
import javafx.scene.control.Button;

public class ButtonWrapper extends LabeledWrapper<Button> {

	public void Initialize(BA ba, String eventName) {
		setObject(new Button());
		if (!eventName.isEmpty()) {
			getObject().setOnAction(e -> ba.raiseEvent2(getObject(), false, eventName + "_action", false));
		}
	}
}
