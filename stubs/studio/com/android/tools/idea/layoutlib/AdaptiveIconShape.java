// Stand-in for Android Studio's AdaptiveIconShape: the masks of adaptive icons as path data in a
// 100x100 box.
package com.android.tools.idea.layoutlib;

public enum AdaptiveIconShape {
	CIRCLE ("M50,0A50,50,0,1,1,50,100A50,50,0,1,1,50,0Z"),
	SQUARE ("M0,0L100,0L100,100L0,100Z");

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
