/*
 * Plays a video file, or a webcam stream when given an empty path, through libvlc into an
 * off-screen image shown in a Swing window, and exposes it to a JavaFX app as a B4J class. The
 * outer class forwards each call through a JavaObject to one vlcplayer instance, guards some calls
 * with the ready flag and turns several failures into logged default results. vlcplayer keeps its
 * window, image, panel, render component and sizes in static fields, so every instance and every
 * callback share them. _initialize must run before other calls, setViewSize must come before play
 * to take effect, and captureimage reads the image that the render callback keeps overwriting.
 */
package dordalio.pc;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4j.objects.FxBA;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JPanel;

import uk.co.caprica.vlcj.component.DirectMediaPlayerComponent;
import uk.co.caprica.vlcj.discovery.NativeDiscovery;
import uk.co.caprica.vlcj.player.direct.BufferFormat;
import uk.co.caprica.vlcj.player.direct.BufferFormatCallback;
import uk.co.caprica.vlcj.player.direct.DirectMediaPlayer;
import uk.co.caprica.vlcj.player.direct.RenderCallback;
import uk.co.caprica.vlcj.player.direct.RenderCallbackAdapter;
import uk.co.caprica.vlcj.player.direct.format.RV32BufferFormat;

/**
 * htSubs is a static cache of the sub map, loaded once per class and handed to each instance's BA.
 */
