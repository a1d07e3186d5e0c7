// Stand-in for Android Studio's ProjectFonts: finds the font family that a project's downloadable
// font XML (res/font/*.xml with a fontProviderQuery) names.
package com.android.tools.idea.fonts;

import com.android.ide.common.fonts.FontFamily;
import com.android.ide.common.fonts.FontProvider;
import com.android.ide.common.rendering.api.ResourceValue;
import com.android.ide.common.resources.ResourceResolver;

import java.io.FileReader;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class ProjectFonts {
	private final ResourceResolver resolver;

	public ProjectFonts (ResourceResolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * The query is either a bare family name ("Lobster") or name=value pairs joined by '&' of which
	 * "name" is the family. Null when the url resolves to no downloadable font.
	 */
	public FontFamily getFont (String url) {
		ResourceValue value = resolver.findResValue (url, false);
		if (value == null || value.getValue () == null)
			return null;
		try (Reader reader = new FileReader (value.getValue ())) {
			KXmlParser parser = new KXmlParser ();
			parser.setInput (reader);
			if (parser.nextTag () != XmlPullParser.START_TAG)
				return null;
			for (int i = 0; i < parser.getAttributeCount (); i++) {
				if (!parser.getAttributeName (i).endsWith ("fontProviderQuery"))
					continue;
				String query = parser.getAttributeValue (i);
				String name = query;
				for (String part : query.split ("&")) {
					if (part.startsWith ("name="))
						name = part.substring (5);
				}
				// In this stub the provider is always Google and the query's other keys, such as
				// weight, are dropped, whereas Android Studio's ProjectFonts takes the provider
				// named in the file.
				return new FontFamily (FontProvider.GOOGLE_PROVIDER, name.trim ());
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}
}
