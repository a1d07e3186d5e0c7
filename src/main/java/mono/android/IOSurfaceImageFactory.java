/*
 * Reuses the getImage and image field of ImageFactory.Provider, then after each render copies that
 * image into an IOSurface and reports the surface handle to the host connection. The surface is
 * kept while its size matches and is released on a display change or on dispose; every method that
 * touches it is synchronized on the provider.
 */
package mono.android;

import iosurface.IOSurface;

import java.io.IOException;

/**
 * The image factory of indirect rendering. The renderer draws into an image of the asked size, as
 * with the other providers; after each render the image goes into a surface that the IDE shows without a PNG, and the IDE is
 * told the surface's handle.
 */
public class IOSurfaceImageFactory extends ImageFactory.Provider {
	final DesignerSession session;
	IOSurface surface;

	public IOSurfaceImageFactory (DesignerSession session) {
		this.session = session;
	}

	@Override
	public boolean canBeUsed () {
		return IOSurface.isSupported ();
	}

	/**
	 * A surface belongs to a display, so a change of display lets it go.
	 */
	@Override
	public synchronized void displayChanged (int screen) {
		releaseSurface ();
	}

	/**
	 * Puts the rendered image into the surface, made anew when the size changed, and tells the IDE
	 * to show it.
	 */
	@Override
	public synchronized void releaseImages () {
		// No image has been drawn yet, or the provider was disposed.
		if (image == null)
			return;
		int width = image.getWidth ();
		int height = image.getHeight ();
		try {
			if (surface == null || surface.getWidth () != width || surface.getHeight () != height) {
				releaseSurface ();
				surface = IOSurface.create (width, height);
			}
			// getRGB gives width times height ARGB ints row by row; a 20 by 10 image yields 200
			// values with a scanline of 20.
			surface.write (image.getRGB (0, 0, width, height, null, 0, width));
		} catch (IOException e) {
			HostProcessConnection.logError ("Could not update the rendering surface");
			HostProcessConnection.logError (e);
			return;
		}
		// Reached only after a successful write, so a failed copy reports nothing.
		HostProcessConnection.reportIndirectRendering (session.getTarget (), surface.getHandle ());
	}

	@Override
	public synchronized void dispose () {
		releaseSurface ();
		image = null;
	}

	void releaseSurface () {
		if (surface != null) {
			surface.release ();
			surface = null;
		}
	}
}
