// Part of the stand-in layout renderer (layoutlib.jar): draws a drawable resource (a color, a
// bitmap file, or a <color>, <shape>, <bitmap> or <adaptive-icon> XML file) scaled to the asked size.
package com.android.layoutlib.bridge.impl;

import com.android.SdkConstants;
import com.android.ide.common.rendering.api.DrawableParams;
import com.android.ide.common.rendering.api.HardwareConfig;
import com.android.ide.common.rendering.api.ResourceValue;
import com.android.ide.common.rendering.api.Result;
import com.android.layoutlib.bridge.android.BridgeContext;
import com.android.layoutlib.bridge.android.RenderParamsFlags;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import javax.imageio.ImageIO;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class DrawableRenderer {
	final DrawableParams mParams;
	final BridgeContext mContext;

	public DrawableRenderer (DrawableParams params) {
		mParams = params;
		mContext = new BridgeContext (params);
	}

	public Result render () {
		try {
			HardwareConfig hardware = mParams.getHardwareConfig ();
			int width = hardware.getScreenWidth ();
			int height = hardware.getScreenHeight ();
			BufferedImage image = mContext.createImage (width, height);
			Graphics2D g = image.createGraphics ();
			g.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint (RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			ResourceValue drawable = mParams.getResources ().resolveResValue (mParams.getDrawable ());
			try {
				drawValue (g, drawable == null ? null : drawable.getValue (), width, height);
			} finally {
				g.dispose ();
			}
			return Result.Status.SUCCESS.createResult (image);
		} catch (Exception e) {
			return Result.Status.ERROR_NOT_A_DRAWABLE.createResult (e.getMessage (), e);
		}
	}

	void drawValue (Graphics2D g, String value, int width, int height) throws Exception {
		Integer color = value == null ? null : mContext.resolveColor (value);
		if (color != null) {
			g.setColor (new Color (color, true));
			g.fillRect (0, 0, width, height);
		} else if (value != null && value.endsWith (SdkConstants.DOT_XML)) {
			drawXml (g, value, width, height);
		} else if (value != null && new File (value).isFile ()) {
			BufferedImage bitmap = ImageIO.read (new File (value));
			if (bitmap == null)
				throw new IOException ("Not an image: " + value);
			g.drawImage (bitmap, 0, 0, width, height, null);
		} else {
			throw new IOException ("Not a drawable: " + value);
		}
	}

	/**
	 * The background and foreground layers, clipped by the mask that the project gives as path data
	 * in a 100x100 box.
	 */
	void drawAdaptiveIcon (Graphics2D g, XmlPullParser parser, int width, int height) throws Exception {
		Graphics2D layers = (Graphics2D) g.create ();
		String mask = mParams.getLayoutlibCallback ().getFlag (RenderParamsFlags.FLAG_KEY_ADAPTIVE_ICON_MASK_PATH);
		if (mask != null)
			layers.clip (PathParser.parse (mask, width / 100f, height / 100f));
		while (parser.next () != XmlPullParser.END_DOCUMENT) {
			String drawable = parser.getEventType () == XmlPullParser.START_TAG
					? parser.getAttributeValue (SdkConstants.ANDROID_URI, "drawable") : null;
			if (drawable != null)
				drawValue (layers, mContext.resolveValue (drawable), width, height);
		}
		layers.dispose ();
	}

	void drawXml (Graphics2D g, String path, int width, int height) throws Exception {
		try (Reader reader = new FileReader (path)) {
			KXmlParser parser = new KXmlParser ();
			parser.setFeature (XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput (reader);
			parser.nextTag ();
			String root = parser.getName ();
			if ("color".equals (root)) {
				drawValue (g, parser.getAttributeValue (SdkConstants.ANDROID_URI, "color"), width, height);
			} else if ("bitmap".equals (root)) {
				drawValue (g, mContext.resolveValue (parser.getAttributeValue (SdkConstants.ANDROID_URI, "src")), width, height);
			} else if ("shape".equals (root)) {
				boolean oval = "oval".equals (parser.getAttributeValue (SdkConstants.ANDROID_URI, "shape"));
				// Only the <solid> fill of an oval or of a rectangle is drawn, unlike Android,
				// which also draws a shape's <stroke>, <corners> and <gradient>.
				while (parser.next () != XmlPullParser.END_DOCUMENT) {
					if (parser.getEventType () != XmlPullParser.START_TAG || !"solid".equals (parser.getName ()))
						continue;
					Integer color = mContext.resolveColor (parser.getAttributeValue (SdkConstants.ANDROID_URI, "color"));
					if (color != null) {
						g.setColor (new Color (color, true));
						if (oval)
							g.fillOval (0, 0, width, height);
						else
							g.fillRect (0, 0, width, height);
					}
				}
			} else if ("adaptive-icon".equals (root)) {
				drawAdaptiveIcon (g, parser, width, height);
			} else {
				// Other roots that Android draws, such as <vector>, <layer-list> or <selector>,
				// fail here, and render turns the failure into ERROR_NOT_A_DRAWABLE.
				throw new IOException ("Drawable <" + root + "> is not supported");
			}
		}
	}
}
