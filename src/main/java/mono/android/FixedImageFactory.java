/*
 * Keeps no state: each getImage call allocates a new width by height ARGB image, and nothing here
 * reuses or frees it.
 */
package mono.android;

import com.android.ide.common.rendering.api.IImageFactory;

import java.awt.image.BufferedImage;

/**
 * The image factory of the forms designer: a new image of exactly the asked size for every
 * render, so no image is shared between renders.
 */
public class FixedImageFactory implements IImageFactory {
	@Override
	public BufferedImage getImage (int width, int height) {
		return new BufferedImage (width, height, BufferedImage.TYPE_INT_ARGB);
	}
}
