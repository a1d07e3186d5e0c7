/*
 * Tests the Lint target end to end: InspectLayout on a layout with known problems, on one with
 * none, and on text that is not XML. Each finding arrives as a map with Id, Severity, Message and
 * Line. The tests check them as "Id@Line" strings, so they hold regardless of the order lint
 * reports in.
 */
package mono.android;

import static mono.android.TestHost.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import idestandin.IdeStandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The lint controller's inspections, over the host's socket.
 */
public class LintTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder ();

	static final String HEAD = "<LinearLayout xmlns:android='http://schemas.android.com/apk/res/android'\n"
			+ "    android:layout_width='match_parent' android:layout_height='match_parent' android:orientation='vertical'>\n";

	/**
	 * The host registers the lint controller only after it sends Connect, so a Process message
	 * goes first, as an IDE's would.
	 */
	IdeStandIn start () throws Exception {
		IdeStandIn ide = TestHost.start (tmp.getRoot (), false, Collections.emptyMap ());
		ide.send ("Process", "GetDevices", args ());
		return ide;
	}

	@Test
	public void inspectLayoutAnswersLintsFindingsAtTheirLines () throws Exception {
		try (IdeStandIn ide = start ()) {
			Object[] findings = (Object[]) ide.send ("Lint", "InspectLayout", args ("LayoutXml", HEAD
					+ "  <TextView android:layout_width='wrap_content' android:layout_height='wrap_content' android:text='Hard coded'/>\n"
					+ "  <ImageView android:layout_width='wrap_content' android:layout_height='wrap_content'/>\n"
					+ "</LinearLayout>")).getArgument ("Findings");
			List<String> found = new ArrayList<> ();
			for (Object finding : findings) {
				Map<?, ?> map = (Map<?, ?>) finding;
				found.add (map.get ("Id") + "@" + map.get ("Line"));
				assertTrue (((String) map.get ("Message")).length () > 0);
				// Every finding here must have a non-empty message and Warning severity.
				assertEquals ("Warning", map.get ("Severity"));
			}
			assertTrue (found.toString (), found.contains ("HardcodedText@2"));
			assertTrue (found.toString (), found.contains ("ContentDescription@3"));

			// A plain View with fixed sizes must yield an empty findings array, not a missing one.
			Object[] none = (Object[]) ide.send ("Lint", "InspectLayout", args ("LayoutXml", HEAD
					+ "  <View android:layout_width='match_parent' android:layout_height='10dp'/>\n</LinearLayout>")).getArgument ("Findings");
			assertArrayEquals (new Object[0], none);
		}
	}

	@Test
	public void textThatIsNotXmlGetsAnErrorAndTheControllerGoesOn () throws Exception {
		try (IdeStandIn ide = start ()) {
			// Unclosed elements fail the well-formedness check; the Error is not flagged internal
			// and its message comes from the controller's "not well-formed" text.
			BinaryMessage error = ide.send ("Lint", "InspectLayout", args ("LayoutXml", "<LinearLayout><TextView>"));
			assertEquals ("Error", error.getName ());
			assertEquals (false, error.getArgument ("IsInternal"));
			assertTrue ((String) error.getArgument ("Message"), ((String) error.getArgument ("Message")).contains ("not well-formed"));
			// The same controller must still answer a valid layout after the error.
			assertEquals ("InspectLayoutResponse", ide.send ("Lint", "InspectLayout", args ("LayoutXml", HEAD + "</LinearLayout>")).getName ());
		}
	}
}