public class vlcjo extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    public static HashMap<String, Method> htSubs;
    private void innerInitialize(BA _ba) throws Exception {
        // Only the first call on an instance builds its BA, and only the first instance of the
        // class loads the sub map.
        if (ba == null) {
            ba = new FxBA("dordalio.pc", "dordalio.pc.vlcjo", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(ba))
            this.getClass().getMethod("_class_globals", dordalio.pc.vlcjo.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
// Records the sender and reports that no sub is dispatched by name here.
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}

public anywheresoftware.b4a.keywords.Common __c = null;
public anywheresoftware.b4j.objects.JFX jfx =null;
public anywheresoftware.b4j.object.JavaObject vlcPlayer = null;
public anywheresoftware.b4j.object.JavaObject snapshot = null;
public boolean ready = false;
public anywheresoftware.b4j.object.JavaObject swingFxUtils = null;
public boolean playing = false;
public int videoWidth = 0;
public int videoHeight = 0;
public b4j.example.cssutils _cssutils = null;
public b4j.example.dateutils _dateutils = null;
public b4j.example.paper_static _paper_static = null;
public b4j.example.pageorientation_static _pageorientation_static = null;
public b4j.example.printer_static _printer_static = null;
public b4j.example.printerjob_static _printerjob_static = null;
public dordalio.pc.main _main = null;
public dordalio.pc.filechooserutils _filechooserutils = null;
public dordalio.pc.inputbox _inputbox = null;
public dordalio.pc.httputils2service _httputils2service = null;
/**
 * Resets all globals to fresh wrappers and false or zero. It runs from innerInitialize, so
 * re-initializing drops the previous vlcPlayer and clears ready.
 */
public String  _class_globals() throws Exception{
jfx = new anywheresoftware.b4j.objects.JFX();
vlcPlayer = new anywheresoftware.b4j.object.JavaObject();
snapshot = new anywheresoftware.b4j.object.JavaObject();
ready = __c.False;
swingFxUtils = new anywheresoftware.b4j.object.JavaObject();
playing = __c.False;
videoWidth = 0;
videoHeight = 0;
return "";
}
public String  _closeplayer() throws Exception{
// Forwards to vlcplayer.close, which hides the window and releases both the media player and the
// render component; playing is left unchanged.
vlcPlayer.RunMethod("close",(Object[])(__c.Null));
return "";
}
/**
 * Order matters: innerInitialize resets ready and the wrappers, then the player and the static
 * helpers are created, and only then is ready set true. SwingFXUtils is bound statically for the
 * toFXImage call in captureimage.
 */
public String  _initialize(BA ba) throws Exception{
innerInitialize(ba);
vlcPlayer = vlcPlayer.InitializeNewInstance("dordalio.pc.vlcjo.vlcplayer",(Object[])(__c.Null));
snapshot.InitializeStatic("java.awt.image.BufferedImage");
swingFxUtils.InitializeStatic("javafx.embed.swing.SwingFXUtils");
ready = __c.True;
return "";
}
public anywheresoftware.b4j.objects.ImageViewWrapper.ImageWrapper  _captureimage() throws Exception{
try { 
// snapShot returns the same BufferedImage the render callback writes into, not a copy, so the
// converted frame is whatever was last copied there.
snapshot = (anywheresoftware.b4j.object.JavaObject) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.object.JavaObject(), vlcPlayer.RunMethod("snapShot",(Object[])(__c.Null)));
anywheresoftware.b4j.objects.ImageViewWrapper.ImageWrapper _img = new anywheresoftware.b4j.objects.ImageViewWrapper.ImageWrapper();
// Convert the AWT snapshot into a JavaFX image
_img = (anywheresoftware.b4j.objects.ImageViewWrapper.ImageWrapper) AbsObjectWrapper.ConvertToWrapper(_img, (javafx.scene.image.Image)(swingFxUtils.RunMethod("toFXImage",new Object[]{snapshot.getObject(),__c.Null})));
if (_img.IsInitialized()) { 
if (true) return _img;
 }else {
// An uninitialized wrapper around null is returned instead of Null so callers can test
// IsInitialized.
if (true) return (anywheresoftware.b4j.objects.ImageViewWrapper.ImageWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.ImageViewWrapper.ImageWrapper(), (javafx.scene.image.Image)(__c.Null));
 };
 } 
       catch (Exception e) {
			// Any failure is logged and yields the same uninitialized image as above.
			ba.setLastException(e);
__c.LogImpl("223920647","captureimage:"+__c.LastException(ba).getMessage(),0);
if (true) return (anywheresoftware.b4j.objects.ImageViewWrapper.ImageWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.ImageViewWrapper.ImageWrapper(), (javafx.scene.image.Image)(__c.Null));
 };
return null;
}
/**
 * Returns the live shared image as a JavaObject, without converting it to a JavaFX image.
 */
public anywheresoftware.b4j.object.JavaObject  _getsnapshot() throws Exception{
return (anywheresoftware.b4j.object.JavaObject) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.object.JavaObject(), vlcPlayer.RunMethod("snapShot",(Object[])(__c.Null)));
}
public boolean  _getsize() throws Exception{
try { 
if (__c.Not(ready)) { 
if (true) return __c.False;
 };
// getvideosize stores the dimension inside vlcplayer and reports false while libvlc has none; the
// logged size is then the last one read, initially 0 x 0.
if (anywheresoftware.b4a.keywords.Common.Not(BA.ObjectToBoolean(vlcPlayer.RunMethod("getvideosize",(Object[])(__c.Null))))) { 
__c.LogImpl("223265288","videosize: "+BA.NumberToString(videoWidth)+" x "+BA.NumberToString(videoHeight),0);
if (true) return __c.False;
 }else {
// Both values come from what getvideosize just stored, read in two further calls.
videoWidth = (int) (BA.ObjectToNumber(vlcPlayer.RunMethod("getvideowidth",(Object[])(__c.Null))));
videoHeight = (int) (BA.ObjectToNumber(vlcPlayer.RunMethod("getvideoheight",(Object[])(__c.Null))));
if (true) return __c.True;
 };
 } 
       catch (Exception e) {
			ba.setLastException(e);
__c.LogImpl("223265291"," getsize:"+__c.LastException(ba).getMessage(),0);
if (true) return __c.False;
 };
return false;
}
public int  _getvolume() throws Exception{
try { 
// Any failure, including mp still being null before the first play, is logged and returns 0.
if (true) return (int) (BA.ObjectToNumber(vlcPlayer.RunMethod("GetVolume",(Object[])(__c.Null))));
 } 
       catch (Exception e) {
			ba.setLastException(e);
__c.LogImpl("223658500","vlcjo.GetVolume:"+BA.ObjectToString(__c.LastException(ba)),0);
if (true) return 0;
 };
return 0;
}
public boolean  _isready() throws Exception{
if (true) return ready;
return false;
}
public boolean  _isvideoavailable() throws Exception{
if (__c.Not(ready)) { 
if (true) return __c.False;
 };
// Reads the static flag directly; play sets it when it requests media, and close or the window's
// close handler clear it.
if (BA.ObjectToBoolean(vlcPlayer.GetField("videoavailable"))) { 
if (true) return __c.True;
 }else {
if (true) return __c.False;
 };
return false;
}
public boolean  _isvlcinstalled() throws Exception{
// Not guarded by ready, so it relies on _initialize having created vlcPlayer.
if (true) return BA.ObjectToBoolean(vlcPlayer.RunMethod("IsVLCInstalled",(Object[])(__c.Null)));
return false;
}
public boolean  _play(String _filepath) throws Exception{
try { 
// playing becomes true as soon as play returns without throwing, not when frames arrive, and
// closeplayer does not reset it.
vlcPlayer.RunMethod("play",new Object[]{_filepath});
playing = __c.True;
if (true) return __c.True;
 } 
       catch (Exception e) {
			ba.setLastException(e);
__c.LogImpl("223527430","vlcjo.play:"+BA.ObjectToString(__c.LastException(ba)),0);
playing = __c.False;
if (true) return __c.False;
 };
return false;
}
/**
 * Only affects the next play, where the frame, image, panel and render buffer are all built from
 * these static sizes. Example: 640 x 360 gives a 640 x 400 window and a 230400-int buffer.
 */
