package de.cytavex.satipanywhere;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import de.cytavex.satipanywhere.models.MediaEntry;
import uk.co.caprica.vlcj.factory.MediaPlayerFactory;
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent;
import uk.co.caprica.vlcj.player.embedded.videosurface.CallbackVideoSurface;
import uk.co.caprica.vlcj.player.embedded.videosurface.VideoSurfaceAdapters;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallback;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallback;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat;

/**
* VLC-Fenster mit Steuerleiste (Pause, Lautstärke).
* 
* Ein Doppelklick auf die Videofläche (macOS) schaltet zwischen maximierter
* und gespeicherter Fenstergröße um.
*
*/

public class VlcPlayerWindow extends JFrame {
    
    // --- (Spielerteile) ---
    private EmbeddedMediaPlayerComponent playerComponent = null;
    /**
     * Set only on the Mac path; playerComponent is used on all other systems.
     */
    private uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer mediaPlayer; // Für macOS
    
    // --- (Menüteile) ---
    private JPanel controlPanel;
    private JButton pauseButton;
    private JButton maximizeButton;
    private JSlider volumeSlider;

    // --- (Statusflags und Timer) ---
    private boolean maximized = false;
    /**
     * These are the last bounds that were not maximized, used by toggleMaximize to restore the
     * window.
     */
    private Rectangle restoredBounds;
    private Timer resizeTimer;
	/**
	 * These arguments are read only when the shared factory is first created.
	 */
	private static ArrayList<String> vlcArguments = new ArrayList<>();
	
	static {
	    vlcArguments.add("--no-plugins-cache"); // Plugin-Cache deaktivieren
	    vlcArguments.add("--avcodec-hw=none");  // Hardware-Decodierung deaktivieren
	}

    /**
     * The factory is static and lazily created, so all windows share one instance built with the
     * arguments at first use.
     */
    private static MediaPlayerFactory mediaPlayerFactory = null;
    /**
     * The distro is cached for the JVM, so /etc/os-release is read at most once unless the value
     * stays blank.
     */
    private static String detectedDistro = null;
    private BufferFormatCallback bufferFormatCallback;
    private RenderCallback renderCallback;
    private CallbackVideoSurface videoSurface;

    private static MediaPlayerFactory getMediaPlayerFactory() {
        if (mediaPlayerFactory == null) {
            mediaPlayerFactory = new MediaPlayerFactory(vlcArguments);
        }
        return mediaPlayerFactory;
    }

    // ------------------------------------------------------------------
    // Konstruktor
    // ------------------------------------------------------------------

    public VlcPlayerWindow(String title, int x, int y, int width, int height) {
    	
    	// The window registers itself first so AppIcons can reach it while the constructor is
    	// still running.
    	AppIcons.getInstance().setPlayer(this);
    	
    	System.err.println("VlcPlayerWindow opening");
    	
        // The timer fires 3000 ms after the last move or resize and saves the bounds only when the
        // window is not maximized and falls at least 10 px short of the usable area. For example,
        // on a 1920x1080 screen with a 40 px bottom inset the usable area is 1920x1040, so a
        // 1915x1035 window counts as maximized and is not saved.
        resizeTimer = new Timer(3000, e -> {
            int state = getExtendedState();
            java.awt.Insets screenInsets = java.awt.Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());

            Rectangle screenBounds = getGraphicsConfiguration().getBounds();

            int availableWidth = screenBounds.width - screenInsets.left - screenInsets.right;
            int availableHeight = screenBounds.height - screenInsets.top - screenInsets.bottom;
            if ((state & Frame.MAXIMIZED_BOTH) == 0 && (this.getWidth() < availableWidth - 10 || this.getHeight() < availableHeight - 10)) {
                Rectangle current = getBounds();
                // Windows of 100 px or less in either dimension are not remembered.
                if (current.width > 100 && current.height > 100) {
                    restoredBounds = current;
                	AppIcons.getInstance().setBounds(current.x, current.y, current.width, current.height);
                    System.err.println("Verzögert gespeichert: " + current.width + "x" + current.height);
                }
            } else {
                System.err.println("Verzögert geprüft: Fenster ist maximiert. Speichern abgebrochen.");
            }
        });
        // The timer is one-shot; the component listener restarts it on each event, so only the
        // last move or resize of a burst is saved.
        resizeTimer.setRepeats(false);
        
