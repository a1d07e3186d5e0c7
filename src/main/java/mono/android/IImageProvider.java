/*
 * Adds to getImage a usability check, a display change hook, per-render release and final
 * disposal.
 */
package mono.android;

import com.android.ide.common.rendering.api.IImageFactory;

/**
 * An image factory whose images a session can release after each render and dispose of.
 */
public interface IImageProvider extends IImageFactory {
	boolean canBeUsed ();

	void displayChanged (int screen);

	void releaseImages ();

	void dispose ();
}
