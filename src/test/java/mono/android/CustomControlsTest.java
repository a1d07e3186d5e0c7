/*
 * Tests custom controls end to end against a host started through TestHost and driven by an
 * IdeStandIn. Before each test, buildControls compiles the app's control classes into the
 * project's Android/bin/classes. layout wraps the named controls in a vertical LinearLayout whose
 * designer ids equal the class names. Each test then loads a layout, renders it and inspects the
 * image, the RootView tree, log text or messages the host sends on its own. Whether the real
 * control or a placeholder is drawn is told from one pixel by drawsRealGauge. Environment switches
 * named __XA_TEST_* make the host fail loading or crash, so the failure paths can be tested.
 */
package mono.android;

import static mono.android.TestHost.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import idestandin.IdeStandIn;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The app's custom controls, run once the managed runtime stand-in is up, over the host's socket.
 */
public class CustomControlsTest extends ProjectTestCase {
	/**
	 * A package of "md5" followed by 32 characters: isCustomClassName accepts names under it,
	 * while a shorter name such as md5short is rejected.
	 */
	static final String PACKAGE = "md5" + "0123456789abcdef0123456789abcdef";
	static final String GAUGE = PACKAGE + ".Gauge";

	@Before
	public void addToProject () throws Exception {
		// Runs before every test, so each one starts from Gauge classes that show the text GAUGE.
		buildControls ("GAUGE");
	}

	/**
	 * Compiles the app's generated classes against the stand-in renderer: the Gauge (its text on
	 * blue), a Dial with only a Context constructor, a control whose constructor throws, one that
	 * reports exceptions to the host, and mono.MonoPackageManager.
	 */
	void buildControls (String gaugeText) throws Exception {
		// Every generated source shares this header, putting all controls except
		// MonoPackageManager into PACKAGE.
		String head = "package " + PACKAGE + "; import android.content.Context; import android.util.AttributeSet; ";
		TestHost.compile (new File (project, "Android/bin/classes"), Map.of (
				"Gauge.java", head + "public class Gauge extends android.widget.TextView {"
				+ " public Gauge (Context c, AttributeSet a) { super (c, a); setText (\"" + gaugeText + "\"); setBackgroundColor (0xFF0000FF); } }",
				"Dial.java", head + "public class Dial extends android.widget.TextView {"
				+ " public Dial (Context c) { super (c); setText (\"DIAL\"); } }",
				"Broken.java", head + "public class Broken extends android.view.View {"
				+ " public Broken (Context c, AttributeSet a) { super (c, a); throw new RuntimeException (new IllegalStateException (\"gauge broke\")); } }",
				"Reporter.java", head + "public class Reporter extends android.view.View {"
				+ " public Reporter (Context c, AttributeSet a) { super (c, a);"
				+ " mono.android.HostProcessConnection.reportCustomControlMethodException (\"OnMeasure\", this, new RuntimeException (new IllegalArgumentException (\"bad size\")));"
				+ " mono.android.HostProcessConnection.reportSoftManagedException (\"Reporter\", new byte[] { 7 }); } }",
				"MonoPackageManager.java", "package mono; public class MonoPackageManager {"
				+ " public static String[] getAssemblies () { return new String[] { \"App.dll\" }; } }"));
	}

	/**
	 * Each control gets a fixed 200 by 40 px size and a designerId equal to its class name, so
	 * InvokeFunction can reach it by that name. For example, layout("Gauge", "Dial") stacks the
	 * Gauge at the top of the root with the Dial beneath it.
	 */
	static String layout (String... controls) {
		StringBuilder xml = new StringBuilder ("<LinearLayout xmlns:android='http://schemas.android.com/apk/res/android'"
				+ " xmlns:tools='http://schemas.android.com/tools' android:orientation='vertical' tools:designerId='root'>");
		for (String control : controls)
			xml.append ("<").append (PACKAGE).append (".").append (control).append (" android:layout_width='200px'")
					.append (" android:layout_height='40px' tools:designerId='").append (control).append ("'/>");
		return xml.append ("</LinearLayout>").toString ();
	}

