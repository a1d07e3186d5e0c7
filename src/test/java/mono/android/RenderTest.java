/*
 * Drives a session through Load, RenderLayout, RenderXml, RenderDrawable, InvokeFunction,
 * Initialize and Unload over the host's socket, and checks the images and view trees in the
 * answers. Each test opens a session on the ProjectTestCase project with TestHost.parameters
 * defaults, which give a 480 by 800 screen. Images are decoded from the Image argument with
 * TestHost.image. The colors checked are the ones makeProject wrote: accent is 0xFF00FF00, and
 * photo.png has a red top-left pixel.
 */
package mono.android;

import static mono.android.TestHost.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import idestandin.IdeStandIn;

import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.Test;

/**
 * The session's render messages through the stand-in renderer, over the host's socket.
 */
public class RenderTest extends ProjectTestCase {
	/**
	 * Children arrive as an Object array of maps; the cast assumes each child map is keyed by
	 * strings.
	 */
	@SuppressWarnings ("unchecked")
	static Map<String, Object> child (Map<String, Object> view, int index) {
		return (Map<String, Object>) ((Object[]) view.get ("Children"))[index];
	}

	@Test
	public void renderLayoutDrawsTheLayoutAndDescribesItsViews () throws Exception {
		try (IdeStandIn ide = start ()) {
			String session = TestHost.openSession (ide, project, TestHost.parameters ());
			ide.send (session, "Load", args ("LayoutXml", TestHost.LAYOUT));
			BinaryMessage rendered = ide.send (session, "RenderLayout", args ());
			BufferedImage image = TestHost.image (rendered);
			// The image covers the whole 480 by 800 screen from parameters, not just the layout.
			assertEquals (480, image.getWidth ());
			assertEquals (800, image.getHeight ());

			@SuppressWarnings ("unchecked")
			Map<String, Object> root = (Map<String, Object>) rendered.getArgument ("RootView");
			assertEquals ("android.widget.LinearLayout", root.get ("Class"));
			// Child bounds are relative to the root, which starts 56 pixels down the image, so the
			// box check below adds 56 to reach image coordinates.
			assertEquals (56, root.get ("Top"));
			assertEquals (480, root.get ("Right"));
			assertEquals ("android.widget.TextView", child (root, 0).get ("Class"));
			assertEquals ("button", child (root, 1).get ("Id"));
			Map<String, Object> box = child (root, 2);
			assertEquals ("box", box.get ("Id"));
			// At MEDIUM density, which is 160 dpi, 50dp is 50 pixels.
			assertEquals (50, (int) box.get ("Right") - (int) box.get ("Left"));
			// Adding 25 on each axis lands in the middle of the 50-pixel square, which is painted
			// the accent color.
			assertEquals (0xFF00FF00, image.getRGB ((int) box.get ("Left") + 25, 56 + (int) box.get ("Top") + 25));
			// InvokeFunction calls getText on the view whose designer id is text, and
			// @string/greeting has resolved to "Hello there".
			assertEquals ("Hello there", ide.send (session, "InvokeFunction", args ("ViewId", "text", "Name", "getText", "Args", new Object[0])).getArgument ("Result"));
		}
	}

	@Test
	public void sampleDataFillsToolsText () throws Exception {
		try (IdeStandIn ide = start ()) {
			String session = TestHost.openSession (ide, project, TestHost.parameters ());
			// tools:text can name sample data; @tools:sample/full_names yields two capitalised
			// words, as the regex checks.
			ide.send (session, "Load", args ("LayoutXml", "<TextView xmlns:tools='http://schemas.android.com/tools'"
					+ " tools:text='@tools:sample/full_names' tools:designerId='name'/>"));
			Object text = ide.send (session, "InvokeFunction", args ("ViewId", "name", "Name", "getText", "Args", new Object[0])).getArgument ("Result");
			assertTrue (String.valueOf (text), ((String) text).matches ("[A-Z][a-z]+ [A-Z][a-z]+"));
		}
	}

	@Test
	public void renderXmlCropsTheImageToTheRoot () throws Exception {
		try (IdeStandIn ide = start ()) {
			String session = TestHost.openSession (ide, project, TestHost.parameters ());
			// The request offers 400 by 800, but the image is cropped to the wrap_content root.
			// The root sizes to its 120dp by 30dp child, which is 120 by 30 pixels at MEDIUM
			// density.
			BufferedImage image = TestHost.image (ide.send (session, "RenderXml", args ("Xml",
					"<FrameLayout xmlns:android='http://schemas.android.com/apk/res/android' android:layout_width='wrap_content'"
					+ " android:layout_height='wrap_content'><View android:layout_width='120dp' android:layout_height='30dp'"
					+ " android:background='@color/accent'/></FrameLayout>", "Width", 400, "Height", 800)));
			assertEquals (120, image.getWidth ());
			assertEquals (30, image.getHeight ());
			// The point 60,15 is the centre of that 120 by 30 image.
			assertEquals (0xFF00FF00, image.getRGB (60, 15));
		}
	}