        setTitle(title);
        setBounds(x, y, width, height);

        // Dunkler Hintergrund
        Color defaultBg = new Color(40, 40, 40);
        this.getContentPane().setBackground(defaultBg);
        this.setBackground(defaultBg);

        // ------------------------------------------------------------------
        // VLC-SPEZIFISCHE LIBRARY-PFADEINSTELLUNGEN
        // ------------------------------------------------------------------
        
        // Windows Configuration
        if (AppIcons.getInstance().isWindows) {
            // These properties must be set before getMediaPlayerFactory is first called below,
            // because the native libraries are located when the factory is created.
            System.setProperty("jna.library.path", "C:\\Program Files\\VideoLAN\\VLC");
            System.setProperty("VLC_PLUGIN_PATH", "C:\\Program Files\\VideoLAN\\VLC\\plugins");
        }

        // MacOs Configuration
        if (AppIcons.getInstance().isMac) {
            String vlcLibPath = "/Applications/VLC.app/Contents/MacOS/lib";
            String vlcPluginPath = "/Applications/VLC.app/Contents/MacOS/plugins";
            System.setProperty("jna.library.path", vlcLibPath);
            System.setProperty("VLC_PLUGIN_PATH", vlcPluginPath);
            System.err.println("Manually set VLC paths for macOS: " + vlcLibPath + " and plugins: " + vlcPluginPath);
        }
        
        // Linux Distro Configuration
        if (AppIcons.getInstance().isLinux) {
            // These are the Debian-style multiarch defaults. Fedora and Arch override them below,
            // and any other distro keeps them.
            String vlcLibPath = "/usr/lib/x86_64-linux-gnu";
            String vlcPluginPath = "/usr/lib/x86_64-linux-gnu/vlc/plugins";
            if (detectedDistro == null || detectedDistro.isBlank()) {
                Map<String, String> osRelease = readOsRelease();

                String distroType;

                if (osRelease.isEmpty()) {
                    distroType = "Unknown (no /etc/os-release found)";
                } else {
                    String id = osRelease.getOrDefault("ID", "unknown").toLowerCase();
                    String idLike = osRelease.getOrDefault("ID_LIKE", "").toLowerCase();
                    // ID_LIKE also routes derivatives to the Debian paths; for example
                    // ID=linuxmint with ID_LIKE="ubuntu debian" is treated as Debian.
                    if (id.equals("ubuntu") || idLike.contains("debian") || id.equals("debian")) {
                        distroType = "Debian";
                    } else if (id.equals("fedora")) {
                        distroType = "Fedora";
                    } else if (id.equals("arch")) {
                        distroType = "Arch";
                    } else {
                        distroType = "Other Linux (" + id + ")";
                    }
                }
                detectedDistro = distroType;
            }
            if (detectedDistro.equals("Fedora")) {
                vlcLibPath = "/usr/lib64";
                vlcPluginPath = "/usr/lib64/vlc/plugins";
            } else if (detectedDistro.equals("Arch")) {
                vlcLibPath = "/usr/lib";
                vlcPluginPath = "/usr/lib/vlc/plugins";
            }

            System.setProperty("jna.library.path", vlcLibPath);
            System.setProperty("VLC_PLUGIN_PATH", vlcPluginPath);
            System.err.println("Manually set VLC paths: " + vlcLibPath + " and plugins: " + vlcPluginPath);
        }

        // ------------------------------------------------------------------

