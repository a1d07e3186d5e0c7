/*
 * Lowercases os.name in the root locale, so the user's locale cannot change the letters, then
 * matches on the prefix.
 */
package mono.android;

import java.util.Locale;

public class JniHelper {
	public enum OS {
		Windows,
		Mac,
		Linux,
	}

	/**
	 * Read from the os.name property. Anything that is neither Windows nor Mac counts as Linux.
	 */
	public static OS getCurrentOS () {
		String name = System.getProperty ("os.name", "").toLowerCase (Locale.ROOT);
		if (name.startsWith ("windows"))
			return OS.Windows;
		if (name.startsWith ("mac"))
			return OS.Mac;
		return OS.Linux;
	}
}
