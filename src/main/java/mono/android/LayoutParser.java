/*
 * Wraps KXmlParser for the renderer: parseXml checks the text with a throwaway parser and returns
 * a fresh one positioned before the document. During next, the first call fires onParseStart, and
 * each start tag reports the root's tools attributes and the list layouts to an optional listener.
 * getName can swap framework names for AppCompat ones, and tools attributes override android ones.
 */
package mono.android;

import com.android.SdkConstants;
import com.android.ide.common.rendering.api.ILayoutPullParser;

import java.io.IOException;
import java.io.StringReader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The pull parser over a layout's text that the renderer inflates. The designer's id of an element
 * is its tools:designerId attribute, and a tools attribute stands in for the android attribute of
 * the same name.
 */
public class LayoutParser extends KXmlParser implements ILayoutPullParser {
	static final String ATTR_DESIGNER_ID = "designerId";

	public interface IToolsAttributeListener {
		void onParseStart ();

		void onRootAttributeRead (String name, String value);

		void onAdapterBindingDescriptionRead (Object cookie, String itemLayoutValue, String headerLayoutValue,
				String footerLayoutValue);
	}

	private IToolsAttributeListener toolsAttributeListener;
	private boolean appCompatMode;
	private boolean started;
	/**
	 * Tracks the last event that next returned; getName and getViewCookie test it.
	 */
	private int eventType = START_DOCUMENT;

	/**
	 * The whole text is read once first, so malformed XML, or text without a root element, throws
	 * here rather than in the renderer.
	 */
	public static LayoutParser parseXml (String xml) throws XmlPullParserException, IOException {
		KXmlParser check = new KXmlParser ();
		check.setFeature (XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		check.setInput (new StringReader (xml));
		boolean hasRoot = false;
		// hasRoot stays true once any start tag has been seen, and at END_DOCUMENT getDepth shows
		// whether every opened element was closed.
		while (check.next () != XmlPullParser.END_DOCUMENT)
			hasRoot |= check.getEventType () == XmlPullParser.START_TAG;
		// The parser itself lets a document end inside an element, or without one.
		if (!hasRoot || check.getDepth () != 0)
			throw new XmlPullParserException (hasRoot ? "Unexpected end of document" : "No root element");

		// The check parser has used up its input, so a second parser is built over the same text.
		LayoutParser parser = new LayoutParser ();
		parser.setFeature (XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput (new StringReader (xml));
		return parser;
	}

	public void setToolsAttributeListener (IToolsAttributeListener listener) {
		this.toolsAttributeListener = listener;
	}

	public void setAppCompatMode (boolean appCompatMode) {
		this.appCompatMode = appCompatMode;
	}

	@Override
	public int next () throws XmlPullParserException, IOException {
		// The listener hears onParseStart once, before the first event is read, even when that
		// read throws.
		if (!started) {
			started = true;
			if (toolsAttributeListener != null)
				toolsAttributeListener.onParseStart ();
		}

		int type = eventType = super.next ();
		if (type == START_TAG && toolsAttributeListener != null)
			readToolsAttributes ();
		return type;
	}

	void readToolsAttributes () {
		// Depth 1 is the root element, so only the root's tools attributes, such as tools:menu,
		// reach onRootAttributeRead.
		if (getDepth () == 1) {
			for (int i = 0; i < getAttributeCount (); i++) {
				if (SdkConstants.TOOLS_URI.equals (getAttributeNamespace (i)))
					toolsAttributeListener.onRootAttributeRead (getAttributeName (i), getAttributeValue (i));
			}
		}

		// super is called so the android override below does not apply; any of the three
		// attributes triggers one callback, with the element's designer id as the cookie.
		String item = super.getAttributeValue (SdkConstants.TOOLS_URI, "listitem");
		String header = super.getAttributeValue (SdkConstants.TOOLS_URI, "listheader");
		String footer = super.getAttributeValue (SdkConstants.TOOLS_URI, "listfooter");
		if (item != null || header != null || footer != null)
			toolsAttributeListener.onAdapterBindingDescriptionRead (getViewCookie (), item, header, footer);
	}

	@Override
	public String getName () {
		String name = super.getName ();
		// Only tag events are renamed; a name with no counterpart, such as a custom view's full
		// name, passes through unchanged.
		if (appCompatMode && name != null && (eventType == START_TAG || eventType == END_TAG)) {
			String appCompatName = AppCompatHelper.getAppCompatWidgetForFrameworkWidget (name);
			if (appCompatName != null)
				return appCompatName;
		}
		return name;
	}

	@Override
	public String getAttributeValue (String namespace, String name) {
		// For android:text the renderer gets tools:text when it is present, and otherwise the
		// android value.
		if (SdkConstants.ANDROID_URI.equals (namespace)) {
			String value = super.getAttributeValue (SdkConstants.TOOLS_URI, name);
			if (value != null)
				return value;
		}
		return super.getAttributeValue (namespace, name);
	}

	@Override
	public Object getViewCookie () {
		// On events other than a start tag, or when the attribute is absent, the cookie is null.
		if (eventType != START_TAG)
			return null;
		return super.getAttributeValue (SdkConstants.TOOLS_URI, ATTR_DESIGNER_ID);
	}

	@Override
	public ILayoutPullParser getParser (String layoutName) {
		return null;
	}
}
