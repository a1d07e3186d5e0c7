/*
 * Registers itself with the host connection on construction and answers CreateSession by creating
 * a DesignerSession under a new id, keeping it until removeSession. The constructor loads R.txt
 * into tables mapping type and name to id, id to type and name, and styleable arrays to names,
 * which the lookup methods read. Layouts are parsed through LayoutParser, and the package name is
 * read from the manifest on first use and then cached.
 */
package mono.android;

import com.android.SdkConstants;
import com.android.ide.common.rendering.api.ILayoutPullParser;
import com.android.ide.common.rendering.api.ResourceValue;
import com.android.resources.ResourceType;
import com.android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * A loaded app project, reachable by the IDE on its own id. Its resource ids come from the R.txt
 * that aapt writes under AndroidDir, its package from AndroidDir's AndroidManifest.xml, and its
 * compiled generated classes from AndroidDir's bin/classes.
 */
public class Project extends MessageListener {
	final String id;
	final String resourcesDir;
	final String androidDir;
	final String assembliesDir;
	final String name;
	final String appIcon;
	final List<String> extraJars;
	/**
	 * Every access in this class synchronizes on the list itself.
	 */
	final List<DesignerSession> sessions = new ArrayList<DesignerSession> ();

	final Map<ResourceType, Map<String, Integer>> resourceIds = new HashMap<ResourceType, Map<String, Integer>> ();
	/**
	 * If two names share an id, the later one replaces the earlier here, while both stay in
	 * resourceIds.
	 */
	final Map<Integer, Pair<ResourceType, String>> resourceNames = new HashMap<Integer, Pair<ResourceType, String>> ();
	final List<Pair<int[], String>> styleables = new ArrayList<Pair<int[], String>> ();
	String packageName;

	/**
	 * The app's label is the project's name.
	 */
	public Project (String id, String resourcesDir, String androidDir, String assembliesDir, String name, String appIcon, String[] extraJars) {
		super (true);
		this.id = id;
		this.resourcesDir = resourcesDir;
		this.androidDir = androidDir;
		this.assembliesDir = assembliesDir;
		this.name = name;
		this.appIcon = appIcon;
		this.extraJars = Arrays.asList (extraJars);
		// R.txt is read before the project is registered as a listener, so the ids are in place
		// before it is added.
		readResourceIds (Paths.get (androidDir, "R.txt"));
		HostProcessConnection.addListener (this);
	}

	/**
	 * Reads lines such as "int string app_name 0x7f050000" and
	 * "int[] styleable Gauge { 0x7f010000, 0x7f010001 }". A missing file leaves no ids.
	 */
	void readResourceIds (Path rTxt) {
		if (!Files.isRegularFile (rTxt))
			return;
		try {
			for (String line : Files.readAllLines (rTxt, StandardCharsets.UTF_8)) {
				// The split stops at four fields, so a styleable's brace list keeps its inner
				// spaces inside parts[3]; shorter lines are skipped.
				String[] parts = line.trim ().split ("\\s+", 4);
				if (parts.length < 4)
					continue;
				if (parts[0].equals ("int[]")) {
					// Braces and whitespace are removed before the split, so "{ 0x7f010000,
					// 0x7f010001 }" gives two values, while "{ }" leaves one empty string, hence
					// the zero-length check.
					String[] values = parts[3].replaceAll ("[{}\\s]", "").split (",");
					int[] ids = new int [values[0].isEmpty () ? 0 : values.length];
					for (int i = 0; i < ids.length; i++)
						ids[i] = Integer.decode (values[i]);
					styleables.add (Pair.of (ids, parts[2]));
				} else if (parts[0].equals ("int")) {
					// Unknown type names give null and are skipped; int entries of type styleable
					// are left out of the id tables.
					ResourceType type = ResourceType.getEnum (parts[1]);
					if (type == null || type == ResourceType.STYLEABLE)
						continue;
					// Integer.decode reads the 0x prefix; a malformed number throws, and through
					// the catch below reading stops at that line while earlier entries are kept.
					int value = Integer.decode (parts[3]);
					resourceIds.computeIfAbsent (type, t -> new HashMap<String, Integer> ()).put (parts[2], value);
					resourceNames.put (value, Pair.of (type, parts[2]));
				}
			}
		} catch (IOException | NumberFormatException ex) {
			HostProcessConnection.logError ("Could not read resource ids from " + rTxt);
			HostProcessConnection.logError (ex);
		}
	}

