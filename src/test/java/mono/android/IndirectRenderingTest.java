package mono.android;

import static mono.android.TestHost.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import idestandin.IdeStandIn;

import iosurface.IOSurface;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rendering into a shared surface instead of PNGs, over the host's socket.
 */
public class IndirectRenderingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder ();

	@Test
	public void indirectRenderingFillsASurfaceThatTheIdeIsToldOf () throws Exception {
		java.io.File project = TestHost.makeProject (tmp.newFolder ("project"));
		try (IdeStandIn ide = TestHost.start (tmp.getRoot (), false, Collections.emptyMap ())) {
			String session = TestHost.openSession (ide, project, TestHost.parameters ("useIndirectRendering", true));
			ide.send (session, "Load", args ("LayoutXml", TestHost.LAYOUT));
			ide.waitForMessage ("RefreshIndirectRendering");
			assertArrayEquals (new byte[0], (byte[]) ide.send (session, "RenderLayout", args ()).getArgument ("Image"));
			BinaryMessage refresh = ide.waitForMessage ("RefreshIndirectRendering");
			assertEquals (session, refresh.getTarget ());

			IOSurface surface = IOSurface.lookup ((Long) refresh.getArgument ("SurfaceHandle"));
			assertEquals (480, surface.getWidth ());
			int[] pixels = surface.read ();
			int boxes = 0;
			for (int pixel : pixels)
				boxes += pixel == 0xFF00FF00 ? 1 : 0;
			assertEquals (50 * 50, boxes);

			TestHost.initialize (ide, session, project, TestHost.parameters ());
			ide.send (session, "Load", args ("LayoutXml", TestHost.LAYOUT));
			assertEquals (800, TestHost.image (ide.send (session, "RenderLayout", args ())).getHeight ());
		}
	}
}
