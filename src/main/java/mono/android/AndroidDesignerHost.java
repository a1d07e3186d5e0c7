/*
 * Runs the designer's host process: it connects through HostProcessConnection on a given port,
 * registers itself and a lint controller as listeners, and answers messages by name. Initialize
 * stores the SDK paths and returns every known device definition as XML, GetDevices returns the
 * same XML again, and LoadProject creates a Project and returns its generated id. Static state is
 * shared across the process: the working path, the SDK handler, a cache of render targets keyed by
 * API level, and an id counter. main must set embeddedTarget before getAndroidTarget is called,
 * and sdk stays null until Initialize arrives.
 */
package mono.android;

import com.android.prefs.AndroidLocation;
import com.android.repository.api.ConsoleProgressIndicator;
import com.android.sdklib.IAndroidTarget;
import com.android.sdklib.devices.Device;
import com.android.sdklib.devices.DeviceManager;
import com.android.sdklib.devices.State;
import com.android.sdklib.repository.AndroidSdkHandler;
import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import mono.android.inspections.lint.XamarinLintController;

import org.kxml2.io.KXmlSerializer;

public class AndroidDesignerHost extends MessageListener {

	/**
	 * Set once in main from user.dir; getFullPath resolves relative paths against it, so it is
	 * null before main runs.
	 */
	static String workingPath;
	public static String getFullPath (String path) {
		return Paths.get (workingPath, path).toAbsolutePath ().toString ();
	}
	
	public static AndroidSdkHandler getSdkManager () { return sdk; }
	static AndroidSdkHandler sdk;
	static String xaSdkPath;
	public static String getXamarinAndroidSdkPath () { return xaSdkPath; }
	
	/**
	 * Incremented only inside NewId under the lock on targets, so concurrent callers never get the
	 * same number.
	 */
	static int idCounter;
	static ImageFactory imageFactory = new ImageFactory ();
	public static ImageFactory getImageFactory () { return imageFactory; }
	
	public static boolean debugMode;
	public static boolean defaultEnableCustomComponents;

	public static boolean getDefaultEnableCustomComponents () {
		return defaultEnableCustomComponents;
	}
	
	public static void main(String[] args) {
		workingPath = System.getProperty ("user.dir");

		int version = EmbeddedLayoutLibTarget.getCurrentApiLevel (workingPath);
		embeddedTarget = new EmbeddedLayoutLibTarget (workingPath, version);

		AndroidDesignerHost host = new AndroidDesignerHost();
		
		// With no arguments the host runs in debug mode on a fixed port; otherwise args[0] is the
		// port and args[1] must also be present, and only the exact string "True" enables custom
		// components.
		if (args.length == 0) {
			debugMode = true;
			host.run (6688);
		} else {
			defaultEnableCustomComponents = args[1].equals ("True");
			host.run (Integer.valueOf (args[0]));
		}
	}


	/**
	 * Only successful lookups are cached, so a level that resolved to null is searched again on
	 * every call.
	 */
	static final Map<Integer, AndroidTarget> targets = new HashMap<Integer, AndroidTarget> ();
	static EmbeddedLayoutLibTarget embeddedTarget;

	/**
	 * Levels are chosen in order: for example, a request equal to the embedded layoutlib's level
	 * uses it directly, a request for 19 is wrapped in a compatibility target, and any other level
	 * above 20 is looked up in the SDK, which yields null while sdk is unset.
	 */
	public static synchronized AndroidTarget getAndroidTarget (int apiLevel) {
		AndroidTarget target = targets.get (apiLevel);
		if (target != null)
			return target;

		IAndroidTarget sdkTarget = null;
		
		if (apiLevel == embeddedTarget.getVersion ().getApiLevel ()) {
			HostProcessConnection.logInfo ("Using full embedded version of layoutlib");
			sdkTarget = embeddedTarget;
		} else if (apiLevel <= 20) {
			// older API levels are rendered through the embedded layoutlib
			sdkTarget = new CompatibilityAndroidTarget (embeddedTarget, apiLevel);
		} else if (sdk != null) {
			ConsoleProgressIndicator logger = new ConsoleProgressIndicator ();
			Collection<IAndroidTarget> sdkTargets = sdk.getAndroidTargetManager (logger).getTargets (logger);
			for (IAndroidTarget candidate : sdkTargets) {
				if (candidate.getVersion ().getApiLevel () == apiLevel) {
					sdkTarget = candidate;
					break;
				}	
			}
		
			// The second pass matches on feature level, so an exact API-level match from the first
			// pass always wins.
			if (sdkTarget == null) {
				for (IAndroidTarget candidate : sdkTargets) {
					if (candidate.getVersion ().getFeatureLevel () == apiLevel) {
						sdkTarget = candidate;
						break;
					}	
				}
			}

		}
		
		// Whatever target was chosen, layoutlib, fonts and properties always come from the
		// embedded target.
		if (sdkTarget != null) {
			String layoutLibPath = embeddedTarget.getPath (IAndroidTarget.LAYOUT_LIB);
			String fontsPath = embeddedTarget.getPath (IAndroidTarget.FONTS);
			Map<String, String> properties = embeddedTarget.getProperties ();
			
			AndroidTarget ourTarget = new AndroidTarget (sdkTarget, layoutLibPath, fontsPath, properties);
			targets.put (apiLevel, ourTarget);
			return ourTarget;
		}

		return null;
	}

