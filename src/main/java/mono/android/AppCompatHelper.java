/*
 * Maps each listed framework widget's full class name to the AppCompat class with the same short
 * name, and answers lookups in both directions over that one bimap.
 */
package mono.android;

import com.google.common.collect.ImmutableBiMap;

/**
 * The framework widgets that have an AppCompat counterpart, by the short name a layout uses.
 */
public class AppCompatHelper {
	static final String FRAMEWORK_WIDGET_PREFIX = "android.widget.";
	static final String APPCOMPAT_WIDGET_PREFIX = "android.support.v7.widget.AppCompat";

	static final ImmutableBiMap<String, String> widgets;
	static {
		ImmutableBiMap.Builder<String, String> builder = ImmutableBiMap.builder ();
		// Each short name gives one pair, such as android.widget.Button to
		// android.support.v7.widget.AppCompatButton; the bimap builder rejects a repeated key or
		// value, so a duplicated name would fail class initialization.
		for (String name : new String[] { "AutoCompleteTextView", "Button", "CheckBox", "CheckedTextView",
				"EditText", "ImageButton", "ImageView", "MultiAutoCompleteTextView", "RadioButton", "RatingBar",
				"SeekBar", "Spinner", "TextView" })
			builder.put (FRAMEWORK_WIDGET_PREFIX + name, APPCOMPAT_WIDGET_PREFIX + name);
		widgets = builder.build ();
	}

	public static boolean isAppCompatWidgetName (String name) {
		// Only full AppCompat names match, since every value carries the prefix.
		return widgets.containsValue (name);
	}

	public static String getFrameworkWidgetForAppCompatWidget (String name) {
		return widgets.inverse ().get (name);
	}

	/**
	 * Takes a layout tag, short ("TextView") or full ("android.widget.TextView"), and gives null
	 * when the widget has no AppCompat counterpart.
	 */
	public static String getAppCompatWidgetForFrameworkWidget (String tag) {
		if (tag.indexOf ('.') == -1)
			tag = FRAMEWORK_WIDGET_PREFIX + tag;
		return widgets.get (tag);
	}
}
