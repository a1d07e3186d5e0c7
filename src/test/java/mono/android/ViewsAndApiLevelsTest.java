/*
 * Changes rendered views through SetProperties, InvokeMethod, InvokeFunction and SetScrollY,
 * checks the next render, and then initializes sessions at other API levels. Scroll checks find
 * the accent box by scanning one pixel column with firstY. makeSdk writes a minimal platform
 * folder that the host can load as an SDK target. The last test drives AndroidDesignerHost's
 * static target lookup directly, after resetting its statics.
 */
package mono.android;

import static mono.android.TestHost.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.sdklib.IAndroidTarget;
import com.android.sdklib.repository.AndroidSdkHandler;

import idestandin.IdeStandIn;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

/**
 * Working on rendered views, and sessions at other API levels.
 */
public class ViewsAndApiLevelsTest extends ProjectTestCase {
	/** The top-most y of a pixel of that color in the column, or -1. */
	static int firstY (BufferedImage image, int x, int color) {
		// Scans from the top down, so the first matching pixel in the column wins.
		for (int y = 0; y < image.getHeight (); y++) {
			if (image.getRGB (x, y) == color)
				return y;
		}
		return -1;
	}

	@Test
	public void setPropertiesChangesWhatIsDrawnAndGetPropertiesReadsIt () throws Exception {
		try (IdeStandIn ide = start ()) {
			String session = TestHost.openSession (ide, project, TestHost.parameters ());
			ide.send (session, "Load", args ("LayoutXml", TestHost.LAYOUT));
			Map<?, ?> before = (Map<?, ?>) ((Object[]) ((Map<?, ?>) ide.send (session, "RenderLayout", args ()).getArgument ("RootView")).get ("Children"))[0];
			// A longer text widens the wrap_content TextView, so its Right grows.
			ide.send (session, "SetProperties", args ("ViewId", "text", "Properties", args ("text", "A much longer text than before")));
			Map<?, ?> after = (Map<?, ?>) ((Object[]) ((Map<?, ?>) ide.send (session, "RenderLayout", args ()).getArgument ("RootView")).get ("Children"))[0];
			assertTrue ((int) after.get ("Right") > (int) before.get ("Right"));
			// Only known properties come back: "nothing" is absent from Values.
			Map<?, ?> values = (Map<?, ?>) ide.send (session, "GetProperties", args ("ViewId", "text", "Properties", new Object[] { "text", "nothing" })).getArgument ("Values");
			assertEquals (Map.of ("text", "A much longer text than before"), values);
		}
	}

	@Test
	public void invokeMethodAndFunctionReachTheViewObject () throws Exception {
		try (IdeStandIn ide = start ()) {
			String session = TestHost.openSession (ide, project, TestHost.parameters ());
			ide.send (session, "Load", args ("LayoutXml", TestHost.LAYOUT));
			// getScrollX returns the 40 set by setScrollX, so InvokeMethod and InvokeFunction
			// reach the same view object.
			ide.send (session, "InvokeMethod", args ("ViewId", "button", "Name", "setScrollX", "Args", new Object[] { 40 }));
			assertEquals (40, ide.send (session, "InvokeFunction", args ("ViewId", "button", "Name", "getScrollX", "Args", new Object[0])).getArgument ("Result"));
			// An unknown method name gives Error, but the session keeps rendering.
			BinaryMessage error = ide.send (session, "InvokeFunction", args ("ViewId", "button", "Name", "fly", "Args", new Object[0]));
			assertEquals ("Error", error.getName ());
			assertEquals ("RenderLayoutResponse", ide.send (session, "RenderLayout", args ()).getName ());
		}
	}

	@Test
	public void scrollOffsetsShiftChildrenUntilALoadDropsTheirView () throws Exception {
		try (IdeStandIn ide = start ()) {
			String session = TestHost.openSession (ide, project, TestHost.parameters ());
			ide.send (session, "Load", args ("LayoutXml", TestHost.LAYOUT));
			BufferedImage plain = TestHost.image (ide.send (session, "RenderLayout", args ()));
			// An offset of -30 on the root moves the box 30 pixels down, as firstY shows on column
			// 10 inside the box.
			ide.send (session, "SetScrollY", args ("ViewId", "root", "Offset", -30));
			BufferedImage scrolled = TestHost.image (ide.send (session, "RenderLayout", args ()));
			int boxTop = firstY (plain, 10, 0xFF00FF00);
			assertTrue (boxTop > 0);
			assertEquals (boxTop + 30, firstY (scrolled, 10, 0xFF00FF00));

			// Rendering a layout whose root has no designer id, then loading the original again,
			// drops the stored offset, so the box returns to its first position.
			ide.send (session, "Load", args ("LayoutXml", TestHost.LAYOUT.replace ("tools:designerId='root'", "")));
			ide.send (session, "RenderLayout", args ());
			ide.send (session, "Load", args ("LayoutXml", TestHost.LAYOUT));
			assertEquals (boxTop, firstY (TestHost.image (ide.send (session, "RenderLayout", args ())), 10, 0xFF00FF00));
		}
	}