	@Test
	public void renderDrawableDrawsColorsBitmapsAndFrameworkDrawables () throws Exception {
		try (IdeStandIn ide = start ()) {
			String session = TestHost.openSession (ide, project, TestHost.parameters ());
			// A color resource fills the whole requested size.
			BufferedImage color = TestHost.image (ide.send (session, "RenderDrawable", args ("Name", "@color/accent", "FromFramework", false, "Width", 32, "Height", 32)));
			assertEquals (32, color.getWidth ());
			assertEquals (0xFF00FF00, color.getRGB (16, 16));

			// photo is named without a type prefix and found among the project's drawables. The 4
			// by 4 PNG is scaled to 40 by 40, so each source pixel covers 10 by 10, and 2,2 falls
			// inside the red top-left one.
			BufferedImage photo = TestHost.image (ide.send (session, "RenderDrawable", args ("Name", "photo", "FromFramework", false, "Width", 40, "Height", 40)));
			assertEquals (40, photo.getHeight ());
			assertEquals (0xFFFF0000, photo.getRGB (2, 2));

			// With FromFramework true, the name is looked up in the framework resources serialized
			// from the embedded data/res.
			BufferedImage framework = TestHost.image (ide.send (session, "RenderDrawable", args ("Name", "presence_online", "FromFramework", true, "Width", 20, "Height", 20)));
			assertEquals (0xFF669900, framework.getRGB (10, 10));

			// An unknown drawable is not an error: the normal response comes back with a null
			// Image.
			BinaryMessage unknown = ide.send (session, "RenderDrawable", args ("Name", "nothing", "FromFramework", false, "Width", 20, "Height", 20));
			assertEquals ("RenderDrawableResponse", unknown.getName ());
			assertNull (unknown.getArgument ("Image"));
		}
	}

	@Test
	public void layoutOnlyGivesViewsWithoutAnImageAndFormsModeStillDraws () throws Exception {
		try (IdeStandIn ide = start ()) {
			// layoutOnly returns the view tree with its three children but an empty image byte
			// array.
			String session = TestHost.openSession (ide, project, TestHost.parameters ("layoutOnly", true));
			ide.send (session, "Load", args ("LayoutXml", TestHost.LAYOUT));
			BinaryMessage rendered = ide.send (session, "RenderLayout", args ());
			assertArrayEquals (new byte[0], (byte[]) rendered.getArgument ("Image"));
			assertEquals (3, ((Object[]) ((Map<?, ?>) rendered.getArgument ("RootView")).get ("Children")).length);

			// Initializing the same session again replaces its parameters. Load is sent again, and
			// in Xamarin Forms mode the layout still draws at full screen height.
			TestHost.initialize (ide, session, project, TestHost.parameters ("isXamarinFormsDesigner", true));
			ide.send (session, "Load", args ("LayoutXml", TestHost.LAYOUT));
			assertEquals (800, TestHost.image (ide.send (session, "RenderLayout", args ())).getHeight ());
		}
	}

	@Test
	public void sessionsFailWithoutInitializeAndAfterUnload () throws Exception {
		try (IdeStandIn ide = start ()) {
			String projectId = TestHost.loadProject (ide, project);
			// A session that was created but never initialized answers Load with Error.
			String fresh = (String) ide.send (projectId, "CreateSession", args ()).getArgument ("SessionId");
			assertEquals ("Error", ide.send (fresh, "Load", args ("LayoutXml", TestHost.LAYOUT)).getName ());

			String session = (String) ide.send (projectId, "CreateSession", args ()).getArgument ("SessionId");
			// Both resource files are missing, yet Initialize succeeds. The project file is named
			// in the Log, and a View sized in px, which needs no resources, still renders.
			BinaryMessage initialized = ide.send (session, "Initialize", args ("Parameters", TestHost.parameters (),
					"SerializedProjectResourceFiles", new Object[] { "/no/such/file.res" },
					"SerializedFrameworkResourceFile", "/no/such/framework.res"));
			assertTrue ((String) initialized.getArgument ("Log"), ((String) initialized.getArgument ("Log")).contains ("Could not parse resource file /no/such/file.res"));
			ide.send (session, "Load", args ("LayoutXml", "<View xmlns:android='http://schemas.android.com/apk/res/android' android:layout_width='10px' android:layout_height='10px'/>"));
			assertNotNull (TestHost.image (ide.send (session, "RenderLayout", args ())));

			// After Unload the session answers Error, but the project still creates and serves new
			// sessions.
			ide.send (session, "Unload", args ());
			assertEquals ("Error", ide.send (session, "RenderLayout", args ()).getName ());
			String next = (String) ide.send (projectId, "CreateSession", args ()).getArgument ("SessionId");
			TestHost.initialize (ide, next, project, TestHost.parameters ());
			ide.send (next, "Load", args ("LayoutXml", TestHost.LAYOUT));
			assertEquals (480, TestHost.image (ide.send (next, "RenderLayout", args ())).getWidth ());
		}
	}
}
