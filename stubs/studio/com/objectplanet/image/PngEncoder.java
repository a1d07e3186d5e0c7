// Stand-in for ObjectPlanet's PngEncoder: writes an image as PNG through the JDK's image writer.
package com.objectplanet.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class PngEncoder {
	/**
	 * This stub ignores colorType and compression, which ObjectPlanet's encoder uses.
	 */
	public PngEncoder (int colorType, int compression) {
	}

	public void encode (BufferedImage image, OutputStream out) throws IOException {
		if (!ImageIO.write (image, "png", out))
			throw new IOException ("No PNG writer");
	}
}
