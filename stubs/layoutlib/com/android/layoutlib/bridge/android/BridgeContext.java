// Part of the stand-in layout renderer (layoutlib.jar): the context of one render. It resolves
// attribute values through the session's resources and theme, and keeps each view's cookie.
package com.android.layoutlib.bridge.android;

import android.content.Context;

import com.android.SdkConstants;
import com.android.ide.common.rendering.api.IImageFactory;
import com.android.ide.common.rendering.api.LayoutLog;
import com.android.ide.common.rendering.api.LayoutlibCallback;
import com.android.ide.common.rendering.api.RenderParams;
import com.android.ide.common.rendering.api.RenderResources;
import com.android.ide.common.rendering.api.ResourceValue;
import com.android.layoutlib.bridge.Bridge;
import com.android.resources.ResourceUrl;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class BridgeContext extends Context {
	/** The cookie of each inflated view, as the layout's parser gave it. */
	final HashMap<Object, Object> mViewKeyMap = new HashMap<> ();
	final RenderParams params;
	final float density;

	public BridgeContext (RenderParams params) {
		this.params = params;
		this.density = params.getHardwareConfig ().getDensity ().getDpiValue () / 160f;
	}

	public RenderParams getParams () {
		return params;
	}

	public LayoutlibCallback getLayoutlibCallback () {
		return params.getLayoutlibCallback ();
	}

	public RenderResources getRenderResources () {
		return params.getResources ();
	}

	/**
	 * The image to draw into: the params' image factory's, or one of the renderer's own.
	 */
	public BufferedImage createImage (int width, int height) {
		IImageFactory factory = params.getImageFactory ();
		return factory != null ? factory.getImage (width, height) : new BufferedImage (width, height, BufferedImage.TYPE_INT_ARGB);
	}

	public void addViewKey (Object view, Object cookie) {
		mViewKeyMap.put (view, cookie);
	}

	public Object getViewKey (Object view) {
		return mViewKeyMap.get (view);
	}

	public float getDensity () {
		return density;
	}

	/**
	 * Follows @type/name and ?attr/name references to a plain value; null when one does not
	 * resolve. The resources answer sample data (@tools:sample/name) with one of its lines.
	 */
	public String resolveValue (String value) {
		RenderResources resources = getRenderResources ();
		for (int depth = 0; value != null && depth < 16; depth++) {
			ResourceValue resValue;
			if (value.startsWith ("?")) {
				ResourceUrl url = ResourceUrl.parse (value);
				if (url == null)
					return null;
				resValue = resources.findItemInTheme (url.name, url.framework);
			} else if (value.startsWith ("@") && !value.startsWith ("@+") && !value.equals ("@null")) {
				ResourceUrl url = ResourceUrl.parse (value);
				if (url == null)
					return null;
				resValue = resources.findResValue (value, false);
			} else {
				return value;
			}
			if (resValue == null)
				return null;
			resValue = resources.resolveResValue (resValue);
			value = resValue == null ? null : resValue.getValue ();
		}
		return value;
	}

	/**
	 * The font of a font family resource (@font/name), read through the project's XML file parser:
	 * the first <font> file that it names. Null while the project can give none.
	 */
	public Font loadFont (String value) {
		LayoutlibCallback callback = getLayoutlibCallback ();
		ResourceValue resValue = value.startsWith ("@") ? getRenderResources ().findResValue (value, false) : null;
		if (resValue == null || resValue.getValue () == null
				|| !Boolean.TRUE.equals (callback.getFlag (RenderParamsFlags.FLAG_KEY_XML_FILE_PARSER_SUPPORT)))
			return null;
		try {
			XmlPullParser parser = callback.getXmlFileParser (resValue.getValue ());
			while (parser != null && parser.next () != XmlPullParser.END_DOCUMENT) {
				String file = parser.getEventType () == XmlPullParser.START_TAG && "font".equals (parser.getName ())
						? parser.getAttributeValue (SdkConstants.ANDROID_URI, "font") : null;
				if (file != null)
					return Font.createFont (Font.TRUETYPE_FONT, new File (file));
			}
		} catch (Exception e) {
			params.getLog ().error (LayoutLog.TAG_BROKEN, "Could not load the font " + value, e, null);
		}
		return null;
	}

	/**
	 * #RGB, #ARGB, #RRGGBB or #AARRGGBB, after resolving; null when the value is no color.
	 */
	public Integer resolveColor (String value) {
		value = resolveValue (value);
		if (value == null || !value.startsWith ("#"))
			return null;
		String hex = value.substring (1);
		if (hex.length () == 3 || hex.length () == 4) {
			StringBuilder longHex = new StringBuilder ();
			for (char c : hex.toCharArray ())
				longHex.append (c).append (c);
			hex = longHex.toString ();
		}
		try {
			long color = Long.parseLong (hex, 16);
			return (int) (hex.length () == 6 ? color | 0xFF000000L : color);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * A size in px: dp and sp scale by the density, pt by the dpi; an enum name of the attribute
	 * (match_parent, wrap_content) gives its value. Anything else gives defaultValue.
	 */
	public int resolveDimension (String attribute, String value, int defaultValue) {
		value = resolveValue (value);
		if (value == null)
			return defaultValue;
		Integer enumValue = Bridge.getEnumValue (attribute, value);
		if (enumValue != null)
			return enumValue;
		String number = value.replaceAll ("[a-z]+$", "");
		String unit = value.substring (number.length ());
		try {
			float amount = Float.parseFloat (number);
			// Here sp scales by the density alone, while Android also multiplies it by the user's
			// font scale; the units in and mm, which Android converts, fall to defaultValue.
			switch (unit) {
				case "dp":
				case "dip":
				case "sp":
					return Math.round (amount * density);
				case "pt":
					return Math.round (amount * density * 160f / 72f);
				case "px":
				case "":
					return Math.round (amount);
				default:
					return defaultValue;
			}
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * The enum or flag value of an attribute: names joined by '|' are or-ed.
	 */
	public int resolveEnum (String attribute, String value, int defaultValue) {
		value = resolveValue (value);
		if (value == null)
			return defaultValue;
		int result = 0;
		for (String part : value.split ("\\|")) {
			Integer flag = Bridge.getEnumValue (attribute, part.trim ());
			if (flag == null) {
				try {
					flag = Integer.decode (part.trim ());
				} catch (NumberFormatException e) {
					return defaultValue;
				}
			}
			result |= flag;
		}
		return result;
	}
}