public String  _setviewsize(int _w,int _h) throws Exception{
anywheresoftware.b4j.object.JavaObject _d = null;
if (__c.Not(ready)) { 
if (true) return "";};
_d = new anywheresoftware.b4j.object.JavaObject();
vlcPlayer.RunMethod("setViewSize",new Object[]{_d.InitializeNewInstance("java.awt.Dimension",new Object[]{_w,_h}).getObject()});
return "";
}
/**
 * Sets ready without running _initialize; the string argument is not used.
 */
public String  _setready(String _r) throws Exception{
ready = __c.True;
return "";
}
public String  _setvolume(int _level) throws Exception{
try { 
// Failures are logged and swallowed; the method returns an empty string either way.
vlcPlayer.RunMethod("SetVolume",new Object[]{_level});
 } 
       catch (Exception e) {
			ba.setLastException(e);
__c.LogImpl("223592964","vlcjo.setVolume:"+BA.ObjectToString(__c.LastException(ba)),0);
 };
return "";
}
/**
 * Shows or hides the frame while video plays; otherwise only the flag is stored, so the frame
 * appears when play creates it.
 */
public String  _showvideoframe(boolean _show) throws Exception{
try { 
// A player that is not playing but has video available matches neither branch, so the call then
// does nothing.
if (playing && _isvideoavailable()) { 
vlcPlayer.RunMethod("showvideoframe",new Object[]{_show});
 }else if(__c.Not(_isvideoavailable())) { 
vlcPlayer.RunMethod("setshowvideoframe",new Object[]{_show});
 };
 } 
       catch (Exception e) {
			ba.setLastException(e);
__c.LogImpl("223724040","showvideoframe:"+__c.LastException(ba).getMessage(),0);
 };
return "";
}

/**
 * One player and its window. Most state is static, so a second instance reads and replaces the
 * same frame, image and component, while mp belongs to the instance that last ran play.
 */
public static class vlcplayer{

/**
 * Default view size, changed only by setViewSize.
 */
private static int width = 1280;private static int height = 720;
/**
 * showvflogic is the visibility play applies to each new frame; videoavailable stays true from the
 * moment play requests media until close or the window's close handler.
 */
public static boolean showvflogic = false;
public static boolean videoavailable = false;

public void setViewSize(java.awt.Dimension d){
 width = d.width;
 height = d.height;
}
private static java.awt.Dimension videodimension;
public boolean getvideosize(){
 // getVideoDimension returns null until libvlc knows the video size; videowidth and videoheight
 // then keep their earlier values.
 videodimension = getMp().getVideoDimension();
 if (videodimension == null) return false;
 videowidth = videodimension.width;
 videoheight = videodimension.height;
 return true;
}
public int getvideowidth(){
 return videowidth;
} 
public int getvideoheight(){
 return videoheight;
} 

    public static JFrame frame;
    private DirectMediaPlayer mp;
    private static int videowidth;
    private static int videoheight;

    private static JPanel videoSurface;
    /**
     * Written by the render callback and read by the panel and by snapShot, with no copying
     * between them.
     */
    public static BufferedImage image;

    public  DirectMediaPlayer getMp() {
		return mp;
	}
    public boolean IsVLCInstalled(){
        // NativeDiscovery searches for the native libvlc libraries; a miss is printed to standard
        // output and reported as false.
        NativeDiscovery nativeDiscovery = new NativeDiscovery();
        if (!nativeDiscovery.discover()) {
            System.out.println("VLC was not found on your computer. Please install it first and then retry.");
            return false;
        }
        return true;
    }



    public void initialize() {
		
	}


	public void close(){
    	// Hides the window before releasing the player and component; clearing videoavailable
    	// keeps the next play from calling close again.
    	frame.setVisible(false);
    	getMp().release();
    	mediaPlayerComponent.release();
    	videoavailable = false;
    	frame.setVisible(false);
    	
    }


	private static DirectMediaPlayerComponent mediaPlayerComponent;