	String openSession (IdeStandIn ide, String xaSdkPath) throws Exception {
		// The session is opened before Process Initialize is sent with the given XaSdkPath; an
		// empty folder passed here leads to LIBRARY_NOT_FOUND.
		String session = TestHost.openSession (ide, project, TestHost.parameters ());
		ide.send ("Process", "Initialize", args ("XaSdkPath", xaSdkPath));
		return session;
	}

	static Map<?, ?> firstChild (BinaryMessage rendered) {
		// Assumes the root has at least one child; index 0 is the first control passed to layout.
		return (Map<?, ?>) ((Object[]) ((Map<?, ?>) rendered.getArgument ("RootView")).get ("Children"))[0];
	}

	/** Blue is the real Gauge; the placeholder is gray. */
	static boolean drawsRealGauge (BinaryMessage rendered) throws Exception {
		BufferedImage image = TestHost.image (rendered);
		// The point lies inside the first control: 56 is the root's top offset below the bar, as
		// PreviewsTest asserts, 20 is half of the 40 px height, and x 150 is within the 200 px
		// width. Blue matches the Gauge's setBackgroundColor.
		return image.getRGB (150, 56 + 20) == 0xFF0000FF;
	}

	@Test
	public void withTheRuntimeTheRealControlIsDrawn () throws Exception {
		try (IdeStandIn ide = TestHost.start (tmp.getRoot (), true, Collections.emptyMap ())) {
			String session = openSession (ide, TestHost.XASDK.getPath ());
			// The log must show the native library loaded and a class loader created with id 1.
			String log = (String) ide.send (session, "Load", args ("LayoutXml", layout ("Gauge", "Dial"))).getArgument ("Log");
			assertTrue (log, log.contains ("Successfully loaded libmono-android"));
			assertTrue (log, log.contains ("Setting id 1 on newly created ClassLoader"));
			BinaryMessage rendered = ide.send (session, "RenderLayout", args ());
			assertTrue (drawsRealGauge (rendered));
			assertEquals (GAUGE, firstChild (rendered).get ("Class"));
			// Dial has only a Context constructor, yet it is still built and answers its own text.
			assertEquals ("DIAL", ide.send (session, "InvokeFunction", args ("ViewId", "Dial", "Name", "getText", "Args", new Object[0])).getArgument ("Result"));

			// Initializing the same session again with another renderingSdkVersion makes the next
			// Load create a class loader with id 2.
			TestHost.initialize (ide, session, project, TestHost.parameters ("renderingSdkVersion", 19));
			log = (String) ide.send (session, "Load", args ("LayoutXml", layout ("Gauge"))).getArgument ("Log");
			assertTrue (log, log.contains ("Setting id 2 on newly created ClassLoader"));
		}
	}

	@Test
	public void withoutTheLibraryTheIdeIsToldAndAPlaceholderIsDrawn () throws Exception {
		try (IdeStandIn ide = TestHost.start (tmp.getRoot (), true, Collections.emptyMap ())) {
			String session = openSession (ide, tmp.newFolder ("empty").getPath ());
			ide.send (session, "Load", args ("LayoutXml", layout ("Gauge")));
			// The host reports the reason unprompted, as the ordinal of
			// DisableCustomControlsReason.
			assertEquals (DisableCustomControlsReason.LIBRARY_NOT_FOUND.ordinal (), ide.waitForMessage ("DisableCustomControls").getArgument ("Reason"));
			assertFalse (drawsRealGauge (ide.send (session, "RenderLayout", args ())));
			// A placeholder answers getText with the short class name, the same value
			// prepareShortName gives.
			assertEquals ("Gauge", ide.send (session, "InvokeFunction", args ("ViewId", "Gauge", "Name", "getText", "Args", new Object[0])).getArgument ("Result"));
		}
	}

