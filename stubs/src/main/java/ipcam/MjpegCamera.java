/*
 * Stand-in for the IP camera that 002_dordalio's webcam module watches: a small MJPEG-over-HTTP
 * server on loopback that draws its own JPEG frames (a moving bar and a frame counter).
 */
package ipcam;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public final class MjpegCamera {
	private static final String BOUNDARY = "frame";
	private final ServerSocket server;

	public MjpegCamera(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	/** Starts the camera on the port given (8091 without one). */
	public static void main(String[] args) throws IOException {
		MjpegCamera camera = new MjpegCamera(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
		camera.start();
		System.err.println("camera at " + camera.getUrl());
	}

	public void start() {
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket viewer = server.accept();
					new Thread(() -> stream(viewer)).start();
				} catch (IOException closed) {
					// stopped
				}
			}
		});
		acceptor.start();
	}

	public void stop() throws IOException {
		server.close();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getLocalPort() + "/mjpg/video.mjpg";
	}

	/**
	 * Sends ten frames a second until the viewer goes away or the camera stops; as cameras do, the
	 * body ends with the connection.
	 */
	private void stream(Socket viewer) {
		try (viewer; OutputStream out = viewer.getOutputStream()) {
			BufferedReader request = new BufferedReader(new InputStreamReader(viewer.getInputStream(), StandardCharsets.US_ASCII));
			while (!request.readLine().isEmpty()) {
				// the request line and headers are not needed
			}
			out.write(("HTTP/1.0 200 OK\r\nConnection: close\r\nContent-Type: multipart/x-mixed-replace; boundary="
					+ BOUNDARY + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			for (int n = 0; !server.isClosed(); n++) {
				byte[] jpeg = frame(n);
				out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
						+ "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(jpeg);
				out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException | NullPointerException ended) {
			// the viewer went away
		}
	}

	private static byte[] frame(int n) throws IOException {
		BufferedImage image = new BufferedImage(352, 288, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(20, 60, 120));
		g.fillRect(0, 0, 352, 288);
		g.setColor(Color.ORANGE);
		g.fillRect((n * 8) % 352, 120, 30, 60);
		g.setColor(Color.WHITE);
		g.drawString("frame " + n, 20, 30);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}
}