	/**
	 * Produces ids such as "Project/0", then "Project/1"; the counter is shared by all types, so
	 * ids never repeat across types.
	 */
	public static String NewId (String type) {
		synchronized (targets) {
			return type + "/" + String.valueOf (idCounter++);
		}
	}
	
	@Override
	public String getTarget () {
		return "Process";
	}

	public AndroidDesignerHost () {
		super (true);
	}

	/**
	 * Connection failures are only printed, and run then returns without a lint listener
	 * registered.
	 */
	public void run (int port) {
		try {
			HostProcessConnection.Connect (port, this);
			HostProcessConnection.addListener(new XamarinLintController());
		} catch (Exception ex) {
			ex.printStackTrace ();
		}
	}

	void initialize (String sdkPath, String xaSdkPath) {
		// A null sdkPath leaves sdk null, which getDevices passes on as a null location and
		// getAndroidTarget treats as having no SDK.
		AndroidDesignerHost.sdk = sdkPath != null ? AndroidSdkHandler.getInstance (new File(sdkPath)) : null;
		AndroidDesignerHost.xaSdkPath = xaSdkPath;
	}

	String devicesNs = "http://schemas.android.com/sdk/android/layout-devices/1";

	/**
	 * Builds one layout-devices document: each device gets its default hardware and state under
	 * "default", then one "config" element per state.
	 */
	String getDevices () throws IOException {
		final KXmlSerializer serializer = new KXmlSerializer ();
		StringWriter writer = new StringWriter ();
		serializer.setOutput (writer);
		serializer.startDocument ("utf8", null);
		serializer.startTag (devicesNs, "layout-devices");

        DeviceManager mgr = DeviceManager.createInstance (AndroidDesignerHost.sdk == null ? null : sdk.getLocation (), new MyLogger ());

        for (Device d : mgr.getDevices (DeviceManager.ALL_DEVICES))
        {
        	serializer.startTag (devicesNs, "device");
			serializer.attribute (null, "id", d.getId ());
			serializer.attribute (null, "name", d.getDisplayName ());
			serializer.attribute (null, "manufacturer", d.getManufacturer ());
			// A missing tag id is written as an empty attribute value.
			serializer.attribute (null, "tag-id", d.getTagId () != null ? d.getTagId () : "");			
			serializer.startTag (devicesNs, "default");

			appendValue (serializer, "screen-size", d.getDefaultHardware ().getScreen ().getSize ().getResourceValue ());
			appendValue (serializer, "screen-ratio", d.getDefaultHardware ().getScreen ().getRatio ().getResourceValue ());
			appendValue (serializer, "pixel-density", d.getDefaultHardware ().getScreen ().getPixelDensity ().getResourceValue ());
			appendValue (serializer, "touch-type", d.getDefaultHardware ().getScreen ().getMechanism ().getResourceValue ());
			appendValue (serializer, "text-input-method", d.getDefaultHardware ().getKeyboard ().getResourceValue ());
			appendValue (serializer, "nav-method", d.getDefaultHardware ().getNav ().getResourceValue ());
			
			appendValue (serializer, "screen-circular", getDeviceCircularProp (d));
			appendValue (serializer, "screen-chin-height", getDeviceChinHeight (d));

			serializer.startTag (devicesNs, "screen-dimension");
			// Both dimensions share the tag name "size", so readers must rely on order: X first,
			// then Y.
			appendValue (serializer, "size", d.getDefaultHardware ().getScreen ().getXDimension ());
			appendValue (serializer, "size", d.getDefaultHardware ().getScreen ().getYDimension ());
			serializer.endTag (devicesNs, "screen-dimension");

			appendValue (serializer, "xdpi", d.getDefaultHardware ().getScreen ().getXdpi ());
			appendValue (serializer, "ydpi", d.getDefaultHardware ().getScreen ().getYdpi ());

			appendState (serializer, d.getDefaultState ());

			serializer.endTag (devicesNs, "default");

			for (State s : d.getAllStates ()) {
			   	serializer.startTag (devicesNs, "config");
				serializer.attribute (null, "name", s.getName ());
				appendState (serializer, s);
				serializer.endTag (devicesNs, "config");
			}

			serializer.endTag (devicesNs, "device");

        }
        
        serializer.endTag (devicesNs, "layout-devices");
		serializer.endDocument ();
		serializer.flush ();
		return writer.toString ();
	}

