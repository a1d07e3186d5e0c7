/*
 * Wraps a platform target and loads its layout library lazily on the first getLayoutLibrary call.
 * Paths and properties passed to the constructor take precedence, and any left null are filled
 * from the wrapped target. Enum and flag values are parsed from the target's attrs.xml and handed
 * to layoutlib's init.
 */
package mono.android;

import com.android.sdklib.IAndroidTarget;
import com.android.tools.idea.layoutlib.LayoutLibrary;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class AndroidTarget {
	private IAndroidTarget target;
	public AndroidTarget (IAndroidTarget target, String layoutLibPath, String fontsPath, Map<String, String> properties) {
		this.target = target;		
		this.layoutLibPath = layoutLibPath;
		this.fontsPath = fontsPath;
		this.properties = properties;
	}
	
	LayoutLibrary layoutLib;
	String layoutLibPath;
	String fontsPath;
	Map<String, Map<String, Integer>> enumValueMap;
	Map<String, String> properties;

	/**
	 * No locking, so two threads calling it concurrently before the first load completes could
	 * each load the library.
	 */
	public LayoutLibrary getLayoutLibrary () {
		if (layoutLib == null)
			loadLayoutLibrary ();
		return layoutLib;
	}

	private void loadLayoutLibrary () {
		if (layoutLibPath == null)
			 layoutLibPath = target.getPath (IAndroidTarget.LAYOUT_LIB);

		if (fontsPath == null)
			fontsPath = target.getPath (IAndroidTarget.FONTS);

		if (enumValueMap == null) {
			String attrsPath = target.getPath (IAndroidTarget.ATTRIBUTES);
			enumValueMap = parseAttributeValues (attrsPath);
		}
		
		if (properties == null) {
			properties = target.getProperties ();
		}
				
		layoutLib = LayoutLibrary.load (layoutLibPath, new MyLogger (), "MonoDevelop");
		layoutLib.init (properties, new File (fontsPath), enumValueMap, new MyLayoutLog ());
	}
	
	/***
	 * Reads the enum and flag values of each attribute declared in attrs.xml.
	 */
	Map<String, Map<String, Integer>> parseAttributeValues (String attrsXml) {
		Map<String, Map<String, Integer>> map = Maps.newHashMap ();
		XMLInputFactory xf = XMLInputFactory.newInstance ();
		// Disables external entity resolution while attrs.xml is read.
		xf.setProperty (XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		try (FileInputStream fis = new FileInputStream (attrsXml)) {
			XMLStreamReader r = xf.createXMLStreamReader (fis);
			String lastAttr = null;
			while (r.hasNext ()) {
				int type = r.next ();
				if (type != XMLStreamReader.START_ELEMENT)
					continue;

					String tag = r.getLocalName ();

					// Flags and enums are attached to the most recent attr element; any seen
					// before the first attr are stored under a null key.
					if ("attr".equals (tag))
						lastAttr = r.getAttributeValue (null, "name");

					if ("flag".equals (tag) || "enum".equals (tag)) {
						String name = r.getAttributeValue (null, "name");
						String value = r.getAttributeValue (null, "value");
						if (name != null && value != null) {
							try {
								// decode accepts hex, and the long-to-int cast keeps the low 32
								// bits, so "0xffffffff" becomes -1 instead of overflowing int
								// parsing.
								int intValue = (int)(long)Long.decode(value);
								Map<String, Integer> attrMap = map.get (lastAttr);
								if (attrMap == null) {
									attrMap = Maps.newHashMap ();
									map.put (lastAttr, attrMap);
								}
								attrMap.put (name, intValue);
							} catch (NumberFormatException e) {
								HostProcessConnection.logError ("NumberFormat");
								HostProcessConnection.logError (e);
							}
						}
					}
			}
		} catch (XMLStreamException ex) {
			HostProcessConnection.logError ("Failed to parse attrs.xml");
			HostProcessConnection.logError (ex);
		} catch (IOException ex) {
			HostProcessConnection.logError ("Failed to parse attrs.xml");
			HostProcessConnection.logError (ex);
		}
		
		
		return map;
	}
	
}
