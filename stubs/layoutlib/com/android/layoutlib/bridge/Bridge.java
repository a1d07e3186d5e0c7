// The stand-in layout renderer's entry point (layoutlib.jar): a plain renderer behind the 26.1.4
// layoutlib API that inflates layouts through the project's callbacks and draws them with Java 2D.
package com.android.layoutlib.bridge;

import com.android.ide.common.rendering.api.Capability;
import com.android.ide.common.rendering.api.DrawableParams;
import com.android.ide.common.rendering.api.LayoutLog;
import com.android.ide.common.rendering.api.RenderSession;
import com.android.ide.common.rendering.api.Result;
import com.android.ide.common.rendering.api.SessionParams;
import com.android.layoutlib.bridge.impl.DrawableRenderer;
import com.android.layoutlib.bridge.impl.RenderSessionImpl;

import java.io.File;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;

/**
 * Keeps the enum map given to init, inflates and renders once per new session, and reports every
 * capability.
 */
public class Bridge extends com.android.ide.common.rendering.api.Bridge {
	private static Map<String, Map<String, Integer>> sEnumValueMap = Collections.emptyMap ();

	@Override
	public int getApiLevel () {
		return API_CURRENT;
	}

	@Override
	public EnumSet<Capability> getCapabilities () {
		return EnumSet.allOf (Capability.class);
	}

	/**
	 * The enum and flag values come from the platform's attrs.xml.
	 */
	@Override
	public boolean init (Map<String, String> platformProperties, File fontLocation,
			Map<String, Map<String, Integer>> enumValueMap, LayoutLog log) {
		// Fonts, platform properties and the log are ignored here, unlike layoutlib's Bridge,
		// which loads its fonts from fontLocation.
		sEnumValueMap = enumValueMap;
		return true;
	}

	public static Integer getEnumValue (String attribute, String name) {
		Map<String, Integer> values = sEnumValueMap.get (attribute);
		return values == null ? null : values.get (name);
	}

	/**
	 * Inflates the layout and renders it once, as a session starts.
	 */
	@Override
	public RenderSession createSession (SessionParams params) {
		RenderSessionImpl session = new RenderSessionImpl (params);
		Result result = session.inflate ();
		if (result.isSuccess ())
			result = session.render (false);
		return new BridgeRenderSession (session, result);
	}

	@Override
	public Result renderDrawable (DrawableParams params) {
		return new DrawableRenderer (params).render ();
	}
}
