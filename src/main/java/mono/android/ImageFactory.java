/*
 * getImageProvider ignores the size it is given and returns a new Provider each time; that
 * Provider caches one image and replaces it when getImage asks for a different width or height.
 */
package mono.android;

import java.awt.image.BufferedImage;

/**
 * Hands out the image providers of the sessions. A provider keeps the image it made and gives it
 * again while the asked size stays the same; releaseImages and dispose let it go.
 */
public class ImageFactory {
	public IImageProvider getImageProvider (int width, int height) {
		return new Provider ();
	}

	static class Provider implements IImageProvider {
		BufferedImage image;

		@Override
		public synchronized BufferedImage getImage (int width, int height) {
			// Asking for 400x300 and then 400x301 allocates twice, while asking for the same size
			// twice allocates once.
			if (image == null || image.getWidth () != width || image.getHeight () != height)
				image = new BufferedImage (width, height, BufferedImage.TYPE_INT_ARGB);
			return image;
		}

		@Override
		public boolean canBeUsed () {
			return true;
		}

		@Override
		public void displayChanged (int screen) {
		}

		@Override
		public synchronized void releaseImages () {
			image = null;
		}

		@Override
		public void dispose () {
			releaseImages ();
		}
	}
}
