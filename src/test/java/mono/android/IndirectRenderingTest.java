/*
 * Tests rendering into a shared IOSurface instead of PNG images. A session opened with
 * useIndirectRendering answers RenderLayout with an empty image and then sends
 * RefreshIndirectRendering carrying the handle of the surface it drew into. The test reads that
 * surface back and counts green pixels. It then re-initializes the same session without the flag
 * and checks that PNG output returns.
 */
package mono.android;

import static mono.android.TestHost.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import idestandin.IdeStandIn;

import iosurface.IOSurface;

import org.junit.Test;

/**
 * Rendering into a shared surface instead of PNGs, over the host's socket.
 */
public class IndirectRenderingTest extends ProjectTestCase {
	@Test
	public void indirectRenderingFillsASurfaceThatTheIdeIsToldOf () throws Exception {
		try (IdeStandIn ide = start ()) {
			String session = TestHost.openSession (ide, project, TestHost.parameters ("useIndirectRendering", true));
			ide.send (session, "Load", args ("LayoutXml", TestHost.LAYOUT));
			// Load alone already triggers a refresh, which must be consumed before the one sent
			// after RenderLayout.
			ide.waitForMessage ("RefreshIndirectRendering");
			// An empty byte array in Image, not a missing argument, marks the indirect path.
			assertArrayEquals (new byte[0], (byte[]) ide.send (session, "RenderLayout", args ()).getArgument ("Image"));
			BinaryMessage refresh = ide.waitForMessage ("RefreshIndirectRendering");
			assertEquals (session, refresh.getTarget ());

			// The handle arrives as a Long and is resolved in this process.
			IOSurface surface = IOSurface.lookup ((Long) refresh.getArgument ("SurfaceHandle"));
			assertEquals (480, surface.getWidth ());
			int[] pixels = surface.read ();
			int boxes = 0;
			for (int pixel : pixels)
				boxes += pixel == 0xFF00FF00 ? 1 : 0;
			// Exactly 2500 pixels of 0xFF00FF00, the area of a 50 by 50 square.
			assertEquals (50 * 50, boxes);

			// Re-initializing without useIndirectRendering turns PNG output back on; the image is
			// 800 px high.
			TestHost.initialize (ide, session, project, TestHost.parameters ());
			ide.send (session, "Load", args ("LayoutXml", TestHost.LAYOUT));
			assertEquals (800, TestHost.image (ide.send (session, "RenderLayout", args ())).getHeight ());
		}
	}
}
