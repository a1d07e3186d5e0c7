// Stand-in for Android Studio's DownloadableFontCacheService. The font provider's server is a local
// folder of font files (DESIGNER_FONT_PROVIDER, "<family>.ttf" or ".otf"); a download copies the
// family's file into the cache folder (DESIGNER_FONT_CACHE) in the background.
package com.android.tools.idea.fonts;

import com.android.ide.common.fonts.FontFamily;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DownloadableFontCacheService {
	private static DownloadableFontCacheService instance;
	private static final String[] EXTENSIONS = { ".ttf", ".otf" };

	private final File providerDir;
	private final File cacheDir;

	DownloadableFontCacheService (File providerDir, File cacheDir) {
		this.providerDir = providerDir;
		this.cacheDir = cacheDir;
	}

	public static synchronized DownloadableFontCacheService getInstance () {
		if (instance == null) {
			String provider = System.getenv ("DESIGNER_FONT_PROVIDER");
			String cache = System.getenv ("DESIGNER_FONT_CACHE");
			instance = new DownloadableFontCacheService (new File (provider != null ? provider : "fontProvider"),
					new File (cache != null ? cache : new File (System.getProperty ("java.io.tmpdir"), "designer-font-cache").getPath ()));
		}
		return instance;
	}

	File findFont (File dir, FontFamily family) {
		for (String extension : EXTENSIONS) {
			File file = new File (dir, family.getName () + extension);
			if (file.isFile ())
				return file;
		}
		return null;
	}

	/**
	 * The font-family XML of a family whose file is in the cache, else null.
	 */
	public String toXml (FontFamily family) {
		File file = family == null ? null : findFont (cacheDir, family);
		if (file == null)
			return null;
		// The weight of 400 and the normal style are fixed here, unlike Studio, which lists each
		// font of the family with its own weight and style.
		return "<font-family xmlns:android=\"http://schemas.android.com/apk/res/android\">"
				+ "<font android:font=\"" + file.getAbsolutePath () + "\" android:fontWeight=\"400\" android:fontStyle=\"normal\"/>"
				+ "</font-family>";
	}

	public void download (FontFamily family) {
		if (family == null)
			return;
		Thread thread = new Thread (() -> {
			File source = findFont (providerDir, family);
			if (source == null)
				return;
			try {
				cacheDir.mkdirs ();
				File part = new File (cacheDir, source.getName () + ".part");
				Files.copy (source.toPath (), part.toPath (), StandardCopyOption.REPLACE_EXISTING);
				Files.move (part.toPath (), new File (cacheDir, source.getName ()).toPath (), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				e.printStackTrace ();
			}
		}, "Font download " + family.getName ());
		thread.setDaemon (true);
		thread.start ();
	}
}