	@Test
	public void customComponentsTurnedOnLaterDrawTheRealControl () throws Exception {
		// Uses the project-level start, with no Initialize carrying an SDK path, so sessions draw
		// placeholders until custom components are turned on.
		try (IdeStandIn ide = start ()) {
			String projectId = TestHost.loadProject (ide, project);
			String session = (String) ide.send (projectId, "CreateSession", args ()).getArgument ("SessionId");
			TestHost.initialize (ide, session, project, TestHost.parameters ());
			ide.send (session, "Load", args ("LayoutXml", layout ("Gauge")));
			assertFalse (drawsRealGauge (ide.send (session, "RenderLayout", args ())));
			String other = (String) ide.send (projectId, "CreateSession", args ()).getArgument ("SessionId");
			TestHost.initialize (ide, other, project, TestHost.parameters ());
			// EnableCustomComponents is sent only to the second session, which then draws the real
			// Gauge.
			ide.send (other, "EnableCustomComponents", args ());
			ide.send (other, "Load", args ("LayoutXml", layout ("Gauge")));
			assertTrue (drawsRealGauge (ide.send (other, "RenderLayout", args ())));
			// The first session still answers Load and RenderLayout normally after the other
			// session turned custom components on.
			assertEquals ("LoadResponse", ide.send (session, "Load", args ("LayoutXml", layout ("Gauge"))).getName ());
			assertEquals ("RenderLayoutResponse", ide.send (session, "RenderLayout", args ()).getName ());

			// After ReenableCustomComponentsInProcess, a fresh session draws the real Gauge
			// without its own EnableCustomComponents.
			ide.send ("Process", "ReenableCustomComponentsInProcess", args ());
			String next = (String) ide.send (projectId, "CreateSession", args ()).getArgument ("SessionId");
			TestHost.initialize (ide, next, project, TestHost.parameters ());
			ide.send (next, "Load", args ("LayoutXml", layout ("Gauge")));
			assertTrue (drawsRealGauge (ide.send (next, "RenderLayout", args ())));
		}
	}

	@Test
	public void exceptionsOfControlsReachRootViewAndTheIde () throws Exception {
		try (IdeStandIn ide = TestHost.start (tmp.getRoot (), true, Collections.emptyMap ())) {
			String session = openSession (ide, TestHost.XASDK.getPath ());
			ide.send (session, "Load", args ("LayoutXml", layout ("Broken", "Reporter")));
			BinaryMessage rendered = ide.send (session, "RenderLayout", args ());
			// Same point as drawsRealGauge, inside the Broken control's cell, which must have this
			// exact color.
			assertEquals (0xFFF56D4F, TestHost.image (rendered).getRGB (150, 56 + 20));
			DesignerException broken = (DesignerException) firstChild (rendered).get ("Exception");
			// The DesignerException's message is the class name of the innermost cause. Its
			// cause's message starts with the thrown text plus a newline and carries the stack
			// frame of Broken's constructor.
			assertEquals ("java.lang.IllegalStateException", broken.getMessage ());
			assertTrue (broken.getCause ().getMessage (), broken.getCause ().getMessage ().startsWith ("gauge broke\n"));
			assertTrue (broken.getCause ().getMessage ().contains (PACKAGE + ".Broken.<init>"));

			// Index 1 is the Reporter, because layout keeps the order of its arguments.
			Map<?, ?> reporter = (Map<?, ?>) ((Object[]) ((Map<?, ?>) rendered.getArgument ("RootView")).get ("Children"))[1];
			assertTrue (((DesignerException) reporter.get ("Exception")).getCause ().getMessage ().startsWith ("bad size\n"));
			// reportSoftManagedException produces a separate AddSoftManagedException message,
			// targeted at the control name it was given.
			BinaryMessage soft = ide.waitForMessage ("AddSoftManagedException");
			assertEquals ("Reporter", soft.getTarget ());
		}
	}

