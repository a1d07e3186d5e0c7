/*
 * Helpers shared by the tests: start launches the host through IdeStandIn with its log and images
 * under the given folder, and makeProject writes the project folder. loadProject, openSession and
 * initialize send the message sequence a render needs. That sequence is Initialize and LoadProject
 * on Process, then CreateSession on the project id, then Initialize on the session with freshly
 * serialized project and framework resource files. args and parameters build ordered message
 * arguments, and image decodes the Image bytes of an answer.
 */
package mono.android;

import idestandin.IdeStandIn;
import idestandin.ResourceSerializer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;
import javax.tools.ToolProvider;

/**
 * Starts the real host through the IDE stand-in, and makes the project folders that the tests
 * load.
 */
class TestHost {
	/**
	 * Both folders default to paths under target and can be moved with system properties;
	 * getAbsoluteFile fixes them against the working directory when the class loads.
	 */
	static final File EMBEDDED = new File (System.getProperty ("embedded.dir", "target/embedded")).getAbsoluteFile ();
	static final File XASDK = new File (System.getProperty ("xasdk.dir", "target/xasdk")).getAbsoluteFile ();

	static final String LAYOUT = "<LinearLayout xmlns:android='http://schemas.android.com/apk/res/android'"
			+ " xmlns:tools='http://schemas.android.com/tools' android:orientation='vertical'"
			+ " android:layout_width='match_parent' android:layout_height='match_parent' tools:designerId='root'>"
			+ "<TextView android:layout_width='wrap_content' android:layout_height='wrap_content'"
			+ " android:text='@string/greeting' tools:designerId='text'/>"
			+ "<Button android:layout_width='wrap_content' android:layout_height='wrap_content' android:text='Go' tools:designerId='button'/>"
			+ "<View android:layout_width='50dp' android:layout_height='50dp' android:background='@color/accent' tools:designerId='box'/>"
			+ "</LinearLayout>";

	static IdeStandIn start (File dir, boolean customComponents, Map<String, String> environment) throws Exception {
		// IdeStandIn's console output is discarded.
		return new IdeStandIn (EMBEDDED, customComponents, environment, new File (dir, "host.log"),
				new File (dir, "images"), new PrintStream (OutputStream.nullOutputStream ()));
	}

	/**
	 * Names and values alternate. An odd count throws on the last name, and a repeated name keeps
	 * the later value in the first name's position.
	 */
	static Map<String, Object> args (Object... namesAndValues) {
		Map<String, Object> args = new LinkedHashMap<> ();
		for (int i = 0; i < namesAndValues.length; i += 2)
			args.put ((String) namesAndValues[i], namesAndValues[i + 1]);
		return args;
	}

	static void write (File file, String text) throws Exception {
		// Missing parent folders are created, and the text is written as UTF-8, replacing any
		// existing file.
		file.getParentFile ().mkdirs ();
		Files.write (file.toPath (), text.getBytes (StandardCharsets.UTF_8));
	}

	/**
	 * A project with a layout, values (a string, a color, a theme), a PNG drawable, a manifest,
	 * R.txt and one extra jar.
	 */
	static File makeProject (File dir) throws Exception {
		write (new File (dir, "Resources/layout/main.xml"), LAYOUT);
		write (new File (dir, "Resources/values/values.xml"), "<resources>"
				+ "<string name='greeting'>Hello there</string><color name='accent'>#FF00FF00</color>"
				+ "<style name='AppTheme' parent='android:Theme.Material.Light'/></resources>");
		// Only the top-left pixel is set, to red; the other pixels of the ARGB image stay
		// transparent.
		BufferedImage photo = new BufferedImage (4, 4, BufferedImage.TYPE_INT_ARGB);
		photo.setRGB (0, 0, 0xFFFF0000);
		new File (dir, "Resources/drawable").mkdirs ();
		ImageIO.write (photo, "png", new File (dir, "Resources/drawable/photo.png"));
		write (new File (dir, "Android/AndroidManifest.xml"), "<manifest package='com.example.test'/>");
		// These ids are the ones ProjectTest checks, and the styleable lines declare Gauge with
		// one attr at index 0.
		write (new File (dir, "Android/R.txt"), "int string greeting 0x7f010000\nint color accent 0x7f020000\n"
				+ "int attr gaugeColor 0x7f030000\nint[] styleable Gauge { 0x7f030000 }\nint styleable Gauge_gaugeColor 0\n");
		// The jar holds one text entry and no classes; it only has to exist for LoadProject's
		// ExtraJars.
		try (JarOutputStream jar = new JarOutputStream (new FileOutputStream (new File (dir, "extra.jar")))) {
			jar.putNextEntry (new ZipEntry ("readme.txt"));
			jar.write ("extra".getBytes (StandardCharsets.UTF_8));
		}
		return dir;
	}

