/*
 * Tests what the renderer requests from the project beyond plain inflation: included layouts,
 * ListView rows and headers, action bar menus and tabs, a RecyclerView's generated adapter,
 * downloadable fonts and adaptive icons. addToProject writes the needed resource files into the
 * project before each test. Each test opens a session, loads a layout or asks for a drawable, and
 * checks RootView geometry, InvokeFunction results or pixels. The last test drives
 * SessionProjectCallback directly to show how root tools attributes and adapter bindings are
 * parsed and then cleared.
 */
package mono.android;

import static mono.android.TestHost.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.ide.common.rendering.api.ResourceReference;

import idestandin.IdeStandIn;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.objectweb.asm.ClassReader;

/**
 * What the renderer asks the project for beyond plain inflation, over the host's socket.
 */
public class PreviewsTest extends ProjectTestCase {
	static final String NS = " xmlns:android='http://schemas.android.com/apk/res/android' xmlns:tools='http://schemas.android.com/tools' ";

	@Before
	public void addToProject () throws Exception {
		// The part layout is a 40 px blue square, row holds a TextView and a CheckBox, head is a
		// header text, main is a two-item menu, fancy is a provider font, and icon is an adaptive
		// icon on @color/accent.
		File res = new File (project, "Resources");
		TestHost.write (new File (res, "layout/part.xml"), "<View" + NS + "android:layout_width='40px' android:layout_height='40px'"
				+ " android:background='#FF0000FF' tools:designerId='part'/>");
		TestHost.write (new File (res, "layout/row.xml"), "<LinearLayout" + NS + "android:layout_width='match_parent'"
				+ " android:layout_height='wrap_content' tools:designerId='row'><TextView android:layout_width='wrap_content'"
				+ " android:layout_height='wrap_content' tools:designerId='rowText'/><CheckBox android:layout_width='wrap_content'"
				+ " android:layout_height='wrap_content' tools:designerId='rowBox'/></LinearLayout>");
		TestHost.write (new File (res, "layout/head.xml"), "<TextView" + NS + "android:text='HEADER'/>");
		TestHost.write (new File (res, "menu/main.xml"), "<menu" + NS + "><item android:title='Search'/><item android:title='Share'/></menu>");
		TestHost.write (new File (res, "font/fancy.xml"), "<font-family xmlns:app='http://schemas.android.com/apk/res-auto'"
				+ " app:fontProviderAuthority='com.google.android.gms.fonts' app:fontProviderQuery='name=Fancy&amp;weight=400'/>");
		TestHost.write (new File (res, "mipmap/icon.xml"), "<adaptive-icon" + NS + "><background android:drawable='@color/accent'/></adaptive-icon>");
		// APPEND adds a row layout entry to the project's existing R.txt rather than replacing it.
		Files.writeString (new File (project, "Android/R.txt").toPath (), "int layout row 0x7f050000\n", java.nio.file.StandardOpenOption.APPEND);
	}

	IdeStandIn start (Map<String, String> environment) throws Exception {
		return TestHost.start (tmp.getRoot (), false, environment);
	}

	/**
	 * Calls a no-argument method on the view with this designer id and returns its Result.
	 */
	static Object invoke (IdeStandIn ide, String session, String viewId, String method) throws Exception {
		return ide.send (session, "InvokeFunction", args ("ViewId", viewId, "Name", method, "Args", new Object[0])).getArgument ("Result");
	}

	@SuppressWarnings ("unchecked")
	static Map<String, Object> root (BinaryMessage rendered) {
		return (Map<String, Object>) rendered.getArgument ("RootView");
	}

	/**
	 * Index into the Children array of a RootView map; the index must exist.
	 */
	static Map<?, ?> child (Map<?, ?> view, int index) {
		return (Map<?, ?>) ((Object[]) view.get ("Children"))[index];
	}

	@Test
	public void includedLayoutsAreDrawn () throws Exception {
		try (IdeStandIn ide = start ()) {
			String session = TestHost.openSession (ide, project, TestHost.parameters ());
			ide.send (session, "Load", args ("LayoutXml", "<LinearLayout" + NS + "tools:designerId='root'><include layout='@layout/part'/>"
					+ "<View android:layout_width='40px' android:layout_height='40px' android:background='@color/accent' tools:designerId='box'/></LinearLayout>"));
			BinaryMessage rendered = ide.send (session, "RenderLayout", args ());
			// The included view keeps the designerId of the included layout's root.
			assertEquals ("part", child (root (rendered), 0).get ("Id"));
			// At y 56 + 20, the middle row of both 40 px squares: x 20 falls in the included blue
			// square and x 60 in the second square, whose @color/accent is expected to draw as
			// 0xFF00FF00.
			assertEquals (0xFF0000FF, TestHost.image (rendered).getRGB (20, 56 + 20));
			assertEquals (0xFF00FF00, TestHost.image (rendered).getRGB (60, 56 + 20));
		}
	}