	@Test
	public void flushBinariesLoadsTheRebuiltControls () throws Exception {
		try (IdeStandIn ide = TestHost.start (tmp.getRoot (), true, Collections.emptyMap ())) {
			String session = openSession (ide, TestHost.XASDK.getPath ());
			ide.send (session, "Load", args ("LayoutXml", layout ("Gauge")));
			// FlushBinaries between the two loads lets the second Load pick up classes that
			// buildControls recompiled with the text REBUILT.
			ide.send (session, "FlushBinaries", args ());
			buildControls ("REBUILT");
			ide.send (session, "Load", args ("LayoutXml", layout ("Gauge")));
			assertEquals ("REBUILT", ide.send (session, "InvokeFunction", args ("ViewId", "Gauge", "Name", "getText", "Args", new Object[0])).getArgument ("Result"));
		}
	}

	@Test
	public void testSwitchesFailTheLibraryOrEndTheHost () throws Exception {
		// loadlib makes loading the library fail, which the host reports as COULDNT_LOAD_LIBRARY.
		try (IdeStandIn ide = TestHost.start (tmp.getRoot (), true, Map.of ("__XA_TEST_FAIL_CUSTOM_CONTROLS", "loadlib"))) {
			String session = openSession (ide, TestHost.XASDK.getPath ());
			ide.send (session, "Load", args ("LayoutXml", layout ("Gauge")));
			assertEquals (DisableCustomControlsReason.COULDNT_LOAD_LIBRARY.ordinal (), ide.waitForMessage ("DisableCustomControls").getArgument ("Reason"));
		}
		try (IdeStandIn ide = TestHost.start (tmp.getRoot (), true, Map.of ("__XA_TEST_FAIL_CUSTOM_CONTROLS", "initgenericerror"))) {
			String session = openSession (ide, TestHost.XASDK.getPath ());
			ide.send (session, "Load", args ("LayoutXml", layout ("Gauge")));
			// With initgenericerror, a Load after re-initializing must not log a new class loader
			// id.
			TestHost.initialize (ide, session, project, TestHost.parameters ("renderingSdkVersion", 19));
			String log = (String) ide.send (session, "Load", args ("LayoutXml", layout ("Gauge"))).getArgument ("Log");
			assertFalse (log, log.contains ("Setting id"));
		}
		// Not in try-with-resources, because the host is expected to end itself; close comes after
		// its exit code is checked.
		IdeStandIn ide = TestHost.start (tmp.getRoot (), true, Map.of ("__XA_TEST_CRASH_CUSTOM_CONTROLS", "init"));
		String session = openSession (ide, TestHost.XASDK.getPath ());
		// post rather than send, because no response arrives before the host exits with 183.
		ide.post (session, "Load", args ("LayoutXml", layout ("Gauge")));
		assertEquals (183, ide.waitForHost ());
		ide.close ();
	}

	@Test
	public void customClassNamesAndPlaceholderNames () {
		// Built with nulls, since only name handling is used here.
		SessionProjectCallback callback = new SessionProjectCallback (null, null);
		assertTrue (callback.isCustomClassName (GAUGE));
		assertTrue (callback.isCustomClassName ("xamarindesigner.AndroidFormsPreviewerRenderer"));
		assertFalse (callback.isCustomClassName ("md5short.Gauge"));
		assertFalse (callback.isCustomClassName ("android.widget.TextView"));
		assertFalse (callback.isCustomClassName ("Gauge"));
		assertEquals ("Gauge", callback.prepareShortName (GAUGE));
		// The short name is the part after the last dot, but only for custom classes: "a.b" is
		// kept as it stands.
		assertEquals ("ab", callback.prepareShortName ("foo.ab"));
		assertEquals ("a.b", callback.prepareShortName ("a.b"));
		assertNull (AppCompatHelper.getFrameworkWidgetForAppCompatWidget (GAUGE));
	}
}
