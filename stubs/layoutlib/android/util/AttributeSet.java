// Part of the stand-in layout renderer (layoutlib.jar): the attributes of a layout element.
package android.util;

/**
 * Has only five of the methods of Android's AttributeSet; typed getters such as
 * getAttributeIntValue are absent.
 */
public interface AttributeSet {
	int getAttributeCount ();

	String getAttributeNamespace (int index);

	String getAttributeName (int index);

	String getAttributeValue (int index);

	String getAttributeValue (String namespace, String name);
}