	@Override
	public String getTarget () {
		return id;
	}

	@Override
	public String toString () {
		return String.format ("Project(%s, %s)", id, name);
	}

	@Override
	protected BinaryMessage processMessage (BinaryMessage message) throws Exception {
		if (message.isMessage ("CreateSession")) {
			DesignerSession session = new DesignerSession (AndroidDesignerHost.NewId ("Session"), this);
			synchronized (sessions) {
				sessions.add (session);
			}
			// The session's target is returned as SessionId so the IDE can address it.
			return message.createResponse ().addArgument ("SessionId", session.getTarget ());
		}
		return message.createResponse ();
	}

	public void removeSession (DesignerSession session) {
		synchronized (sessions) {
			sessions.remove (session);
		}
	}

	public Path getManagedAssembliesPath () {
		return Paths.get (assembliesDir);
	}

	public List<String> getExtraJars () {
		return extraJars;
	}

	public Path getGeneratedClassesPath () {
		return Paths.get (androidDir, "bin", "classes");
	}

	/**
	 * The Java side of the managed runtime, in the folder given as XaSdkPath.
	 */
	public Path getMonoAndroidJarPath () {
		return Paths.get (AndroidDesignerHost.getXamarinAndroidSdkPath (), "mono.android.jar");
	}

	/**
	 * Null when the manifest is missing or names no package.
	 */
	public synchronized String getProjectPackageName () {
		// A null result is not cached, so a missing manifest is tried again on every call.
		if (packageName != null)
			return packageName;
		Path manifest = Paths.get (androidDir, SdkConstants.FN_ANDROID_MANIFEST_XML);
		try {
			KXmlParser parser = new KXmlParser ();
			parser.setInput (new StringReader (new String (Files.readAllBytes (manifest), StandardCharsets.UTF_8)));
			// Only the first tag, the manifest root, is read, and with namespaces off, so package
			// is looked up with a null namespace.
			if (parser.nextTag () == XmlPullParser.START_TAG)
				packageName = parser.getAttributeValue (null, SdkConstants.ATTR_PACKAGE);
		} catch (Exception ex) {
			HostProcessConnection.logError ("Could not read the package name from " + manifest);
			HostProcessConnection.logError (ex);
		}
		return packageName;
	}

	public String getNamespace () {
		return SdkConstants.AUTO_URI;
	}

	public String getAppName () {
		return name;
	}

	public String getAppIcon () {
		return appIcon;
	}

	public Integer getResourceId (ResourceType type, String name) {
		Map<String, Integer> ids = resourceIds.get (type);
		// Null when either the type or the name is unknown.
		return ids == null ? null : ids.get (name);
	}

	public Pair<ResourceType, String> resolveResourceId (int id) {
		return resourceNames.get (id);
	}

	public String resolveResourceId (int[] id) {
		for (Pair<int[], String> styleable : styleables) {
			// Styleables match on array contents; if two arrays are equal, the first name read
			// wins.
			if (Arrays.equals (styleable.getFirst (), id))
				return styleable.getSecond ();
		}
		return null;
	}

	public ILayoutPullParser getParser (String layoutName) {
		// Resolves to res/layout/<name>.xml under resourcesDir.
		return getParser (new File (new File (resourcesDir, SdkConstants.FD_RES_LAYOUT), layoutName + SdkConstants.DOT_XML));
	}

	public ILayoutPullParser getParser (ResourceValue value) {
		return value.getValue () == null ? null : getParser (new File (value.getValue ()));
	}

	ILayoutPullParser getParser (File file) {
		// A missing file gives null at once; read errors and bad XML are logged and also give
		// null.
		if (!file.isFile ())
			return null;
		try {
			return LayoutParser.parseXml (new String (Files.readAllBytes (file.toPath ()), StandardCharsets.UTF_8));
		} catch (Exception ex) {
			HostProcessConnection.logError ("Could not parse layout " + file);
			HostProcessConnection.logError (ex);
			return null;
		}
	}
}
