// Part of the stand-in layout renderer (layoutlib.jar): the attributes of the element a parser is
// on, read through the parser so that its design-time rules (tools attributes) apply.
package com.android.layoutlib.bridge.android;

import android.util.AttributeSet;

import com.android.SdkConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;

public class BridgeXmlAttributeSet implements AttributeSet {
	final List<String[]> attributes = new ArrayList<> ();

	/**
	 * A tools attribute is kept as the android attribute of its name where the parser answers it
	 * for the android namespace.
	 */
	public BridgeXmlAttributeSet (XmlPullParser parser) {
		for (int i = 0; i < parser.getAttributeCount (); i++) {
			String namespace = parser.getAttributeNamespace (i);
			String name = parser.getAttributeName (i);
			if (SdkConstants.TOOLS_URI.equals (namespace))
				namespace = SdkConstants.ANDROID_URI;
			String value = parser.getAttributeValue (namespace, name);
			if (value != null && getAttributeValue (namespace, name) == null)
				attributes.add (new String[] { namespace, name, value });
		}
	}

	@Override
	public int getAttributeCount () {
		return attributes.size ();
	}

	@Override
	public String getAttributeNamespace (int index) {
		return attributes.get (index)[0];
	}

	@Override
	public String getAttributeName (int index) {
		return attributes.get (index)[1];
	}

	@Override
	public String getAttributeValue (int index) {
		return attributes.get (index)[2];
	}

	@Override
	public String getAttributeValue (String namespace, String name) {
		for (String[] attribute : attributes) {
			if (Objects.equals (attribute[0], namespace) && attribute[1].equals (name))
				return attribute[2];
		}
		return null;
	}
}
