/*
 * Starts the program as a JavaFX application. start fills the module globals, binds the main form
 * to the stage, and raises AppStart with that form and the raw arguments. _appstart shows the
 * form, initializes the player and the camera, and opens the input box; its text then picks
 * between playing a media source and connecting the IP camera. All state sits in static fields
 * that the other modules and the tests read.
 */
package dordalio.pc;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4j.objects.Form;
import anywheresoftware.b4j.objects.FxBA;

import javafx.application.Application;
import javafx.stage.Stage;

public class main extends Application {
    public static BA ba = new FxBA("dordalio.pc", "dordalio.pc.main", null);
    static {
        ba.loadHtSubs(main.class);
    }
    public static Common __c = null;
    public static Form _mainform = null;
    public static boolean _webcamready = false;
    public static vlcjo _vlcjo = null;
    public static webcam _webcam = null;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage stage) throws Exception {
        // Must run before initWithStage, because it replaces _mainform with a new Form; run
        // afterwards, it would drop the stage-bound form.
        _process_globals();
        inputbox._process_globals();
        _mainform.initWithStage(ba, "MainForm", stage, 600, 400);
        ba.raiseEvent2(null, true, "AppStart", true, _mainform, getParameters().getRaw().toArray(new String[0]));
    }

public static Class<?> getObject() {
		return main.class;
	}
/**
 * Shows the main form, creates the player and the camera, and asks for the source; the answer
 * comes back in _source_textentered.
 */
public static String  _appstart(anywheresoftware.b4j.objects.Form _form1,String[] _args) throws Exception{
_mainform = _form1;
_mainform.setTitle("dordalio");
_mainform.Show();
_vlcjo._initialize(ba);
_webcam._initialize(ba);
inputbox._showinputbox(new anywheresoftware.b4j.objects.Form(),"Media file or stream URL (empty for the IP camera):","Source","",main.getObject(),"Source");
return "";
}
public static String  _process_globals() throws Exception{
_mainform = new anywheresoftware.b4j.objects.Form();
_webcamready = false;
_vlcjo = new vlcjo();
_webcam = new webcam();
return "";
}
/**
 * A text plays with vlcjo; an empty one starts the IP camera.
 */
public static String  _source_textentered(String _text) throws Exception{
if (_text.length()>0) { 
_vlcjo._play(_text);
_vlcjo._showvideoframe(anywheresoftware.b4a.keywords.Common.True);
 }else {
// In this branch _text is empty. The result of setIpCam becomes the _webcamready flag that the
// tests check.
_webcamready = _webcam.setIpCam(_text);
 };
return "";
}
}
