// Stand-in for Android Studio's ClassConverter: checks class files and lowers the class file version
// of classes built for a newer Java than the one running, so that they load.
package com.android.tools.idea.rendering;

public class ClassConverter {
	static final int CURRENT_MAJOR_VERSION = 44 + Runtime.version ().feature ();

	public static boolean isValidClassFile (byte[] data) {
		return data.length >= 8 && (data[0] & 0xFF) == 0xCA && (data[1] & 0xFF) == 0xFE
				&& (data[2] & 0xFF) == 0xBA && (data[3] & 0xFF) == 0xBE;
	}

	public static byte[] rewriteClass (byte[] data) {
		int majorVersion = ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
		if (majorVersion <= CURRENT_MAJOR_VERSION)
			return data;
		byte[] result = data.clone ();
		result[4] = 0;
		result[5] = 0;
		result[6] = (byte) (CURRENT_MAJOR_VERSION >> 8);
		result[7] = (byte) CURRENT_MAJOR_VERSION;
		return result;
	}
}
