/*
 * Stand-in for the B4J runtime (no registry serves it): the text input wrappers.
 * Written from the calls that 002_dordalio's files make.
 */
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.BA;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;

public class TextInputControlWrapper<T extends TextInputControl> extends NodeWrapper<T> {

	public String getText() {
		return getObject().getText();
	}

	public void setText(String text) {
		getObject().setText(text);
	}

	public void SelectAll() {
		getObject().selectAll();
	}

	public static class TextFieldWrapper extends TextInputControlWrapper<TextField> {

		public void Initialize(BA ba, String eventName) {
			setObject(new TextField());
		}
	}
}
