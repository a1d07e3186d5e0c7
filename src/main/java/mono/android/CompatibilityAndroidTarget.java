/*
 * Wraps an existing Android target and reports a caller-chosen API level in its place. Location,
 * paths, files, vendor, properties, build tools and boot classpath are forwarded to the wrapped
 * target. Name lookups and library, skin and property queries throw UnsupportedOperationException,
 * so this object suits only callers that ask for the version and paths.
 */
package mono.android;

import com.android.sdklib.AndroidVersion;
import com.android.sdklib.BuildToolInfo;
import com.android.sdklib.IAndroidTarget;
import com.android.sdklib.SdkVersionInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * An Android target compatibility shim.
 */
public
class CompatibilityAndroidTarget implements IAndroidTarget {
	/**
	 * Every forwarded call goes through this field, so it must be non-null before those methods
	 * run.
	 */
	IAndroidTarget     delegateTarget;
	AndroidVersion     androidVersion;

	/**
	 * Create the target compat shim.
	 *
	 * @param delegateTarget target to forward to
	 * @param apiLevel API Level (\@see IAndroidVersion.getApiLevel())
	 */
	public
	CompatibilityAndroidTarget (IAndroidTarget delegateTarget, int apiLevel) {
		this.delegateTarget = delegateTarget;
		// getVersion reports this level rather than the wrapped target's; the version is built
		// with no codename.
		this.androidVersion = new AndroidVersion (apiLevel, null);
	}

	@Override
	public AndroidVersion getVersion () {
		return androidVersion;
	}

	public String getVersionName () {
		int    api  = androidVersion.getApiLevel();
		String name = SdkVersionInfo.getAndroidName (api);
		// Falls back to the bare number when the SDK table has no name for the level.
		return name != null ? name : Integer.toString (api);
	}

	@Override
	public String getLocation () {
		return delegateTarget.getLocation ();
	}

	@Override
	public String getPath (int pathId) {
		return delegateTarget.getPath (pathId);
	}

	@Override
	public File getFile (int pathId) {
		return delegateTarget.getFile (pathId);
	}

	@Override
	public String getVendor () {
		return delegateTarget.getVendor ();
	}

	@Override
	public Map<String, String> getProperties () {
		return delegateTarget.getProperties ();
	}

	@Override
	public BuildToolInfo getBuildToolInfo () {
		return delegateTarget.getBuildToolInfo ();
	}

	@Override
	public List<String> getBootClasspath () {
		return delegateTarget.getBootClasspath ();
	}

	public boolean hasRenderingLibrary () {
		return true;
	}

	public String hashString () {
		// API level 21 gives "compat-target21".
		return "compat-target" + Integer.toString (this.androidVersion.getApiLevel ());
	}

	// not supported
	public IAndroidTarget getParent () { return null; }
	public boolean isPlatform ()       { return true; }
	public int getRevision ()          { return 1; }
	public String getName ()           { throw new UnsupportedOperationException (); }
	/**
	 * These four methods call getName, so they throw as well.
	 */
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
