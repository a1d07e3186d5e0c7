// Stand-in for Android Studio's LayoutLibrary: loads a layout renderer jar (layoutlib.jar) in a
// class loader of its own and hands the host's calls to the renderer's Bridge.
package com.android.tools.idea.layoutlib;

import com.android.ide.common.rendering.api.Bridge;
import com.android.ide.common.rendering.api.Capability;
import com.android.ide.common.rendering.api.DrawableParams;
import com.android.ide.common.rendering.api.LayoutLog;
import com.android.ide.common.rendering.api.RenderSession;
import com.android.ide.common.rendering.api.Result;
import com.android.ide.common.rendering.api.SessionParams;
import com.android.utils.ILogger;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

public class LayoutLibrary {
	private final Bridge bridge;
	private final ClassLoader classLoader;

	private LayoutLibrary (Bridge bridge, ClassLoader classLoader) {
		this.bridge = bridge;
		this.classLoader = classLoader;
	}

	/**
	 * A jar that cannot be loaded, or holds no Bridge, throws.
	 */
	public static LayoutLibrary load (String layoutLibJarOsPath, ILogger log, String toolName) {
		try {
			URL url = new File (layoutLibJarOsPath).toURI ().toURL ();
			ClassLoader loader = new URLClassLoader (new URL[] { url }, LayoutLibrary.class.getClassLoader ());
			Class<?> bridgeClass = Class.forName ("com.android.layoutlib.bridge.Bridge", true, loader);
			Bridge bridge = (Bridge) bridgeClass.getConstructor ().newInstance ();
			if (log != null)
				log.info ("%s loaded layoutlib API %d from %s", toolName, bridge.getApiLevel (), layoutLibJarOsPath);
			return new LayoutLibrary (bridge, loader);
		} catch (Exception e) {
			throw new IllegalStateException ("Could not load " + layoutLibJarOsPath, e);
		}
	}

	public boolean init (Map<String, String> platformProperties, File fontLocation,
			Map<String, Map<String, Integer>> enumValueMap, LayoutLog log) {
		return bridge.init (platformProperties, fontLocation, enumValueMap, log);
	}

	public boolean supports (Capability capability) {
		return bridge.getCapabilities ().contains (capability);
	}

	public RenderSession createSession (SessionParams params) {
		return bridge.createSession (params);
	}

	public Result renderDrawable (DrawableParams params) {
		return bridge.renderDrawable (params);
	}

	public ClassLoader getClassLoader () {
		return classLoader;
	}
}
