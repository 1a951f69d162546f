/*
 * Wraps a webcam library for a JavaFX app so it can list and open local cameras, set their
 * resolution, save snapshots to files and turn frames into JavaFX images, or show an MJPEG network
 * camera in a Swing window. _initialize must run first: it resets every field through
 * _class_globals and then binds the static helper classes. selectCam or getDefaultCam then replace
 * webcamObject with a real camera, which capture later uses. setDimension and openCam start the
 * chosen camera, and setIpCam instead installs a composite driver and opens its own window.
 */
package dordalio.pc;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.ImageViewWrapper;
import anywheresoftware.b4j.objects.JFX;

import b4j.example.cssutils;
import b4j.example.dateutils;
import b4j.example.pageorientation_static;
import b4j.example.paper_static;
import b4j.example.printer_static;
import b4j.example.printerjob_static;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamCompositeDriver;
import com.github.sarxos.webcam.WebcamPanel;
import com.github.sarxos.webcam.ds.buildin.WebcamDefaultDriver;
import com.github.sarxos.webcam.ds.ipcam.IpCamDevice;
import com.github.sarxos.webcam.ds.ipcam.IpCamDeviceRegistry;
import com.github.sarxos.webcam.ds.ipcam.IpCamDriver;
import com.github.sarxos.webcam.ds.ipcam.IpCamMode;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javafx.scene.image.Image;

import javax.swing.JFrame;

