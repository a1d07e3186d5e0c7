// Part of the stand-in layout renderer (layoutlib.jar): the flags it asks the project's callback for.
package com.android.layoutlib.bridge.android;

import com.android.ide.common.rendering.api.SessionParams;

public final class RenderParamsFlags {
	public static final SessionParams.Key<Boolean> FLAG_KEY_RECYCLER_VIEW_SUPPORT =
			new SessionParams.Key<> ("recyclerViewSupport", Boolean.class);
	public static final SessionParams.Key<String> FLAG_KEY_ADAPTIVE_ICON_MASK_PATH =
			new SessionParams.Key<> ("adaptiveIconMaskPath", String.class);
	public static final SessionParams.Key<Boolean> FLAG_KEY_XML_FILE_PARSER_SUPPORT =
			new SessionParams.Key<> ("xmlFileParserSupport", Boolean.class);
}