	@Test
	public void listViewsShowTheirBoundRows () throws Exception {
		try (IdeStandIn ide = start ()) {
			String session = TestHost.openSession (ide, project, TestHost.parameters ());
			ide.send (session, "Load", args ("LayoutXml", "<ListView" + NS + "android:layout_width='match_parent' android:layout_height='match_parent'"
					+ " tools:listitem='@layout/row' tools:listheader='@layout/head' tools:designerId='list'/>"));
			BinaryMessage rendered = ide.send (session, "RenderLayout", args ());
			// The list has 5 children, and the first row's TextView shows generated sample text.
			assertEquals (5, invoke (ide, session, "list", "getChildCount"));
			assertEquals ("Example text 0", invoke (ide, session, "rowText", "getText"));
			BufferedImage image = TestHost.image (rendered);
			// For each of the first four rows, the CheckBox is sampled 4 px in from its left edge
			// and 5 px above its vertical middle, in image coordinates (56 + row top + box
			// middle). The color 0xFF009688 must appear on rows 0 and 2 only.
			for (int row = 0; row < 4; row++) {
				Map<?, ?> rowView = child (root (rendered), row);
				Map<?, ?> box = child (rowView, 1);
				int x = (int) box.get ("Left") + 4;
				int y = 56 + (int) rowView.get ("Top") + ((int) box.get ("Top") + (int) box.get ("Bottom")) / 2 - 5;
				assertEquals ("row " + row, row % 2 == 0, image.getRGB (x, y) == 0xFF009688);
			}
		}
	}

	/** White pixels in the right half of the title bar: the menu items' titles. */
	static int menuPixels (BufferedImage image) {
		// For an image 480 wide, columns 240 to 479 across the top 56 rows are counted.
		int count = 0;
		for (int x = image.getWidth () / 2; x < image.getWidth (); x++) {
			for (int y = 0; y < 56; y++)
				count += image.getRGB (x, y) == 0xFFFFFFFF ? 1 : 0;
		}
		return count;
	}

	@Test
	public void theActionBarShowsTheMenuAndTabsThatTheRootNames () throws Exception {
		try (IdeStandIn ide = start ()) {
			String session = TestHost.openSession (ide, project, TestHost.parameters ());
			ide.send (session, "Load", args ("LayoutXml", "<FrameLayout" + NS + "tools:menu='main' tools:actionBarNavMode='tabs' tools:designerId='root'/>"));
			BinaryMessage rendered = ide.send (session, "RenderLayout", args ());
			// Tabs push the root down from 56 to 104, a 48 px row below the bar, and the menu
			// titles appear as white pixels.
			assertEquals (56 + 48, root (rendered).get ("Top"));
			assertTrue (menuPixels (TestHost.image (rendered)) > 0);

			// Loading a root without these attributes must clear the previous menu and tabs.
			ide.send (session, "Load", args ("LayoutXml", "<FrameLayout" + NS + "tools:designerId='root'/>"));
			rendered = ide.send (session, "RenderLayout", args ());
			assertEquals (56, root (rendered).get ("Top"));
			assertEquals (0, menuPixels (TestHost.image (rendered)));
		}
	}

	@Test
	public void recyclerViewsShowTheirItemsThroughTheGeneratedAdapter () throws Exception {
		String head = "package android.support.v7.widget; import android.content.Context; import android.util.AttributeSet; import android.view.*; ";
		// A small RecyclerView is compiled into the project: setAdapter asks the adapter for
		// getItemCount holders, binds each one in order and adds its itemView.
		TestHost.compile (new File (project, "Android/bin/classes"), Map.of ("RecyclerView.java", head
				+ "public class RecyclerView extends android.widget.LinearLayout {"
				+ " public RecyclerView (Context c, AttributeSet a) { super (c, a); setOrientation (VERTICAL); }"
				+ " public void setAdapter (Adapter adapter) { for (int i = 0; i < adapter.getItemCount (); i++) {"
				+ "  ViewHolder holder = adapter.onCreateViewHolder (this, 0); adapter.onBindViewHolder (holder, i); addView (holder.itemView); } }"
				+ " public abstract static class Adapter<VH extends ViewHolder> { public abstract VH onCreateViewHolder (ViewGroup parent, int type);"
				+ "  public abstract void onBindViewHolder (VH holder, int position); public abstract int getItemCount (); }"
				+ " public abstract static class ViewHolder { public final View itemView; public ViewHolder (View view) { itemView = view; } } }"));
		try (IdeStandIn ide = start ()) {
			String session = TestHost.openSession (ide, project, TestHost.parameters ());
			ide.send (session, "Load", args ("LayoutXml", "<android.support.v7.widget.RecyclerView" + NS + "android:layout_width='match_parent'"
					+ " android:layout_height='match_parent' tools:listitem='@layout/row' tools:designerId='recycler'/>"));
			// The generated adapter must yield RecyclerViewHelper.ITEM_COUNT children.
			assertEquals (RecyclerViewHelper.ITEM_COUNT, invoke (ide, session, "recycler", "getChildCount"));
		}
		// ASM reads the generated classes and checks that their superclasses are the nested
		// Adapter and ViewHolder, in internal names with $.
		assertEquals ("android/support/v7/widget/RecyclerView$Adapter", new ClassReader (RecyclerViewHelper.getAdapterClass ()).getSuperName ());
		assertEquals ("android/support/v7/widget/RecyclerView$ViewHolder", new ClassReader (RecyclerViewHelper.getViewHolder ()).getSuperName ());
	}