    public BufferedImage snapShot(){
    	
    	return image;
    }

/**
 * Static, so it acts on whichever frame play created last; the flag is stored too so the next
 * frame opens the same way.
 */
public static void showvideoframe(boolean show){
	frame.setVisible(show);
	showvflogic = show;
}
public static void setshowvideoframe(boolean show){
	showvflogic = show;
}

public void webcamera(){
} 

    public void SetVolume(int level){	
    	// mp is null until play has run.
    	mp.setVolume(level);
    }
    public int GetVolume(){
    	return mp.getVolume();
    }
    public void play(String fileinput) {
        // A second play releases the player that is still open and the window of the last one.
        if (videoavailable) close();
        // The previous frame is disposed so each play starts with a new window.
        if (frame != null) frame.dispose();
      
    	String title = "Direct Media Player (" + width + "x" + height + ")";
        frame = new JFrame(title);
        // Placed at 160, 90 and made 40 pixels taller than the video; with the defaults the window
        // is 1280 x 760.
        frame.setBounds(160, 90, width, height+40);
        // Closing goes only through the listener, which releases the component and hides the
        // window without disposing it, leaving play to dispose it later.
        frame.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
        	@Override
       	        public void windowClosing(WindowEvent e) {
        		mediaPlayerComponent.release();
        		videoavailable = false;
        		frame.setVisible(false);
        	}
        });  
        videoSurface = new VideoSurfacePanel();
        frame.setContentPane(videoSurface);
        // Created at the current view size, which it keeps for this playback.
        image = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(width, height);

        BufferFormatCallback bufferFormatCallback = new BufferFormatCallback() {
            @Override
            public BufferFormat getBufferFormat(int sourceWidth, int sourceHeight) {
                // The source size is ignored and every frame is scaled to the size of the image
                // that play made, which keeps the buffer, image and panel dimensions equal.
                return new RV32BufferFormat(image.getWidth(), image.getHeight());
            }
        };
        
        // The component obtains its render callback through onGetRenderCallback, whose buffer is
        // sized from the static width and height.
        mediaPlayerComponent = new DirectMediaPlayerComponent(bufferFormatCallback){     
            @Override
            protected RenderCallback onGetRenderCallback() {
                return new vlcplayerRenderCallbackAdapter();
            }
        };
        // Visibility comes from showvflogic, which setshowvideoframe can set before play.
        frame.setVisible(showvflogic);

        mp = mediaPlayerComponent.getMediaPlayer();
        // Without an input, capture from the webcam through DirectShow
        if (fileinput.length()<=0){
           // The view size is written into the capture size option so captured frames match the
           // image.
           String failfileinput = "dshow:// --swscale-mode=2 --noaudio :dshow-vdev='FULL HD 1080P Webcam' :live-caching=0 :dshow-aspect-ratio=16:9 :dshow-chroma='MJPG' --video-filter='invert'  :dshow-size='"+width+"x"+height+"'  :dshow-fps=30";
            getMp().playMedia(failfileinput);
            videoavailable = true;
            }else{
            // videoavailable is set when media is requested, not when the first frame renders.
            videoavailable = true;
            getMp().playMedia(fileinput);
        }  
    }
    
    private class VideoSurfacePanel extends JPanel {
        private VideoSurfacePanel() {
            setBackground(Color.black);
            setOpaque(true);
            // Preferred and maximum heights add the same 40 pixels as the frame bounds; the
            // minimum is the bare video size.
            setPreferredSize(new Dimension(width, height+40));
            setMinimumSize(new Dimension(width, height));
            setMaximumSize(new Dimension(width, height+40));
        }

        /**
         * Draws the shared image at the origin without scaling; the repaint in onDisplay triggers
         * this.
         */
        @Override
        protected void paintComponent(Graphics g) {
            ((Graphics2D) g).drawImage(image, null, 0, 0);
        }
    }


    private static class vlcplayerRenderCallbackAdapter extends RenderCallbackAdapter {

        private vlcplayerRenderCallbackAdapter() {
            // The buffer holds width × height ints at construction, 921600 for 1280 x 720, the
            // same count as the image play made.
            super(new int[width * height]);
        }

        @Override
        protected void onDisplay(DirectMediaPlayer mediaPlayer, int[] rgbBuffer) {
            // Copies the whole frame into the shared image with scan width equal to its width, so
            // the buffer, the image and the format must all use the same width and height or
            // setRGB fails; a later setViewSize changes none of them.
            image.setRGB(0, 0, image.getWidth(), image.getHeight(), rgbBuffer, 0, image.getWidth());
            // repaint only queues a paint on the Swing event thread, so the panel may draw a later
            // frame than this one.
            videoSurface.repaint();
        }
    }
}
}
