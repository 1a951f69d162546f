package de.cytavex.satipanywhere;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

public final class QrCodeGenerator {

	/**
	 * Encodes content as a QR code of size x size pixels; an empty content encodes the server's
	 * address URL and a size of 0 gives 100 px. When targetFile is given, the image is also written
	 * there in imageFormat (png when empty).
	 */
	public static BufferedImage createImage(File targetFile, String content, int size, String imageFormat)
			throws IOException, WriterException {
		// The address URL comes from the AppIcons singleton, so an empty content needs it set up
		// first.
		if (content == null || content.isEmpty()) {
			content = AppIcons.getInstance().baseUrl();
		}
		if (size <= 0) {
			size = 100;
		}
		// zxing makes the matrix at least size on each side, and larger when the code needs more
		// modules than size allows.
		BufferedImage image = MatrixToImageWriter
				.toBufferedImage(new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size));
		if (targetFile != null) {
			// When no ImageIO writer knows imageFormat, write returns false and no file appears;
			// the image is returned either way.
			ImageIO.write(image, imageFormat == null || imageFormat.isEmpty() ? "png" : imageFormat, targetFile);
		}
		return image;
	}
}