        // Player erstellen: macOS mit Callback-Videooberfläche, sonst EmbeddedMediaPlayerComponent
        if (AppIcons.getInstance().isMac) {
        	setResizable(true);
        	getRootPane().putClientProperty("apple.awt.fullscreenable", Boolean.TRUE);
        	VideoPanel videoPanel = new VideoPanel();
        	videoPanel.setBackground(Color.BLACK);
        	videoPanel.addMouseListener(doubleClickListener);
        	getContentPane().setLayout(new java.awt.BorderLayout());
        	getContentPane().add(videoPanel, BorderLayout.CENTER);
        	mediaPlayer = getMediaPlayerFactory().mediaPlayers().newEmbeddedMediaPlayer();
        	bufferFormatCallback = new BufferFormatCallback() {
        	    @Override
        	    public BufferFormat getBufferFormat(int sourceWidth, int sourceHeight) {
        	        // The buffer is always 1280x720 in RV32 whatever the source size; VLC scales
        	        // into it and VideoPanel stretches it to the panel size.
        	        return new RV32BufferFormat(1280, 720);
        	    }

        	    @Override public void allocatedBuffers(ByteBuffer[] buffers) {}
				@Override public void newFormatSize(int newWidth, int newHeight, int sourceWidth, int sourceHeight) {}
        	};

        	BufferedImage frame = new BufferedImage(1280,720,BufferedImage.TYPE_INT_RGB);
        	// The pixel array is the image's own backing store, so writing into it changes the
        	// frame without creating a new image.
        	final int[] pixels = ((java.awt.image.DataBufferInt) frame.getRaster().getDataBuffer()).getData();
        	renderCallback = new RenderCallback() {
        	    @Override public void lock(uk.co.caprica.vlcj.player.base.MediaPlayer p) {}

        	    @Override
        	    public void display(uk.co.caprica.vlcj.player.base.MediaPlayer p,
        	                        ByteBuffer[] nativeBuffers,
        	                        BufferFormat bufferFormat,
        	                        int width, int height) {
        	        // Each displayed frame copies 1280*720 = 921,600 ints from the first native
        	        // plane into the image and then schedules a repaint. The same image instance
        	        // is reused for every frame.
        	        nativeBuffers[0].asIntBuffer().get(pixels);
        	        videoPanel.setImage(frame);
        	    }

        	    @Override public void unlock(uk.co.caprica.vlcj.player.base.MediaPlayer p) {}
        	};

        	videoSurface = new CallbackVideoSurface(bufferFormatCallback,renderCallback,true,VideoSurfaceAdapters.getVideoSurfaceAdapter());
        	mediaPlayer.videoSurface().set(videoSurface);
        } else {
            // The null arguments leave the component's remaining options at their defaults.
            playerComponent = new EmbeddedMediaPlayerComponent(getMediaPlayerFactory(), null, null, null, null);
            getContentPane().setLayout(new java.awt.BorderLayout());
            getContentPane().add(playerComponent, BorderLayout.CENTER);
        }

        // The window becomes visible before the control bar is added, and restoredBounds is taken
        // from the bounds as shown.
        setVisible(true);
        
        SwingUtilities.invokeLater(() -> {
            getContentPane().repaint();
            this.repaint();
        });
        
        restoredBounds = getBounds();

