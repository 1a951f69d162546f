/*
 * Drives the whole client through Main.main against a ChannelServer that logs every JSON command
 * it receives in server.commands, and most assertions read that log through lastStart and
 * commandsAfterLastStart. Static fields carry the port, settings file, server, overlay and channel
 * box from one ordered test to the next. GUI actions run through onEdt, which blocks until the
 * Swing event thread has run them. Effects that arrive later are polled with waitFor. A security
 * manager turns each System.exit into a recorded status plus an exception, so exits can be counted
 * while the JVM keeps running.
 */
package de.cytavex.satipanywhere;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JTextPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.ComboPopup;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import de.cytavex.satipanywhere.models.MediaEntry;
import satip.ChannelServer;
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent;

/**
 * The client as Main joins it, against the stand-in channel server, in one JVM: each test goes on
 * from the state the one before left.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SatIpAnywhereTest {
	/**
	 * Chosen before any server exists, so the settings file can name it; the server is started on
	 * this same port in test 1 and again in test 8.
	 */
	static int port;
	static File settings;
	static ChannelServer server;
	static ChannelOverlay overlay;
	static JComboBox<?> channelBox;
	static final List<Integer> exits = new ArrayList<>();

	@BeforeAll
	static void setUp() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Main reads address, user, password and id from this properties file, whose path is
		// passed as its only argument.
		settings = File.createTempFile("satipanywhere", ".properties");
		try (FileWriter w = new FileWriter(settings)) {
			w.write("address=127.0.0.1:" + port + "\nuser=viewer\npassword=secret\nid=1\n");
		}
		// The empty checkPermission allows every other permission; checkExit records the status
		// and throws, so the exiting code unwinds instead of ending the JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("exit trapped");
			}
		});
	}

	@AfterAll
	static void tearDown() {
		// Removing the manager lets System.exit work normally again for whatever runs later in
		// this JVM.
		System.setSecurityManager(null);
		if (server != null) {
			server.stop();
		}
	}

	@Test
	@Order(1)
	void startOpensTheOverlayWithTheServersListAndPlaysTheFirstChannel() throws Exception {
		server = new ChannelServer(new File("../stubs/satip/channels.json"), port, "viewer", "secret");
		server.start();
		overlay = start();
		assertEquals(3, channelBox.getItemCount());
		assertEquals("News One", channelBox.getItemAt(0).toString());
		// Channel names arrive URL-encoded in the start command, so the space in News One shows as
		// %20.
		waitFor(() -> lastStart().equals("News%20One"));

		Object selected = overlay.channelModel.getSelectedItem();
		// An entry that is not in the list is ignored by the model, and assertSame checks that the
		// earlier selection object stays selected.
		overlay.channelModel.setSelectedItem(new MediaEntry("Unknown", "", null));
		assertSame(selected, overlay.channelModel.getSelectedItem());
	}

	@Test
	@Order(2)
	void choosingAChannelPlaysItThroughTheProxy() throws Exception {
		onEdt(() -> channelBox.setSelectedIndex(1));
		// Waits both for the start of the second channel and for a token command logged after that
		// start.
		waitFor(() -> lastStart().equals("Sport%20Two") && commandsAfterLastStart().contains("token"));
		waitFor(() -> playerComponent() != null && playerComponent().mediaPlayer().status().isPlaying());
		assertTrue(playerComponent().mediaPlayer().media().info().mrl().startsWith("http://127.0.0.1:8080/go.ts"));
		assertEquals("http://127.0.0.1:" + AppIcons.getInstance().getPort() + "/stream.ts",
				AppIcons.getInstance().buildStreamUrl(AppIcons.getInstance().getPort()));
		assertNotEquals("9999", AppIcons.getInstance().getPort());

		// An entry the server does not know makes sendCommand return false.
		assertFalse(ChannelClient.sendCommand(new MediaEntry("Unknown", "", null), "start"));
	}

	@Test
	@Order(3)
	void plusAndMinusStepAndPlayAfterTheCooldown() throws Exception {
		// Plus moves from index 1 to 2 and disables minus at once; the test waits for minus to be
		// enabled again before clicking it.
		onEdt(() -> overlay.plusButton.doClick());
		assertFalse(overlay.minusButton.isEnabled());
		waitFor(() -> lastStart().equals("Film%20Three"));
		assertEquals(2, channelBox.getSelectedIndex());
		waitFor(() -> overlay.minusButton.isEnabled());
		onEdt(() -> overlay.minusButton.doClick());
		waitFor(() -> lastStart().equals("Sport%20Two"));
		assertEquals(1, channelBox.getSelectedIndex());
	}

	@Test
	@Order(4)
	void playerWindowPausesSetsTheVolumeAndRemembersItsBounds() throws Exception {
		VlcPlayerWindow player = AppIcons.getInstance().player;
		waitFor(() -> playerComponent().mediaPlayer().status().isPlaying());
		// find searches depth first, so this clicks the first button in the player window, which
		// the isPlaying check shows pauses playback.
		onEdt(() -> find(player.getContentPane(), JButton.class).doClick());
		waitFor(() -> !playerComponent().mediaPlayer().status().isPlaying());

		onEdt(() -> find(player.getContentPane(), JSlider.class).setValue(40));
		waitFor(() -> playerComponent().mediaPlayer().audio().volume() == 40);

		onEdt(() -> player.setBounds(30, 40, 640, 400));
		// The window writes its bounds to the settings file, and each new Config reads that file
		// again, so polling sees the saved width.
		waitFor(() -> new Config(settings).getInt("width", 0) == 640);
		assertEquals(400, new Config(settings).getInt("height", 0));
	}

	@Test
	@Order(5)
	void overlayClicks() throws Exception {
		// A press at (258, 10) toggles low quality, and the same press further down toggles it
		// back.
		onEdt(() -> mouse(overlay, MouseEvent.MOUSE_PRESSED, 258, 10, 1, MouseEvent.BUTTON1));
		assertTrue(AppIcons.getInstance().isLowQuality());
		int before = server.commands.size();
		// A right double-click at (5, 30) sends a stop command whose quality field is checked
		// against the literal "--Quality".
		onEdt(() -> mouse(overlay, MouseEvent.MOUSE_CLICKED, 5, 30, 2, MouseEvent.BUTTON3));
		waitFor(() -> server.commands.size() > before);
		JSONObject stop = server.commands.get(server.commands.size() - 1);
		assertEquals("stop", stop.getString("command"));
		assertEquals("--Quality", stop.getString("quality"));
		onEdt(() -> mouse(overlay, MouseEvent.MOUSE_PRESSED, 258, 10, 1, MouseEvent.BUTTON1));
		assertFalse(AppIcons.getInstance().isLowQuality());

		// A left double-click at (5, 30) shows the QR frame, whose 100-pixel icon must decode back
		// to the server URL from the settings; the same click then hides it.
		onEdt(() -> mouse(overlay, MouseEvent.MOUSE_CLICKED, 5, 30, 2, MouseEvent.BUTTON1));
		assertTrue(overlay.qrFrame.isVisible());
		ImageIcon qr = (ImageIcon) find(overlay.qrFrame.getContentPane(), JLabel.class).getIcon();
		assertEquals(100, qr.getIconWidth());
		assertEquals("http://127.0.0.1:" + port, new QRCodeReader().decode(new BinaryBitmap(
				new HybridBinarizer(new BufferedImageLuminanceSource((BufferedImage) qr.getImage())))).getText());
		onEdt(() -> mouse(overlay, MouseEvent.MOUSE_CLICKED, 5, 30, 2, MouseEvent.BUTTON1));
		assertFalse(overlay.qrFrame.isVisible());

		// A double-click at (5, 5) iconifies the overlay, and restoring it keeps it normal for the
		// later tests.
		onEdt(() -> mouse(overlay, MouseEvent.MOUSE_CLICKED, 5, 5, 2, MouseEvent.BUTTON1));
		assertEquals(Frame.ICONIFIED, overlay.getState());
		onEdt(() -> overlay.setState(Frame.NORMAL));
	}

	@Test
	@Order(6)
	void closingThePlayerStopsTheStreamAndReleasesIt() throws Exception {
		VlcPlayerWindow player = AppIcons.getInstance().player;
		int before = server.commands.size();
		// Closing the player disposes it, the reflective lookup then finds no component, and the
		// stop command reaches the server later.
		onEdt(() -> player.dispatchEvent(new WindowEvent(player, WindowEvent.WINDOW_CLOSING)));
		assertTrue(player.isDisposed());
		assertNull(playerComponent());
		waitFor(() -> server.commands.size() > before);
		assertEquals("stop", server.commands.get(server.commands.size() - 1).getString("command"));
	}

	@Test
	@Order(7)
	void hoveringAChannelShowsItsInfoWithTheThumbnail() throws Exception {
		// The basic look and feel exposes the ComboPopup as accessible child 0, which gives the
		// popup's JList to aim mouse events at.
		JList<?> list = ((ComboPopup) channelBox.getAccessibleContext().getAccessibleChild(0)).getList();
		onEdt(() -> channelBox.showPopup());
		waitFor(list::isShowing);
		// Waits until the first entry's thumbnail is 120 pixels wide before hovering, so the info
		// window can show it.
		waitFor(() -> ((MediaEntry) channelBox.getItemAt(0)).getThumbnailIcon().getIconWidth() == 120);
		onEdt(() -> mouse(list, MouseEvent.MOUSE_MOVED, 5, 5, 0, MouseEvent.NOBUTTON));
		JWindow info = null;
		// Finds the info window by scanning every window for a visible JWindow holding a
		// JTextPane; the last match wins.
		for (Window w : Window.getWindows()) {
			if (w instanceof JWindow && w.isVisible() && find(((JWindow) w).getContentPane(), JTextPane.class) != null) {
				info = (JWindow) w;
			}
		}
		assertNotNull(info);
		assertEquals(120, find(info.getContentPane(), JLabel.class).getIcon().getIconWidth());
		onEdt(() -> channelBox.hidePopup());
		assertFalse(info.isVisible());
	}

	@Test
	@Order(8)
	void withTheServerDownStartShowsNotConnectedAndLoadsTheListOnceItAnswers() throws Exception {
		// Stopping the server and disposing the overlay lets a second Main.main start while
		// nothing answers on the port.
		server.stop();
		onEdt(() -> overlay.dispose());
		overlay = start();
		assertEquals(1, channelBox.getItemCount());
		assertEquals("Not connected", channelBox.getItemAt(0).toString());

		server = new ChannelServer(new File("../stubs/satip/channels.json"), port, "viewer", "secret");
		server.start();
		// With the server back on the same port, the client loads the list by itself; the test
		// also waits for ready before pressing plus, so plus steps from index 0 to Sport Two.
		waitFor(() -> channelBox.getItemCount() == 3 && AppIcons.getInstance().ready);
		onEdt(() -> channelBox.setSelectedIndex(0));
		onEdt(() -> overlay.plusButton.doClick());
		waitFor(() -> lastStart().equals("Sport%20Two"));
	}

	@Test
	@Order(9)
	void theXARightTripleClickAndClosingTheOverlayExit() throws Exception {
		// Across the press at (270, 10), the right triple-click and the window closing, exits must
		// collect three statuses of 0; after that, the last start must carry the name "9999".
		onEdt(() -> mouse(overlay, MouseEvent.MOUSE_PRESSED, 270, 10, 1, MouseEvent.BUTTON1));
		onEdt(() -> mouse(overlay, MouseEvent.MOUSE_CLICKED, 5, 10, 3, MouseEvent.BUTTON3));
		onEdt(() -> dispatch(overlay, new WindowEvent(overlay, WindowEvent.WINDOW_CLOSING)));
		assertEquals(List.of(0, 0, 0), exits);
		waitFor(() -> lastStart().equals("9999"));
	}

	/** Starts the program and returns its new overlay. */
	static ChannelOverlay start() throws Exception {
		// The empty onEdt call returns only after the events that start queued have run.
		Main.main(new String[] { settings.getPath() });
		onEdt(() -> {
		});
		ChannelOverlay newest = null;
		// getFrames also lists overlays that were disposed, so isDisplayable skips them and the
		// last live one is kept.
		for (Frame f : Frame.getFrames()) {
			if (f instanceof ChannelOverlay && f.isDisplayable()) {
				newest = (ChannelOverlay) f;
			}
		}
		channelBox = find(newest.getContentPane(), JComboBox.class);
		return newest;
	}

	static void mouse(Component c, int id, int x, int y, int clicks, int button) {
		// The modifier mask matches the button, so listeners that read getModifiersEx see that
		// button held down.
		int modifiers = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK
				: button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : 0;
		dispatch(c, new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, clicks, false, button));
	}

	static void dispatch(Component c, AWTEvent event) {
		try {
			c.dispatchEvent(event);
		} catch (SecurityException trapped) {
			// System.exit, recorded in exits
		}
	}

	static String lastStart() {
		List<JSONObject> starts = server.commands.stream().filter(c -> c.getString("command").equals("start"))
				.collect(Collectors.toList());
		// Returns an empty string before any start, so equality checks inside waitFor stay false
		// instead of throwing.
		return starts.isEmpty() ? "" : starts.get(starts.size() - 1).getString("channelName");
	}

	static List<String> commandsAfterLastStart() {
		List<String> names = server.commands.stream().map(c -> c.getString("command")).collect(Collectors.toList());
		// Needs at least one start in the log; otherwise lastIndexOf gives -1 and subList throws
		// IndexOutOfBoundsException.
		return names.subList(names.lastIndexOf("start"), names.size());
	}

	static EmbeddedMediaPlayerComponent playerComponent() {
		try {
			// Reads the private field of the current player window by reflection and returns its
			// current value.
			Field f = VlcPlayerWindow.class.getDeclaredField("playerComponent");
			f.setAccessible(true);
			return (EmbeddedMediaPlayerComponent) f.get(AppIcons.getInstance().player);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static <T> T find(Object root, Class<T> type) {
		// The root may be a Container or a Component array, and the search is depth first,
		// returning the first match in child order or null.
		Component[] children = root instanceof Container ? ((Container) root).getComponents() : (Component[]) root;
		for (Component c : children) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T inner = find(c, type);
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	interface Check {
		boolean holds() throws Exception;
	}

	static void waitFor(Check check) throws Exception {
		// Polls every 100 ms for at most 20 seconds and fails the test with "timed out" once the
		// deadline passes.
		long end = System.currentTimeMillis() + 20000;
		while (!check.holds()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
	}
}
