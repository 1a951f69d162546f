/*
 * Drives the program end to end, with a local MJPEG camera and a stub transport-stream file
 * standing in for real sources. onFx runs each UI step on the JavaFX thread and hands its result
 * or exception back to the test thread. waitFor polls for states that the player and the camera
 * reach asynchronously.
 */
package dordalio.pc;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.Form;
import anywheresoftware.b4j.objects.ImageViewWrapper;
import ipcam.MjpegCamera;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * The program as main joins it, in one JVM: main starts, the input box asks for the source, and
 * the player and the camera do their jobs. Each test goes on from the state the one before left.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DordalioTest {
	/**
	 * Resolved against the working directory, so the tests must run from a folder whose sibling
	 * stubs folder holds the media.
	 */
	static final String MEDIA = new File("../stubs/satip/news.ts").getAbsolutePath();
	static MjpegCamera camera;

	@TempDir
	static File folder;

	@BeforeAll
	static void start() throws Exception {
		// The camera is given port 0, and the URL it reports goes into the dordalio.ipcam.url
		// system property before the program is launched.
		camera = new MjpegCamera(0);
		camera.start();
		System.setProperty("dordalio.ipcam.url", camera.getUrl());
		// launch blocks until the JavaFX application exits, so main gets its own thread. The wait
		// then holds until the input box opened by _appstart exists and shows.
		new Thread(() -> main.main(new String[0])).start();
		waitFor(() -> inputbox._textfield.getObject() != null && onFx(() -> inputBoxStage().isShowing()));
	}

	@AfterAll
	static void stop() throws Exception {
		camera.stop();
	}

	@Test
	@Order(1)
	void okPlaysTheTypedMediaFileWithVlcjo() throws Exception {
		assertTrue(onFx(() -> main._mainform.getRootPane().getObject().getScene().getWindow().isShowing()));
		onFx(() -> {
			inputbox._textfield.setText(MEDIA);
			((Button) inputbox._button1.getObject()).fire();
			return null;
		});
		assertFalse(onFx(() -> inputBoxStage().isShowing()));
		vlcjo player = main._vlcjo;
		assertTrue(player._isready());
		assertTrue(player.playing);
		assertTrue(player._isvideoavailable());
		assertTrue(vlcjo.vlcplayer.frame.isVisible());
		assertTrue(player._isvlcinstalled());

		// Polls until the player reports a size and a nonzero width; exceptions thrown in the
		// meantime count as not yet, through isTrue.
		waitFor(() -> player._getsize() && player.videoWidth > 0);
		// a new view size waits for the next play: the next frame still fills the whole image
		player._setviewsize(1920, 1080);
		Thread.sleep(100);
		BufferedImage frame = (BufferedImage) player._getsnapshot().getObject();
		// Marks a pixel in the returned snapshot and waits for it to change, which shows that
		// later frames overwrite this same image object. Row 719 exists only in an image at least
		// 720 high.
		frame.setRGB(0, 719, 0x123456);
		waitFor(() -> (frame.getRGB(0, 719) & 0xFFFFFF) != 0x123456);
		assertEquals(320, player.videoWidth);
		assertEquals(180, player.videoHeight);
		player._setvolume(50);
		waitFor(() -> player._getvolume() == 50);
		ImageViewWrapper.ImageWrapper image = player._captureimage();
		assertTrue(image.IsInitialized());
		assertEquals(1280, image.getObject().getWidth());
		assertEquals(720, ((BufferedImage) player._getsnapshot().getObject()).getHeight());

		player._showvideoframe(false);
		assertFalse(vlcjo.vlcplayer.frame.isVisible());
		player._setviewsize(640, 360);
		player._closeplayer();
		assertFalse(player._isvideoavailable());

		assertFalse(player._play(null));
		assertFalse(player.playing);
		player._play(MEDIA);
		// The 640 by 360 view size set before the close takes effect on this new play.
		assertEquals(640, ((BufferedImage) player._getsnapshot().getObject()).getWidth());
		player._showvideoframe(true);
		JFrame first = vlcjo.vlcplayer.frame;
		player._play(MEDIA);
		// A second play while a frame is open makes the earlier JFrame undisplayable, that is,
		// disposed.
		assertFalse(first.isDisplayable());
		player._closeplayer();
	}

	@Test
	@Order(2)
	void cancelAndTheCloseRequestOnlyCloseTheInputBox() throws Exception {
		// Reset by hand so that the final check sees only whether cancel or the close request
		// started playback.
		main._vlcjo.playing = false;
		showInputBox();
		onFx(() -> {
			((Button) inputbox._button2.getObject()).fire();
			return null;
		});
		assertFalse(onFx(() -> inputBoxStage().isShowing()));

		showInputBox();
		onFx(() -> {
			inputBoxStage().fireEvent(new WindowEvent(inputBoxStage(), WindowEvent.WINDOW_CLOSE_REQUEST));
			return null;
		});
		assertFalse(onFx(() -> inputBoxStage().isShowing()));
		// Gives any playback that the closing might have started time to set the flag before the
		// check.
		Thread.sleep(500);
		assertFalse(main._vlcjo.playing);
	}

	@Test
	@Order(3)
	void anEmptySourceStartsTheIpCameraWhoseFramesTheWebcamModuleTakes() throws Exception {
		onFx(() -> {
			// Runs on the FX thread so that the box shows and OK fires with the empty default
			// text, which takes the IP camera branch.
			inputbox._showinputbox(new Form(), "Source", "Source", "", main.getObject(), "Source");
			((Button) inputbox._button1.getObject()).fire();
			return null;
		});
		assertTrue(main._webcamready);
		webcam cam = main._webcam;
		assertTrue(cam.initialized);

		// Index 99 has no camera; it gives an uninitialized object rather than an exception.
		assertFalse(cam.selectCam(99).IsInitialized());
		JavaObject selected = cam.selectCam(0);
		assertTrue(selected.IsInitialized());
		assertTrue(cam.camListInfo.contains("Lignano"));
		assertTrue(cam.getDefaultCam().IsInitialized());

		assertTrue(cam.openCam(selected));
		waitFor(() -> cam.toFxImage(selected).IsInitialized());
		assertEquals(352, cam.toFxImage(selected).getObject().getWidth());
		// the live window's panel keeps the camera open, so the size falls back to CustomResolution
		assertTrue(cam.setDimension(selected, 1024, 768));
		assertEquals(1024, cam.cameraWidth);

		cam.selectCam(0);
		File png = new File(folder, "shot.png");
		File gif = new File(folder, "shot.gif");
		cam.capture(selected, png.getPath());
		cam.capture(selected, gif.getPath());
		// A PNG file has one byte before the letters PNG, while a GIF file starts with GIF.
		// Together the two checks show that capture picks the format from the extension.
		assertEquals("PNG", new String(Files.readAllBytes(png.toPath()), 1, 3, "ISO-8859-1"));
		assertEquals("GIF", new String(Files.readAllBytes(gif.toPath()), 0, 3, "ISO-8859-1"));

		assertTrue(cam.closeCam(selected));
		// the live window's panel stops when the camera closes, and closes it once more then
		Thread.sleep(1000);
		assertTrue(cam.setDimension(selected, 800, 600));
		// With the camera closed, the size reads back as the 352 by 288 the stream delivered, not
		// the 800 by 600 asked for.
		assertEquals(352, cam.cameraWidth);
		assertEquals(288, cam.cameraHeight);
	}

	/**
	 * Leaves the box open with MEDIA typed, so a wrong path in the next step would start playback.
	 */
	static void showInputBox() throws Exception {
		onFx(() -> {
			inputbox._showinputbox(new Form(), "Source", "Source", "", main.getObject(), "Source");
			inputbox._textfield.setText(MEDIA);
			return null;
		});
		assertTrue(onFx(() -> inputBoxStage().isShowing()));
	}

	/**
	 * Throws or returns null until the box's form is attached to a window; callers inside waitFor
	 * rely on isTrue to absorb that.
	 */
	static Stage inputBoxStage() {
		return (Stage) inputbox._form.getRootPane().getObject().getScene().getWindow();
	}

	interface Call<T> {
		T call() throws Exception;
	}

	/**
	 * Every JavaFX call goes through here. The call runs on the FX thread, and its value or
	 * exception comes back through the future. A failure is rethrown wrapped in an
	 * ExecutionException, and a wait longer than 30 seconds throws a TimeoutException.
	 */
	static <T> T onFx(Call<T> call) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}

	/**
	 * Polls every 100 ms for up to 20 seconds, then fails with the message timed out.
	 */
	static void waitFor(Call<Boolean> check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!isTrue(check)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
	}

	/**
	 * Any Exception from the check counts as false, including a timed-out or failed onFx, so the
	 * loop keeps polling; assertion errors still escape.
	 */
	static boolean isTrue(Call<Boolean> check) {
		try {
			return check.call();
		} catch (Exception notYet) {
			return false;
		}
	}
}
