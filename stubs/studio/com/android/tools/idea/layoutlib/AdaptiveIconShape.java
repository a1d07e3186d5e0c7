// Stand-in for Android Studio's AdaptiveIconShape: the masks of adaptive icons as path data in a
// 100x100 box.
package com.android.tools.idea.layoutlib;

/**
 * This stub has only the circle, while Android Studio's enum offers more shapes.
 */
public enum AdaptiveIconShape {
	CIRCLE ("M50 0C77.6 0 100 22.4 100 50C100 77.6 77.6 100 50 100C22.4 100 0 77.6 0 50C0 22.4 22.4 0 50 0Z");

	private final String pathDescription;

	AdaptiveIconShape (String pathDescription) {
		this.pathDescription = pathDescription;
	}

	public static AdaptiveIconShape getDefaultShape () {
		return CIRCLE;
	}

	public String getPathDescription () {
		return pathDescription;
	}
}