	/**
	 * val must be non-null, because its text comes from toString.
	 */
	void appendValue (KXmlSerializer serializer, String tag, Object val) throws IOException {
		serializer.startTag (devicesNs, tag);
		serializer.text (val.toString ());
		serializer.endTag (devicesNs, tag);
	}

	void appendState (KXmlSerializer serializer, State state) throws IOException {
		appendValue (serializer, "screen-orientation", state.getOrientation ().getResourceValue ());
		appendValue (serializer, "nav-state", state.getNavState ().getResourceValue ());
		appendValue (serializer, "keyboard-state", state.getKeyState ().getResourceValue ());
	}

	/**
	 * The emulator property is checked first and the display property only when it is absent; the
	 * match ignores case, and a device with neither property is treated as not circular.
	 */
	boolean getDeviceCircularProp (Device d) {
		Map<String, String> bootProps = d.getBootProps ();
		String circular = bootProps.get ("ro.emulator.circular");
		if (circular == null)
			circular = bootProps.get ("ro.display.circular");
		return "true".equalsIgnoreCase (circular);
	}

	/**
	 * A missing or non-numeric value yields 0, so "48" gives 48 and "abc" gives 0.
	 */
	int getDeviceChinHeight (Device d) {
		Map<String, String> bootProps = d.getBootProps ();
		String val = bootProps.get ("ro.emu.win_outset_bottom_px");
		if (val == null)
			return 0;
		
		Integer i = Ints.tryParse (val);
		return i == null ? 0 : i;
	}

	String loadProject (String ResourcesDir, String AndroidDir, String AssembliesDir, String Name, String AppIcon, String[] ExtraJars) {
		String id = NewId ("Project");
		new Project (id, ResourcesDir, AndroidDir, AssembliesDir, Name, AppIcon, ExtraJars);
		return id;
	}
	
	/**
	 * Unrecognized messages get an empty response, and ReenableCustomComponentsInProcess sets its
	 * flag and then falls through to that same empty response.
	 */
	@Override
	public BinaryMessage processMessage (BinaryMessage message) throws Exception {
		if (message.isMessage ("Initialize")) {
			initialize ((String)message.getArgument ("SdkPath"), (String)message.getArgument ("XaSdkPath"));
			BinaryMessage rv = message.createResponse ();
			rv.addArgument ("DevicesXml", getDevices ());
			rv.addArgument ("DevicesFile", new File (AndroidLocation.getFolder (), "devices.xml").toString ());
 			return rv;
		}

		if (message.isMessage ("GetDevices")) {
			BinaryMessage rv = message.createResponse ();
			rv.addArgument ("DevicesXml", getDevices ());
			rv.addArgument ("DevicesFile", new File (AndroidLocation.getFolder (), "devices.xml").toString ());
 			return rv;
		}

		if (message.isMessage ("LoadProject")) {
			String ResourcesDir = (String)message.getArgument ("ResourcesDir");
			String AndroidDir = (String)message.getArgument ("AndroidDir");
			String AssembliesDir = (String)message.getArgument ("AssembliesDir");
			String Name = (String)message.getArgument ("Name");
			String AppIcon = (String)message.getArgument ("Icon");
			// ExtraJars arrives as an Object array and must be non-null with only String elements
			// for the copy into String[] to succeed.
			Object[] Jars = (Object[])message.getArgument ("ExtraJars");
			String id = loadProject (ResourcesDir, AndroidDir, AssembliesDir, Name, AppIcon, Arrays.copyOf (Jars, Jars.length, String[].class));
			BinaryMessage rv = message.createResponse ();
			rv.addArgument ("ProjectId", id);
			return rv;
		}
		
		if (message.isMessage ("ReenableCustomComponentsInProcess")) {
			defaultEnableCustomComponents = true;
		}

		return message.createResponse();
	}
}