	/**
	 * The provider has the font only after the first render, so that render cannot have it.
	 */
	@Test
	public void aDownloadableFontIsDrawnOnceDownloaded () throws Exception {
		File provider = tmp.newFolder ("provider");
		File cache = new File (tmp.getRoot (), "cache");
		// The environment points the host at an empty provider folder and a cache folder that does
		// not exist yet.
		try (IdeStandIn ide = start (Map.of ("DESIGNER_FONT_PROVIDER", provider.getPath (), "DESIGNER_FONT_CACHE", cache.getPath ()))) {
			String session = TestHost.openSession (ide, project, TestHost.parameters ());
			ide.send (session, "Load", args ("LayoutXml", "<TextView" + NS + "android:text='iiii' android:fontFamily='@font/fancy' tools:designerId='t'/>"));
			Object before = root (ide.send (session, "RenderLayout", args ())).get ("Right");
			Files.copy (new File ("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf").toPath (), new File (provider, "Fancy.ttf").toPath ());
			// The font, copied in after the first render, is still absent from the second render,
			// whose width stays the same.
			assertEquals (before, root (ide.send (session, "RenderLayout", args ())).get ("Right"));
			// Polls up to 100 times at 100 ms, about 10 seconds, until the font appears in the
			// cache.
			for (int i = 0; i < 100 && !new File (cache, "Fancy.ttf").isFile (); i++)
				Thread.sleep (100);
			assertNotEquals (before, root (ide.send (session, "RenderLayout", args ())).get ("Right"));
		}
	}

	@Test
	public void adaptiveIconsAreClippedToTheMask () throws Exception {
		try (IdeStandIn ide = start ()) {
			String session = TestHost.openSession (ide, project, TestHost.parameters ());
			// The project's mipmap icon, rendered at 100 by 100.
			BufferedImage icon = TestHost.image (ide.send (session, "RenderDrawable", args ("Name", "icon", "FromFramework", false, "Width", 100, "Height", 100)));
			// The center and the middle of the top edge lie inside the mask, while the corner at
			// (3, 3) is clipped to fully transparent.
			assertEquals (0xFF00FF00, icon.getRGB (50, 50));
			assertEquals (0xFF00FF00, icon.getRGB (50, 2));
			assertEquals (0, icon.getRGB (3, 3));
		}
	}

	@Test
	public void toolsAttributesSetTheActionBarAndBindings () {
		SessionProjectCallback callback = new SessionProjectCallback (null, null);
		// The menu list is split on commas, trimmed and stripped of empty entries: " main, ,extra"
		// gives main and extra.
		callback.onRootAttributeRead ("menu", " main, ,extra");
		// LIST is matched without regard to case and maps to navigation mode 1.
		callback.onRootAttributeRead ("actionBarNavMode", "LIST");
		assertEquals (List.of ("main", "extra"), callback.getActionBarCallback ().getMenuIdNames ());
		assertEquals (1, callback.getActionBarCallback ().getNavigationMode ());
		// An @android: footer becomes a framework ResourceReference named foot.
		callback.onAdapterBindingDescriptionRead ("list", "@layout/row", null, "@android:layout/foot");
		assertEquals (new ResourceReference ("foot", true), callback.getAdapterBinding (null, "list", null).getFooterAt (0));
		// A binding with no view id is never stored, so the lookup for a null id gives null.
		callback.onAdapterBindingDescriptionRead (null, "@layout/row", null, null);
		assertNull (callback.getAdapterBinding (null, null, null));
		// onParseStart resets the menus and bindings left from the previous parse.
		callback.onParseStart ();
		assertEquals (0, callback.getActionBarCallback ().getMenuIdNames ().size ());
		assertNull (callback.getAdapterBinding (null, "list", null));
	}
}