	/**
	 * Compiles Java sources (file name to text) against the stand-in renderer and the host into a
	 * classes folder.
	 */
	static void compile (File classes, Map<String, String> sources) throws Exception {
		// Sources are written to a fresh temporary folder under their key, so a key may include
		// package folders.
		File folder = Files.createTempDirectory ("sources").toFile ();
		List<String> arguments = new ArrayList<> (List.of ("-d", classes.getPath (), "-cp",
				new File (EMBEDDED, "layoutlib.jar") + File.pathSeparator + System.getProperty ("java.class.path")));
		for (Map.Entry<String, String> source : sources.entrySet ()) {
			write (new File (folder, source.getKey ()), source.getValue ());
			arguments.add (new File (folder, source.getKey ()).getPath ());
		}
		// With null streams the compiler writes to System.out and System.err, and a nonzero result
		// fails the test.
		if (ToolProvider.getSystemJavaCompiler ().run (null, null, null, arguments.toArray (new String[0])) != 0)
			throw new AssertionError ("Could not compile " + sources.keySet ());
	}

	static String loadProject (IdeStandIn ide, File project) throws Exception {
		// The process is initialized with the XaSdk path before the project is loaded.
		ide.send ("Process", "Initialize", args ("XaSdkPath", XASDK.getPath ()));
		BinaryMessage loaded = ide.send ("Process", "LoadProject", args ("ResourcesDir", new File (project, "Resources").getPath (),
				"AndroidDir", new File (project, "Android").getPath (), "AssembliesDir", new File (project, "Assemblies").getPath (),
				"Name", "Test", "Icon", null, "ExtraJars", new Object[] { new File (project, "extra.jar").getPath () }));
		return (String) loaded.getArgument ("ProjectId");
	}

	static Map<String, Object> parameters (Object... overrides) {
		// These defaults cover every session parameter: API 26, the project's AppTheme, and a 480
		// by 800 MEDIUM screen at 160 dpi.
		Map<String, Object> parameters = args ("renderingSdkVersion", 26, "theme", "AppTheme", "isProjectTheme", true,
				"isAppCompatTheme", false, "forceNoDecor", false, "layoutOnly", false, "isXamarinFormsDesigner", false,
				"useIndirectRendering", false, "density", "MEDIUM", "screenWidth", 480, "screenHeight", 800,
				"xdpi", 160f, "ydpi", 160f, "minSdkVersion", 21, "targetSdkVersion", 26, "indirectRenderingScreen", 0);
		// Overrides replace defaults by name and keep their order, while an unknown name is added
		// at the end.
		parameters.putAll (args (overrides));
		return parameters;
	}

	/**
	 * Loads the project, creates a session and initializes it with the parameters.
	 */
	static String openSession (IdeStandIn ide, File project, Map<String, Object> parameters) throws Exception {
		String projectId = loadProject (ide, project);
		String sessionId = (String) ide.send (projectId, "CreateSession", args ()).getArgument ("SessionId");
		BinaryMessage initialized = initialize (ide, sessionId, project, parameters);
		// An Error answer fails the test with the host's message.
		if (initialized.isMessage ("Error"))
			throw new AssertionError (initialized.getArgument ("Message"));
		return sessionId;
	}

	static BinaryMessage initialize (IdeStandIn ide, String sessionId, File project, Map<String, Object> parameters) throws Exception {
		File projectResources = new File (project, "project.res");
		File frameworkResources = new File (project, "framework.res");
		// Both files are rewritten into the project folder on every call, one from its Resources
		// and one from the embedded data/res.
		ResourceSerializer.serialize (new File (project, "Resources"), false, projectResources);
		ResourceSerializer.serialize (new File (EMBEDDED, "data/res"), true, frameworkResources);
		return ide.send (sessionId, "Initialize", args ("Parameters", parameters,
				"SerializedProjectResourceFiles", new Object[] { projectResources.getPath () },
				"SerializedFrameworkResourceFile", frameworkResources.getPath ()));
	}

	static BufferedImage image (BinaryMessage response) throws Exception {
		// A null Image makes ByteArrayInputStream throw, and bytes no ImageIO reader accepts make
		// this return null.
		return ImageIO.read (new ByteArrayInputStream ((byte[]) response.getArgument ("Image")));
	}
}
