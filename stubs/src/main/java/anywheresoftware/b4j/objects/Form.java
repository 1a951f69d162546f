/*
 * Stand-in for the B4J runtime (no registry serves it): a window over a Stage; its close request raises <eventName>_CloseRequest.
 * Written from the calls that 002_dordalio's files make.
 */
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class Form {
	private Stage stage;
	private final RootPane rootPane = new RootPane();

	public void Initialize(BA ba, String eventName, double width, double height) {
		initWithStage(ba, eventName, new Stage(), width, height);
	}

	/** Builds the form on the given stage, as the runtime does for the program's main form. */
	public void initWithStage(BA ba, String eventName, Stage stage, double width, double height) {
		this.stage = stage;
		rootPane.setObject(new Pane());
		stage.setScene(new Scene(rootPane.getObject(), width, height));
		stage.setOnCloseRequest(e -> {
			NodeWrapper.ConcreteEventWrapper event = new NodeWrapper.ConcreteEventWrapper();
			event.setObject(e);
			ba.raiseEvent2(this, false, eventName + "_closerequest", false, event);
		});
	}

	public void SetFormStyle(String style) {
		stage.initStyle(StageStyle.valueOf(style));
	}

	public void setAlwaysOnTop(boolean onTop) {
		stage.setAlwaysOnTop(onTop);
	}

	public void setResizable(boolean resizable) {
		stage.setResizable(resizable);
	}

	public void setTitle(String title) {
		stage.setTitle(title);
	}

	public RootPane getRootPane() {
		return rootPane;
	}

	public void Show() {
		stage.show();
	}

	public void Close() {
		stage.close();
	}

	public static class RootPane extends AbsObjectWrapper<Pane> {

		public void AddNode(Object node, double left, double top, double width, double height) {
			Region region = (Region) node;
			region.relocate(left, top);
			region.setPrefSize(width, height);
			getObject().getChildren().add(region);
		}
	}
}