        controlPanel = new JPanel();
        controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        // Pause Button
        pauseButton = new JButton("Pause");
        // Pause toggles whichever player exists. The 100 ms sleep runs on the Swing event thread
        // and blocks the UI for that time.
        pauseButton.addActionListener(e ->  {
            if (playerComponent != null) {
            	playerComponent.mediaPlayer().controls().pause();
            } else {
            	mediaPlayer.controls().pause();
            }
			try {
                // Small delay to process play/pause commands
                Thread.sleep(100); 
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
        });

        // Volume Control
        JLabel volumeLabel = new JLabel(" Vol:");
        // The slider runs 0 to 100 and starts at 80. The player volume changes only when the
        // slider moves, not when the window opens.
        volumeSlider = new JSlider(0, 100, 80); 
        volumeSlider.setPreferredSize(new Dimension(150, 20));
        volumeSlider.addChangeListener(e -> {
            int volume = volumeSlider.getValue();
            if (playerComponent != null) {
            	playerComponent.mediaPlayer().audio().setVolume(volume);
            } else {
            	mediaPlayer.audio().setVolume(volume);
            }
        });

        controlPanel.add(pauseButton);
        controlPanel.add(volumeLabel);
        controlPanel.add(volumeSlider);
        
        // The 20 px top border separates the bar from the video area.
        controlPanel.setBorder(new EmptyBorder(20, 0, 0, 0));

        getContentPane().add(controlPanel, BorderLayout.SOUTH);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.err.println("Window is closing - cleaning up VLC player");
                // Playback is stopped before release, because releaseResources drops the player
                // reference and disposes the frame.
                stopVlcPlayer();
                releaseResources();
                System.err.println("VlcPlayerWindow closed and resources released");
            }

