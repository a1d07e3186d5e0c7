// Part of the stand-in layout renderer (layoutlib.jar): gravity flags and where they place a box.
package android.view;

public class Gravity {
	public static final int LEFT = 0x03;
	public static final int CENTER_VERTICAL = 0x10;
	public static final int TOP = 0x30;
	public static final int CENTER = 0x11;

	/**
	 * The offset of a box of the given size in the space along x: start unless the gravity says
	 * center or end (right, or end as 0x00800005).
	 */
	public static int offsetX (int gravity, int size, int space) {
		// Not in Android's Gravity; end here always means right, with no right-to-left mirroring.
		return offset (gravity & 0x07, size, space);
	}

	public static int offsetY (int gravity, int size, int space) {
		return offset ((gravity >> 4) & 0x07, size, space);
	}

	static int offset (int axis, int size, int space) {
		if (axis == 0x01)
			return (space - size) / 2;
		if (axis == 0x05)
			return space - size;
		return 0;
	}
}
