/*
 * Shows a small always-on-top input dialog on a caller-supplied Form and reports the typed text
 * back through a named callback. _showinputbox is the entry point: it calls _initialize to lay out
 * a prompt label, OK and Cancel buttons and a text field, then fills them in, stores the callback
 * name and target in shared static fields, and shows the form. OK closes the form and calls
 * <eventname>_TextEntered on the stored target, while Cancel and the window's close request only
 * close it. Because all state is static, each new call overwrites the target and callback name
 * from the previous one.
 */
package dordalio.pc;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.Form;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.NodeWrapper;
import anywheresoftware.b4j.objects.TextInputControlWrapper;

import b4j.example.cssutils;
import b4j.example.dateutils;
import b4j.example.pageorientation_static;
import b4j.example.paper_static;
import b4j.example.printer_static;
import b4j.example.printerjob_static;

public class inputbox {
    public static inputbox mostCurrent = new inputbox();
    public static BA ba = new FxBA("dordalio.pc", "dordalio.pc.inputbox", null);
    static {
        // Registers this class's handler subs with ba; under a shell BA it also raises the SHELL
        // and CREATE events itself.
        ba.loadHtSubs(inputbox.class);
        if (ba.getClass().getName().endsWith("ShellBA")) {

            ba.raiseEvent2(null, true, "SHELL", false);
            ba.raiseEvent2(null, true, "CREATE", true, "dordalio.pc.inputbox", ba);

        }
    }
    public static Common __c = null;
    public static Form _form = null;
    public static ButtonWrapper _button1 = null;
    public static ButtonWrapper _button2 = null;
    public static LabelWrapper _label1 = null;
    public static TextInputControlWrapper.TextFieldWrapper _textfield = null;
    public static String _eventname = "";
    public static Object _tag = null;
    public static cssutils _cssutils = null;
    public static dateutils _dateutils = null;
    public static paper_static _paper_static = null;
    public static pageorientation_static _pageorientation_static = null;
    public static printer_static _printer_static = null;
    public static printerjob_static _printerjob_static = null;
    public static main _main = null;
    public static filechooserutils _filechooserutils = null;
    public static httputils2service _httputils2service = null;

public static Class<?> getObject() {
		return inputbox.class;
	}
	/**
	 * Uses the _tag and _eventname saved by the latest _showinputbox call, so a second dialog
	 * opened before this one is answered redirects the result.
	 */
	public static String  _button1_action() throws Exception{
_form.Close();
 // raise <EventName>_TextEntered on the caller's object with the entered text
anywheresoftware.b4a.keywords.Common.CallSubNew2(ba,_tag,_eventname+"_TextEntered",_textfield.getText());
return "";
}
/**
 * Cancel sends no callback, so the caller gets no signal at all.
 */
public static String  _button2_action() throws Exception{
_form.Close();
return "";
}
/**
 * The event prefixes tie the controls to handlers here: "MnForm" routes close requests to
 * _mnform_closerequest, and "Button1"/"Button2" route to the action subs. The form is 400 by 130
 * dips, the label takes the top left at 270 by 70, the buttons stack at x 290, and the text field
 * spans 10 to 390 at y 90.
 */
public static String  _initialize(anywheresoftware.b4j.objects.Form _f) throws Exception{
_form = _f;
_form.Initialize(ba,"MnForm",anywheresoftware.b4a.keywords.Common.DipToCurrent(400),anywheresoftware.b4a.keywords.Common.DipToCurrent(130));
_form.SetFormStyle("UTILITY");
_form.setAlwaysOnTop(anywheresoftware.b4a.keywords.Common.True);
_button1.Initialize(ba,"Button1");
_button1.setTextSize(14);
_button1.setText("OK");
_button2.Initialize(ba,"Button2");
_button2.setTextSize(14);
_button2.setText("Cancel");
_label1.Initialize(ba,"");
_label1.setTextSize(15);
_label1.setWrapText(anywheresoftware.b4a.keywords.Common.True);
_label1.setAlignment("TOP_LEFT");
_textfield.Initialize(ba,"");
_textfield.setStyle("-fx-font-size: 15px;");
_form.getRootPane().AddNode(_label1.getObject(),10.0,10.0,270.0,70.0);
_form.getRootPane().AddNode(_button1.getObject(),290.0,10.0,100.0,30.0);
_form.getRootPane().AddNode(_button2.getObject(),290.0,50.0,100.0,30.0);
_form.getRootPane().AddNode(_textfield.getObject(),10.0,90.0,380.0,30.0);
_form.setResizable(anywheresoftware.b4a.keywords.Common.False);
return "";
}
/**
 * Closing from the window frame behaves like Cancel: no text is reported.
 */
public static String  _mnform_closerequest(NodeWrapper.ConcreteEventWrapper _event) throws Exception{
_form.Close();
return "";
}
/**
 * Must run before _initialize, which calls Initialize on the wrapper objects created here.
 */
public static String  _process_globals() throws Exception{
_form = new Form();
_button1 = new ButtonWrapper();
_button2 = new ButtonWrapper();
_label1 = new LabelWrapper();
_textfield = new TextInputControlWrapper.TextFieldWrapper();
_eventname = "";
_tag = new Object();
return "";
}
public static String  _showinputbox(anywheresoftware.b4j.objects.Form _f,String _prompt,String _title,String _defaulttext,Object _tag1,String _eventname1) throws Exception{
_initialize(_f);
_form.setTitle(_title);
_label1.setText(_prompt);
_textfield.setText(_defaulttext);
// Focusing and selecting all means the first keystroke replaces the default text.
_textfield.RequestFocus();
_textfield.SelectAll();
_eventname = _eventname1;
_tag = _tag1;
_form.Show();
return "";
}
}