            @Override
            public void windowClosed(WindowEvent e) {
                System.err.println("Window fully closed");
            }
        });

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Each event restarts the 3 s delay, so the bounds are saved only once the window
                // has stayed still.
                resizeTimer.restart();
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                resizeTimer.restart();
            }
        });
    }
	
	/**
	 * Stops whichever player is active, then notifies the server. The "stop" command returns
	 * immediately, and its request finishes on its own thread.
	 */
	public void stopVlcPlayer() {
	    if (playerComponent != null && playerComponent.mediaPlayer().status().isPlaying()) {
	    	playerComponent.mediaPlayer().controls().stop();
	    }
	    if (mediaPlayer != null) {
	    	mediaPlayer.controls().stop();
	    }
	    
	    // This entry exists only to carry the name "stop" into the request body.
	    ChannelClient.sendCommand(new MediaEntry("stop", "stop", null),"stop");
	    
	    try {
	    // Kleine Verzögerung, um Befehle zu verarbeiten
        Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Releases whichever player exists and clears its reference, then disposes the frame so that
	 * isDisposed reports true.
	 */
	public final void releaseResources() {
	    if (playerComponent != null) {
	    	playerComponent.mediaPlayer().release(); 
	    	playerComponent = null;
	    } else {
	    	mediaPlayer.release(); 
	    	mediaPlayer = null;
	    }
	    dispose(); 
	    setVisible(false);
    }
	
	private MouseAdapter doubleClickListener = new MouseAdapter() {
	    @Override
	    public final void mouseClicked(MouseEvent e) {
	        // Only left double clicks count. The listener is attached only to the Mac video panel.
	        if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
	            System.err.println("Doppelklick stabil erkannt (" + e.getID() + ")");
	            toggleMaximize();
	        }
	    }
	};

    /**
     * Maximizes by setting bounds to the screen area minus its insets, not through the frame's
     * extended state. For a second screen at x=1920 with no left inset, targetX is 1920. Restoring
     * uses restoredBounds, or 800x600 if there are none.
     */
    private void toggleMaximize() {
        // Get the insets (for taskbar/title bar)
        java.awt.Insets screenInsets = java.awt.Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());

        // Get the overall screen bounds (including offsets)
        Rectangle screenBounds = getGraphicsConfiguration().getBounds();

        // Calculate X and Y: Start at the screen's origin and add the insets
        int targetX = screenBounds.x + screenInsets.left;
        int targetY = screenBounds.y + screenInsets.top;
        int targetWidth = screenBounds.width - screenInsets.left - screenInsets.right;
        int targetHeight = screenBounds.height - screenInsets.top - screenInsets.bottom;
        if (maximized) {
        	// ---------- RESTORE FENSTER (Fensterposition) ----------
        	if (restoredBounds != null) {
        		setBounds(restoredBounds);
        	} else {
        		setSize(800, 600);
        	}
        	if (maximizeButton != null) {
        		maximizeButton.setText("Maximize");
        	}
        	maximized = false;
        	revalidate();
        	repaint();
        } else {
        	// ---------- MAXIMIEREN (Fensterposition) ----------
        	Rectangle current = getBounds();
        	// Bounds within 20 px of full width are not stored, so restoring never returns to an
        	// almost maximized size.
        	if (current.width < targetWidth - 20) {
        		restoredBounds = current;
        	}
        	setBounds(targetX, targetY, targetWidth, targetHeight);
        	if (maximizeButton != null) {
        		maximizeButton.setText("Restore");
        	}
        	maximized = true;
        	revalidate();
        	repaint();
        }
    }

    /**
     * A frame stops being displayable once dispose has run.
     */
    public final boolean isDisposed() {
        return !isDisplayable();
    }

	/**
	 * Everything runs on a new thread. The proxy is first cleared, then the channel is started and
	 * a token requested, both blocking calls. The proxy is then pointed at the stream URL built
	 * from the returned port, and after 750 ms VLC plays the local proxy URL on the Swing thread.
	 */
	public void playStream(MediaEntry media) {
		System.err.println("playStream called: " + media.getName());
        new Thread(() -> {
            try {
                AppIcons.getInstance().getProxyServer().reconfigure(null, null, null);
            	System.err.println("sending rest stop command.");
                // ready becomes false when the server reports port "9999".
                AppIcons.getInstance().ready = ChannelClient.sendCommand(media,"start");
    			MediaEntry channel = new MediaEntry("token", "token", null);
    			ChannelClient.sendCommand(channel,"token");
    			String newToken = AppIcons.getInstance().getToken();
    			String url = AppIcons.getInstance().buildStreamUrl(AppIcons.getInstance().getPort());
    			AppIcons.getInstance().getProxyServer().reconfigure(url, newToken, media);
   
                String [] options = new String[] {
                		":no-osd",
                		":no-video-title-show",
                		":demux=ts",
                		":network-caching=750",            // Niedrigere Latenz für Live-Streams
                        ":live-caching=100"
                };
                // The timestamp makes each URL distinct, so VLC opens a fresh request per channel
                // switch.
                String vlcUrl = "http://127.0.0.1:8080/go.ts?ts=" + System.currentTimeMillis();
                Thread.sleep(750);
                SwingUtilities.invokeLater(() -> {
                    // The Mac player is checked first; the embedded component is used only when no
                    // Mac player exists.
                    if (mediaPlayer != null) {
                        mediaPlayer.media().play(vlcUrl, options);
                    } else if (playerComponent != null) {
                        playerComponent.mediaPlayer().media().play(vlcUrl, options);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    	}
    
    /**
     * Parses KEY=value lines, skipping blank lines and lines starting with '#', and strips one
     * pair of surrounding double quotes, so NAME="Fedora Linux" becomes Fedora Linux. A missing
     * file yields an empty map.
     */
    private static Map<String, String> readOsRelease() {
        Map<String, String> info = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/etc/os-release"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                int idx = line.indexOf('=');
                // Lines without '=' or starting with '=' are ignored.
                if (idx > 0) {
                    String key = line.substring(0, idx).trim();
                    String value = line.substring(idx + 1).trim();
                    // Umschließende Anführungszeichen entfernen, falls vorhanden
                    if (value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    info.put(key, value);
                }
            }
        } catch (IOException e) {
            System.err.println("Could not read /etc/os-release: " + e.getMessage());
        }
        return info;
    }
    
    /**
     * Holds the latest frame and draws it stretched to the panel's current size, so the 1280x720
     * buffer fills any window shape.
     */
    private final class VideoPanel extends JPanel {

        private java.awt.image.BufferedImage image;

        public final void setImage(java.awt.image.BufferedImage image) {
            this.image = image;
            repaint();
        }

        @Override
        protected final void paintComponent(java.awt.Graphics g) {
            super.paintComponent(g);
            if (image != null) {
                g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
            }
        }
    }
}
