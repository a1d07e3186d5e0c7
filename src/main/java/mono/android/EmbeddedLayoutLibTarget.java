/*
 * Describes an Android platform laid out under one base directory of unpacked layoutlib files.
 * Every path is resolved under that directory. Properties come from data/build.prop and are read
 * once, when the object is built. The reported API level is whatever the constructor was given,
 * and getCurrentApiLevel can derive it from the same file. Name, library, skin and single-property
 * queries throw UnsupportedOperationException.
 */
package mono.android;

import com.android.SdkConstants;
import com.android.sdklib.AndroidVersion;
import com.android.sdklib.BuildToolInfo;
import com.android.sdklib.IAndroidTarget;
import com.android.sdklib.SdkVersionInfo;
import com.android.sdklib.internal.project.ProjectProperties;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;

/**
 * A target using an embedded layoutlib.
 */
public class EmbeddedLayoutLibTarget implements IAndroidTarget {
	private String baseDirectory;
	private AndroidVersion androidVersion;
	private Map<String, String> props;

	/**
	 * Create the target.
	 *
	 * @param baseDirectory base path to the unzipped layoutlib files
	 * @param apiLevel API Level (\@see IAndroidVersion.getApiLevel())
	 */
	public EmbeddedLayoutLibTarget (String baseDirectory, int apiLevel) {
		this.baseDirectory = baseDirectory;
		this.androidVersion = new AndroidVersion (apiLevel, null);
		// This must follow the baseDirectory assignment, since getLocation returns that field.
		this.props = getProps (getLocation ());
	}

	public static int getCurrentApiLevel (String basePath) {
		String props = getProps (basePath).get ("ro.build.version.sdk");
		// A missing file or key gives 26; a value that is not a number makes parseInt throw
		// NumberFormatException.
		return props == null ? 26 : Integer.parseInt (props);
	}

	static Map<String, String> getProps (String basePath) {
		Path propsPath = Paths.get (basePath, "data", "build.prop");
		try (InputStream is = Files.newInputStream(propsPath, StandardOpenOption.READ)) {
			// The null argument passes no log to the parser.
			return ProjectProperties.parsePropertyStream (is, propsPath.toString (), null);
		} catch (IOException ie) {
			// Any read error, including a missing file, yields an empty mutable map rather than an
			// exception.
			return Maps.newHashMap ();
		}
	}

	@Override
	public String getLocation () {
		return this.baseDirectory;
	}

	@Override
	public String getPath (int pathId) {
		// Each known id maps to a fixed name under the base directory; LAYOUT_LIB with base "libs"
		// gives "libs/layoutlib.jar" on a Unix-style file system.
		switch (pathId) {
			case ANDROID_JAR:
				return Paths.get (getLocation (), "android.jar").toString ();
			case DATA:
				return Paths.get (getLocation (), SdkConstants.OS_PLATFORM_DATA_FOLDER).toString ();
			case ATTRIBUTES:
				return Paths.get (getLocation (), SdkConstants.OS_PLATFORM_ATTRS_XML).toString ();
			case MANIFEST_ATTRIBUTES:
				return Paths.get (getLocation (), SdkConstants.OS_PLATFORM_ATTRS_MANIFEST_XML).toString ();
			case LAYOUT_LIB:
				return Paths.get (getLocation (), "layoutlib.jar").toString ();
			case RESOURCES:
				return Paths.get (getLocation (), SdkConstants.OS_PLATFORM_RESOURCES_FOLDER).toString ();
			case FONTS:
				return Paths.get (getLocation (), SdkConstants.OS_PLATFORM_FONTS_FOLDER).toString ();
			default:
				// Unknown ids fall back to the base directory itself, not to null.
				return getLocation ();
		}
	}

	@Override
	public File getFile (int pathId) {
		return new File (this.getPath (pathId));
	}

	@Override
	public String getVendor () {
		return "Xamarin";
	}

	@Override
	public AndroidVersion getVersion () {
		return this.androidVersion;
	}

	public String getVersionName () {
		int    api  = androidVersion.getApiLevel();
		String name = SdkVersionInfo.getAndroidName (api);
		return name != null ? name : Integer.toString (api);
	}

	@Override
	public Map<String, String> getProperties () {
		return this.props;
	}

	@Override
	public BuildToolInfo getBuildToolInfo () {
		// Always null, so callers get no build tool info from this target.
		return null;
	}

	@Override
	public List<String> getBootClasspath () {
		// The boot classpath is only the android.jar.
		return ImmutableList.of (this.getPath (ANDROID_JAR));
	}

	public boolean hasRenderingLibrary () {
		return true;
	}

	public String hashString () {
		// The same string for every instance, whatever its API level or directory.
		return "EmbeddedLayoutLibTarget";
	}

	// not supported
	public IAndroidTarget getParent () { return null; }
	public boolean isPlatform ()       { return true; }
	public int getRevision ()          { return 1; }
	/**
	 * getName throws, and getFullName, getClasspathName, getShortClasspathName and getDescription
	 * call it, so they throw too.
	 */
	public String getName ()           { throw new UnsupportedOperationException (); }
	public String getFullName ()       { return getName (); }
	public String getClasspathName ()  { return getName (); }
	public String getShortClasspathName () { return getName (); }
	public String getDescription ()    { return getName (); }
	public List<OptionalLibrary> getOptionalLibraries () { throw new UnsupportedOperationException (); }
	public List<OptionalLibrary> getAdditionalLibraries () { throw new UnsupportedOperationException (); }
	public File[] getSkins ()          { throw new UnsupportedOperationException (); }
	public File getDefaultSkin ()      { throw new UnsupportedOperationException (); }
	public String[] getPlatformLibraries () { throw new UnsupportedOperationException (); }
	public String getProperty (String name) { throw new UnsupportedOperationException (); }
	public boolean canRunOn (IAndroidTarget target) { throw new UnsupportedOperationException (); }
	@Override public int compareTo (IAndroidTarget target) { throw new UnsupportedOperationException (); }
}