	static File makeSdk (File dir, int apiLevel) throws Exception {
		File platform = new File (dir, "platforms/android-" + apiLevel);
		// source.properties and build.prop carry the API level, and attrs.xml is copied from the
		// embedded data so the platform has a resource folder.
		TestHost.write (new File (platform, "source.properties"), "Pkg.Desc=Android SDK Platform " + apiLevel
				+ "\nPkg.Revision=1\nAndroidVersion.ApiLevel=" + apiLevel + "\nPlatform.Version=" + apiLevel + "\nLayoutlib.Api=15\nLayoutlib.Revision=1\n");
		TestHost.write (new File (platform, "build.prop"), "ro.build.version.sdk=" + apiLevel + "\n");
		new File (platform, "data/res/values").mkdirs ();
		java.nio.file.Files.copy (new File (TestHost.EMBEDDED, "data/res/values/attrs.xml").toPath (), new File (platform, "data/res/values/attrs.xml").toPath ());
		return dir;
	}

	@Test
	public void sessionsRenderAtOlderAndSdkLevelsAndFailAtMissingOnes () throws Exception {
		File sdk = makeSdk (tmp.newFolder ("sdk"), 28);
		try (IdeStandIn ide = start ()) {
			// API 19 renders before any SdkPath is sent.
			String session = TestHost.openSession (ide, project, TestHost.parameters ("renderingSdkVersion", 19));
			ide.send (session, "Load", args ("LayoutXml", TestHost.LAYOUT));
			assertNotNull (TestHost.image (ide.send (session, "RenderLayout", args ())));

			// Initializing the process again with an SdkPath makes API 28 available from the
			// folder that makeSdk wrote.
			ide.send ("Process", "Initialize", args ("SdkPath", sdk.getPath (), "XaSdkPath", TestHost.XASDK.getPath ()));
			TestHost.initialize (ide, session, project, TestHost.parameters ("renderingSdkVersion", 28));
			ide.send (session, "Load", args ("LayoutXml", TestHost.LAYOUT));
			assertNotNull (TestHost.image (ide.send (session, "RenderLayout", args ())));

			// API 30 is neither embedded nor in that SDK, so Initialize answers with a
			// non-internal Error carrying a message for the user.
			BinaryMessage error = TestHost.initialize (ide, session, project, TestHost.parameters ("renderingSdkVersion", 30));
			assertEquals ("Error", error.getName ());
			assertEquals (false, error.getArgument ("IsInternal"));
			assertEquals ("Android version not installed", error.getArgument ("Message"));
		}
	}

	static IAndroidTarget wrapped (AndroidTarget target) throws Exception {
		// Reads AndroidTarget's private target field to compare the IAndroidTarget it wraps.
		Field field = AndroidTarget.class.getDeclaredField ("target");
		field.setAccessible (true);
		return (IAndroidTarget) field.get (target);
	}

	@Test
	public void targetsAreTheEmbeddedLevelThenCompatibilityThenTheSdk () throws Exception {
		HostProcessConnection.consoleOut = new PrintWriter (OutputStream.nullOutputStream ());
		// The embedded target is API 26 and the SDK folder has API 28. targets is cleared so
		// lookups cached by other tests cannot answer.
		AndroidDesignerHost.embeddedTarget = new EmbeddedLayoutLibTarget (TestHost.EMBEDDED.getPath (), 26);
		AndroidDesignerHost.sdk = AndroidSdkHandler.getInstance (makeSdk (tmp.newFolder ("sdk"), 28));
		AndroidDesignerHost.targets.clear ();

		// API 26 yields the embedded target itself.
		assertSame (AndroidDesignerHost.embeddedTarget, wrapped (AndroidDesignerHost.getAndroidTarget (26)));
		// API 20 yields a CompatibilityAndroidTarget at level 20, and asking again returns the
		// same cached AndroidTarget.
		AndroidTarget old = AndroidDesignerHost.getAndroidTarget (20);
		assertTrue (wrapped (old) instanceof CompatibilityAndroidTarget);
		assertEquals (20, wrapped (old).getVersion ().getApiLevel ());
		assertSame (old, AndroidDesignerHost.getAndroidTarget (20));
		IAndroidTarget fromSdk = wrapped (AndroidDesignerHost.getAndroidTarget (28));
		assertEquals (28, fromSdk.getVersion ().getApiLevel ());
		assertNotEquals (AndroidDesignerHost.embeddedTarget, fromSdk);
		// API 21 is found neither in the embedded target, nor as a compatibility target, nor in
		// the SDK, so the lookup gives null and nothing is cached for it.
		assertNull (AndroidDesignerHost.getAndroidTarget (21));
		assertTrue (!AndroidDesignerHost.targets.containsKey (21));
	}
}
