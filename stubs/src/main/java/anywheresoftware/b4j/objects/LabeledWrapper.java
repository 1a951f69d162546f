/*
 * Stand-in for the B4J runtime (no registry serves it): the base of the button and label wrappers.
 * Written from the calls that 002_dordalio's files make.
 */
package anywheresoftware.b4j.objects;

import javafx.geometry.Pos;
import javafx.scene.control.Labeled;
import javafx.scene.text.Font;

public class LabeledWrapper<T extends Labeled> extends NodeWrapper<T> {

	public void setText(String text) {
		getObject().setText(text);
	}

	public void setTextSize(double size) {
		getObject().setFont(Font.font(size));
	}

	public void setWrapText(boolean wrap) {
		getObject().setWrapText(wrap);
	}

	public void setAlignment(String alignment) {
		getObject().setAlignment(Pos.valueOf(alignment));
	}
}
