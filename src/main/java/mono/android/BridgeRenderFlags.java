/*
 * Holds only constants: each key pairs a flag name with the type of the value stored under it, a
 * String for the package name and mask path, and a Boolean for RecyclerView and XML file parser
 * support.
 */
package mono.android;

import com.android.ide.common.rendering.api.SessionParams;

/**
 * The flags that the layout renderer asks the project callback for, under the renderer's names.
 */
public final class BridgeRenderFlags {
	public static final SessionParams.Key<String> FLAG_KEY_APPLICATION_PACKAGE =
			new SessionParams.Key<String> ("applicationPackage", String.class);
	public static final SessionParams.Key<Boolean> FLAG_KEY_RECYCLER_VIEW_SUPPORT =
			new SessionParams.Key<Boolean> ("recyclerViewSupport", Boolean.class);
	public static final SessionParams.Key<String> FLAG_KEY_ADAPTIVE_ICON_MASK_PATH =
			new SessionParams.Key<String> ("adaptiveIconMaskPath", String.class);
	public static final SessionParams.Key<Boolean> FLAG_KEY_XML_FILE_PARSER_SUPPORT =
			new SessionParams.Key<Boolean> ("xmlFileParserSupport", Boolean.class);
}