public class webcam extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Shared by all instances; filled on the first instance's initialization and handed to every
     * later runtime object so the class is scanned only once.
     */
    public static HashMap<String, Method> htSubs;
    public Common __c = null;
    public JFX jfx = null;
    // Starts as the static Webcam class and is replaced by the selected camera
    public JavaObject webcamObject = null;
    public JavaObject imageIoClass = null;
    // Starts as the static BufferedImage class and is replaced by the last captured image
    public JavaObject bufferedImageObject = null;
    public JavaObject jfxCustomViewClass = null;
    public JavaObject dimensionBuilder = null;
    public JavaObject customResolutionClass = null;
    public JavaObject webcamUtilsClass = null;
    public JavaObject customResolutionObject = null;
    public JavaObject dateUtilsObject = null;
    public JavaObject dimensionClass = null;
    public JavaObject mjpegIpCamObject = null;
    /**
     * Text built by the last selectCam call, giving the camera count and list, kept even when the
     * requested index was not found.
     */
    public String camListInfo = "";
    /**
     * True only when all four static bindings in _initialize succeed.
     */
    public boolean initialized = false;
    /**
     * Set by setDimension, either from a captured frame or, in its fallback, copied from the
     * requested size.
     */
    public int cameraWidth = 0;
    public int cameraHeight = 0;
    public cssutils _cssutils = null;
    public dateutils _dateutils = null;
    public paper_static _paper_static = null;
    public pageorientation_static _pageorientation_static = null;
    public printer_static _printer_static = null;
    public printerjob_static _printerjob_static = null;
    public main _main = null;
    public filechooserutils _filechooserutils = null;
    public inputbox _inputbox = null;
    public httputils2service _httputils2service = null;

    /**
     * A runtime object is created only on the first call for this instance. Both branches then run
     * _class_globals, so any fields set earlier are discarded.
     */
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new FxBA("dordalio.pc", "dordalio.pc.webcam", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(ba)) 
            this.getClass().getMethod("_class_globals", webcam.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

    /**
     * Puts fresh, empty wrappers in every field. _initialize relies on this running before its
     * InitializeStatic calls, which bind these new objects.
     */
    public String _class_globals() throws Exception {
        jfx = new JFX();
        webcamObject = new JavaObject();
        imageIoClass = new JavaObject();
        bufferedImageObject = new JavaObject();
        jfxCustomViewClass = new JavaObject();
        dimensionBuilder = new JavaObject();
        customResolutionClass = new JavaObject();
        webcamUtilsClass = new JavaObject();
        customResolutionObject = new JavaObject();
        dateUtilsObject = new JavaObject();
        dimensionClass = new JavaObject();
        mjpegIpCamObject = new JavaObject();
        camListInfo = "";
        initialized = false;
        cameraWidth = 0;
        cameraHeight = 0;
        return "";
    }

    /**
     * Closes the given camera and returns the library's result. Any exception is stored as the
     * last exception, logged, and reported as false.
     */
    public boolean  closeCam(JavaObject _selectedcam) throws Exception{
        try {
            return BA.ObjectToBoolean(_selectedcam.RunMethod("close",(Object[])(Common.Null)));
        }
        catch (Exception e) {
            ba.setLastException(e);
            Common.LogImpl("222020101","webcam close: "+Common.LastException(ba).getMessage(),0);
            return false;
        }
    }

    /**
     * Calls getDefault on webcamObject and stores the result there, so later capture calls use
     * that camera. On failure it returns a wrapper holding null rather than throwing.
     */
    public JavaObject  getDefaultCam() throws Exception{
        try {
            webcamObject = (JavaObject) (AbsObjectWrapper.ConvertToWrapper(new JavaObject(), webcamObject.RunMethod("getDefault",(Object[])(Common.Null))));
            Common.LogImpl("221757955","Default cam: "+BA.ObjectToString(webcamObject),0);
            return webcamObject;
        }
        catch (Exception e) {
            ba.setLastException(e);
            Common.LogImpl("221757958","Exception: "+Common.LastException(ba).getMessage(),0);
            return (JavaObject)( AbsObjectWrapper.ConvertToWrapper(new JavaObject(),Common.Null));
        }
    }

    /**
     * Binds the ImageIO, Webcam, WebcamUtils and BufferedImage classes statically so their static
     * methods can be run through the wrappers. A failure leaves initialized false and is only
     * logged.
     */
    public String  _initialize(BA ba) throws Exception {
        innerInitialize(ba);
        try {
            imageIoClass.InitializeStatic("javax.imageio.ImageIO");
            webcamObject.InitializeStatic("com.github.sarxos.webcam.Webcam");
            webcamUtilsClass.InitializeStatic("com.github.sarxos.webcam.WebcamUtils");
            bufferedImageObject.InitializeStatic("java.awt.image.BufferedImage");
            initialized = true;
        } catch (Exception e) {
            this.ba.setLastException(e);
            Common.LogImpl("221561358","webcam Initialize: "+Common.LastException(this.ba).getMessage(),0);
            initialized = false;
        }
        return "";
    }

    /**
     * Opens the given camera; returns false and logs if opening throws.
     */
    public boolean  openCam(JavaObject _selectedcam) throws Exception{
        try {
            return BA.ObjectToBoolean(_selectedcam.RunMethod("open",(Object[])(Common.Null)));
        }
        catch (Exception e) {
            ba.setLastException(e);
            Common.LogImpl("221954565","webcam open: "+Common.LastException(ba).getMessage(),0);
            return false;
        }
    }

    /**
     * Picks a camera by index from the library's camera list. A negative index is treated as 0.
     * The index must be below the list size: with two cameras, index 2 returns a null wrapper and
     * leaves webcamObject unchanged.
     */
    public JavaObject  selectCam(int _wcindex) throws Exception{
        List _camlist = null;
        Object _cams = null;
        JavaObject _selectedcam = null;
        try {
            if (_wcindex<0)
                _wcindex = 0;
            // The argument is the discovery timeout in milliseconds, so listing may wait up to 20
            // seconds.
            _cams = webcamObject.RunMethod("getWebcams",new Object[]{20000L});
            _camlist = (List) (AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) _cams));
            camListInfo = "List of cam ("+BA.NumberToString(_camlist.getSize())+"):"+BA.ObjectToString(_cams);
            if (_camlist.getSize()>_wcindex) {
                _selectedcam = (JavaObject) (AbsObjectWrapper.ConvertToWrapper(new JavaObject(), (_camlist.Get(_wcindex))));
                // From here on webcamObject is the chosen camera instead of the static Webcam
                // class.
                webcamObject = _selectedcam;
                return _selectedcam;
            }
        } catch (Exception e) {
            ba.setLastException(e);
            Common.LogImpl("221823500","selectCam: "+Common.LastException(ba).getMessage(),0);
        }
        return (JavaObject)( AbsObjectWrapper.ConvertToWrapper(new JavaObject(),Common.Null));
    }

    /**
     * Asks the camera for a given resolution and records the size it actually delivers. The
     * library refuses view sizes it does not list and refuses size changes on an open camera. The
     * custom sizes are therefore registered first, then the view size is set, and only then is the
     * camera opened. If any step throws, the fallback assumes the requested size: asking for
     * 800x600 leaves cameraWidth 800 and cameraHeight 600 and still returns true.
     */
    public boolean  setDimension(JavaObject _selectedcam,int _width,int _height) throws Exception{
        JavaObject _dimclass = null;
        Object[] _dims = null;
        Object _dim = null;
        try {
            _dimclass = new JavaObject();
            _dims = new Object[4];
            // dimensionBuilder is reused for every Dimension, so getObject is taken at once to
            // keep each new instance before the next call replaces it.
            _dims[0] = dimensionBuilder.InitializeNewInstance("java.awt.Dimension",new Object[]{_width,_height}).getObject();
            _dims[1] = dimensionBuilder.InitializeNewInstance("java.awt.Dimension",new Object[]{1920,1080}).getObject();
            _dims[2] = dimensionBuilder.InitializeNewInstance("java.awt.Dimension",new Object[]{640,360}).getObject();
            _dims[3] = dimensionBuilder.InitializeNewInstance("java.awt.Dimension",new Object[]{1280,720}).getObject();
            // The requested size is element 0 of the custom list, so setViewSize below can accept
            // it. 1080p, 640x360 and 720p are also offered.
            _dim = _dimclass.InitializeArray("java.awt.Dimension",new Object[]{_dims[0],_dims[1],_dims[2],_dims[3]}).getObject();
            _selectedcam.RunMethod("setCustomViewSizes",new Object[]{_dim});
            _selectedcam.RunMethod("setViewSize",new Object[]{_dims[0]});
            _selectedcam.RunMethod("open",(Object[])(Common.Null));
            // Grabs one frame so width and height come from a real image and not from the request.
            bufferedImageObject = (JavaObject) (AbsObjectWrapper.ConvertToWrapper(new JavaObject(), (_selectedcam.RunMethod("getImage",(Object[])(Common.Null)))));
            cameraWidth = (int) (BA.ObjectToNumber(bufferedImageObject.RunMethod("getWidth",(Object[])(Common.Null))));
            cameraHeight = (int) (BA.ObjectToNumber(bufferedImageObject.RunMethod("getHeight",(Object[])(Common.Null))));
            return true;
        }
        catch (Exception e) {
            ba.setLastException(e);
            Common.LogImpl("221889046","setDimension:"+Common.LastException(ba).getMessage(),0);
            try {
                customResolutionObject = customResolutionObject.InitializeNewInstance("dordalio.pc.webcam.CustomResolution",(Object[])(Common.Null));
                customResolutionObject.RunMethod("resolution",new Object[]{_width,_height});
                cameraWidth = (int) (BA.ObjectToNumber(customResolutionObject.GetField("camwidth")));
                cameraHeight = (int) (BA.ObjectToNumber(customResolutionObject.GetField("camheight")));
                return true;
            }
            catch (Exception e1) {
                ba.setLastException(e1);
                Common.LogImpl("221889057","setDimension/2:"+Common.LastException(ba).getMessage(),0);
                // Reached only when the fallback also fails; the camera is closed before false is
                // returned.
                _selectedcam.RunMethod("close",(Object[])(Common.Null));
                return false;
            }
        }
    }

    /**
     * Switches to the network camera path. The ready flag in main is cleared first, then the
     * helper sets the driver, registers the stream and opens its window, in that order, so the
     * stream is known before the window lists cameras.
     */
    public boolean  setIpCam(String _wcformat) throws Exception{
        try {
            _main._webcamready = false;
            Common.LogImpl("221626884",_wcformat,0);
            mjpegIpCamObject = mjpegIpCamObject.InitializeNewInstance("dordalio.pc.webcam.mjpegipcam",(Object[])(Common.Null));
            mjpegIpCamObject.RunMethod("init",(Object[])(Common.Null));
            mjpegIpCamObject.RunMethod("start",new Object[]{_wcformat});
            mjpegIpCamObject.RunMethod("show",(Object[])(Common.Null));
            return true;
        }
        catch (Exception e) {
            ba.setLastException(e);
            Common.LogImpl("221626899","setipcam:"+Common.LastException(ba).getMessage(),0);
            return false;
        }
    }

    /**
     * Clears the ready flag and selects the first local camera. It returns true even when none is
     * found, because selectCam catches its own errors and returns a null wrapper.
     */
    public boolean  setLocalCam(String _wcformat) throws Exception{
        try {
            _main._webcamready = false;
            Common.LogImpl("221692420",_wcformat,0);
            selectCam(0);
            return true;
        }
        catch (Exception e) {
            ba.setLastException(e);
            Common.LogImpl("221692439","setipcam:"+Common.LastException(ba).getMessage(),0);
            return false;
        }
    }

    /**
     * Saves a frame from webcamObject, the camera last stored by selectCam or getDefaultCam, to
     * the given file. The format comes from the file's ending and defaults to jpg, so "a.png"
     * gives png while "a.PNG" stays jpg because endsWith is case-sensitive. It always returns an
     * empty string and failures are only logged.
     */
    public String  capture(JavaObject _selectedcam,String _strimagefilename) throws Exception{
        String _formatfile = "";
        try {
            _formatfile = "jpg";
            if (_strimagefilename.endsWith(".png"))
                _formatfile = "png";
            if (_strimagefilename.endsWith(".bmp"))
                _formatfile = "bmp";
            if (_strimagefilename.endsWith(".wbmp"))
                _formatfile = "wbmp";
            if (_strimagefilename.endsWith(".gif"))
                _formatfile = "gif";
            webcamUtilsClass.RunMethod("capture",new Object[]{webcamObject.getObject(),_strimagefilename,_formatfile});
        } catch (Exception e) {
            ba.setLastException(e);
            Common.LogImpl("222085648",BA.ObjectToString(Common.LastException(ba)),0);
        }
        return "";
    }

    /**
     * Grabs a fresh frame from the given camera and converts it with SwingFXUtils. Passing null as
     * the second argument makes the converter create a new JavaFX image. On failure it returns a
     * wrapper holding null.
     */
    public ImageViewWrapper.ImageWrapper  toFxImage(JavaObject _selectedcam) throws Exception{
        JavaObject _swingfxutilsclass = null;
        ImageViewWrapper.ImageWrapper _fxsnapshot = null;
        try {
            _swingfxutilsclass = new JavaObject();
            _swingfxutilsclass.InitializeStatic("javafx.embed.swing.SwingFXUtils");
            _fxsnapshot = (ImageViewWrapper.ImageWrapper) (AbsObjectWrapper.ConvertToWrapper(new ImageViewWrapper.ImageWrapper(), (Image) (_swingfxutilsclass.RunMethod("toFXImage",new Object[]{_selectedcam.RunMethod("getImage",(Object[])(Common.Null)),Common.Null}))));
            return _fxsnapshot;
        } catch (Exception e) {
            ba.setLastException(e);
            Common.LogImpl("222151176",BA.ObjectToString(Common.LastException(ba)),0);
        }
        return (ImageViewWrapper.ImageWrapper)( AbsObjectWrapper.ConvertToWrapper(new ImageViewWrapper.ImageWrapper(),(Image) Common.Null));
    }

    @Override
    public Object callSub(String sub, Object sender, Object[] args) throws Exception {
        BA.senderHolder.set(sender);
        return BA.SubDelegator.SubNotFound;
    }

    /**
     * The fallback of setDimension: takes the requested size as the camera size.
     */
    public static class CustomResolution {
        /**
         * Holds the size given to resolution, read back by setDimension's fallback.
         */
        public int camwidth = 0;
        public int camheight = 0;

        public void resolution(int width, int height) {
            camwidth = width;
            camheight = height;
        }
    }

    /**
     * Runs the network camera in plain Swing. init must come before show, so that the listing in
     * show goes through the composite driver and includes the registered stream.
     */
    public static class mjpegipcam{
        public static void init() {
            Webcam.setDriver(new MyCompositeDriver());
        }

        public void start(String formatcam) throws MalformedURLException {
            // The camera URL is a setting, so that runs can point it at a camera on this machine.
            URL url = new URL(System.getProperty("dordalio.ipcam.url", "https://wbc.mercuriosistemi.com/mjpg/video.mjpg"));
            // PUSH mode means the device reads frames as the server streams them.
            IpCamDevice ipcamera = new IpCamDevice("Lignano", url, IpCamMode.PUSH);
            IpCamDeviceRegistry.register(ipcamera);
        }

        public void show() {
            // EXIT_ON_CLOSE ends the whole process when this window is closed, not just the
            // window.
            JFrame window = new JFrame("Live Views From Lignano Beach (Italy)");
            window.setLayout(new FlowLayout());
            window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            // Adds one panel for every camera the driver reports, local or network, each set to
            // 352x288.
            for (Webcam webcam : Webcam.getWebcams()) {
                webcam.setViewSize(new Dimension(352,288));
                WebcamPanel panel = new WebcamPanel(webcam);
                window.add(panel);
            }
            window.pack();
            window.setVisible(true);
        }

        /**
         * Combines the built-in local driver with the IP camera driver, so a single camera list
         * holds both kinds.
         */
        public static class MyCompositeDriver extends WebcamCompositeDriver {

            public MyCompositeDriver() {

                super();

                add(new WebcamDefaultDriver());
                add(new IpCamDriver());

            }
        }
    }
}
