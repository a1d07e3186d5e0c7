/*
 * Exercises project loading and session creation through IdeStandIn messages, then checks
 * Project's resource-id lookups and LayoutParser directly, without a socket. The socket tests
 * start a host in the temporary folder and load the folder built by TestHost.makeProject. They
 * send messages addressed to "Process", to a project id or to a session id, and each message is
 * answered by a BinaryMessage. The direct tests point HostProcessConnection's statics at null
 * streams before constructing a Project. They feed literal XML to LayoutParser.parseXml and pull
 * events until END_DOCUMENT.
 */
package mono.android;

import static mono.android.TestHost.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.resources.ResourceType;
import com.android.util.Pair;

import idestandin.IdeStandIn;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loading projects and creating sessions over the host's socket, and the rules of the project's
 * resource ids and of the layout parser.
 */
public class ProjectTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder ();

	@Test
	public void loadProjectAnswersItsIdAndTheProjectCreatesSessions () throws Exception {
		File project = TestHost.makeProject (tmp.newFolder ("project"));
		// The second argument is true, so custom components are on here, unlike
		// ProjectTestCase.start. The answer's project id must be "Project/" followed by digits.
		try (IdeStandIn ide = TestHost.start (tmp.getRoot (), true, Collections.emptyMap ())) {
			String projectId = TestHost.loadProject (ide, project);
			assertTrue (projectId, projectId.matches ("Project/\\d+"));
			// CreateSession is addressed to the project id, not to Process, and the new id comes
			// back under SessionId.
			String sessionId = (String) ide.send (projectId, "CreateSession", args ()).getArgument ("SessionId");
			assertTrue (sessionId, sessionId.matches ("Session/\\d+"));
		}
	}

	@Test
	public void loadProjectWithoutExtraJarsGetsAnError () throws Exception {
		try (IdeStandIn ide = TestHost.start (tmp.getRoot (), true, Collections.emptyMap ())) {
			// No ExtraJars argument is sent, unlike TestHost.loadProject, and the answer is an
			// Error flagged as internal.
			BinaryMessage error = ide.send ("Process", "LoadProject", args ("ResourcesDir", "/r", "AndroidDir", "/a",
					"AssembliesDir", "/m", "Name", "Test", "Icon", null));
			assertEquals ("Error", error.getName ());
			assertEquals (true, error.getArgument ("IsInternal"));
			// The process must still answer GetDevices after the failed load.
			assertEquals ("GetDevicesResponse", ide.send ("Process", "GetDevices", args ()).getName ());
		}
	}

	@Test
	public void anAppCompatThemeAsksForAppCompatWidgetsAndFallsBackToTheFramework () throws Exception {
		File project = TestHost.makeProject (tmp.newFolder ("project"));
		try (IdeStandIn ide = TestHost.start (tmp.getRoot (), false, Collections.emptyMap ())) {
			// With isAppCompatTheme set, Load asks for the AppCompat class of TextView. The log
			// shows that class was not found, yet the rendered tree still reports the framework
			// TextView.
			String session = TestHost.openSession (ide, project, TestHost.parameters ("isAppCompatTheme", true));
			BinaryMessage loaded = ide.send (session, "Load", args ("LayoutXml", TestHost.LAYOUT));
			assertTrue ((String) loaded.getArgument ("Log"), ((String) loaded.getArgument ("Log"))
					.contains ("Couldn't find appcompat widget android.support.v7.widget.AppCompatTextView"));
			@SuppressWarnings ("unchecked")
			Map<String, Object> root = (Map<String, Object>) ide.send (session, "RenderLayout", args ()).getArgument ("RootView");
			// The first child is the TextView of TestHost.LAYOUT; tools:designerId values come
			// back under Id.
			Map<?, ?> text = (Map<?, ?>) ((Object[]) root.get ("Children"))[0];
			assertEquals ("root", root.get ("Id"));
			assertEquals ("text", text.get ("Id"));
			assertEquals ("android.widget.TextView", text.get ("Class"));
		}
	}

	@Test
	public void resourceIdsResolveBothWaysFromRTxt () throws Exception {
		File dir = TestHost.makeProject (tmp.newFolder ("project"));
		// Point the host's static connection and console at null streams, since this test builds a
		// Project with no host process running.
		HostProcessConnection.thread = new ListenerThread (OutputStream.nullOutputStream (), InputStream.nullInputStream ());
		HostProcessConnection.consoleOut = new PrintWriter (OutputStream.nullOutputStream ());
		// The paths lead into the made project, so R.txt and AndroidManifest.xml are read from its
		// Android folder. Name and icon come back from getAppName and getAppIcon.
		Project project = new Project ("Project/x", new File (dir, "Resources").getPath (), new File (dir, "Android").getPath (),
				"/m", "Test", "icon", new String[0]);
		// Ids are the ones makeProject wrote to R.txt: greeting is 0x7f010000 and accent is
		// 0x7f020000, and each resolves in both directions.
		assertEquals (Integer.valueOf (0x7f010000), project.getResourceId (ResourceType.STRING, "greeting"));
		assertEquals (Pair.of (ResourceType.COLOR, "accent"), project.resolveResourceId (0x7f020000));
		// An int array resolves to a styleable name; Gauge was declared as { 0x7f030000 }, while {
		// 1, 2 } matches nothing.
		assertEquals ("Gauge", project.resolveResourceId (new int[] { 0x7f030000 }));
		assertNull (project.getResourceId (ResourceType.STRING, "missing"));
		// A styleable entry such as Gauge_gaugeColor 0 gives no single id, so this lookup returns
		// null.
		assertNull (project.getResourceId (ResourceType.STYLEABLE, "Gauge_gaugeColor"));
		assertNull (project.resolveResourceId (0x7f7f7f7f));
		assertNull (project.resolveResourceId (new int[] { 1, 2 }));
		assertEquals ("com.example.test", project.getProjectPackageName ());
		assertEquals ("Test", project.getAppName ());
		assertEquals ("icon", project.getAppIcon ());
		// getParser finds layouts by file name: main.xml exists, missing does not.
		assertTrue (project.getParser ("main") instanceof LayoutParser);
		assertNull (project.getParser ("missing"));
	}

	/**
	 * Records every listener call as a string in call order, so a test can compare the whole
	 * sequence at once.
	 */
	static class Recorder implements LayoutParser.IToolsAttributeListener {
		final List<String> events = new ArrayList<> ();

		@Override
		public void onParseStart () {
			events.add ("start");
		}

		@Override
		public void onRootAttributeRead (String name, String value) {
			events.add (name + "=" + value);
		}

		@Override
		public void onAdapterBindingDescriptionRead (Object cookie, String item, String header, String footer) {
			// Formats as cookie:item,header,footer; an absent footer prints as null.
			events.add (cookie + ":" + item + "," + header + "," + footer);
		}
	}

	/**
	 * The root carries three tools attributes and a designer id. The TextView has both
	 * android:text and tools:text, the ListView has adapter tools attributes, and the ImageView
	 * has no designer id.
	 */
	static final String TOOLS_LAYOUT = "<LinearLayout xmlns:android='http://schemas.android.com/apk/res/android'"
			+ " xmlns:tools='http://schemas.android.com/tools' tools:menu='main' tools:actionBarNavMode='tabs' tools:designerId='root'>"
			+ "<TextView android:text='real' tools:text='design' tools:designerId='t'/>"
			+ "<ListView tools:listitem='@layout/row' tools:listheader='@layout/head' tools:designerId='list'/>"
			+ "<ImageView android:src='x'/></LinearLayout>";

	@Test
	public void theParserReportsToolsAttributesCookiesAndDesignTimeValues () throws Exception {
		LayoutParser parser = LayoutParser.parseXml (TOOLS_LAYOUT);
		Recorder recorder = new Recorder ();
		// The listener is set before the first next(), so onParseStart and the root attributes are
		// caught.
		parser.setToolsAttributeListener (recorder);
		List<String> seen = new ArrayList<> ();
		while (parser.next () != XmlPullParser.END_DOCUMENT) {
			// Only start tags are recorded, with the name, the cookie and the android:text value
			// as the parser reports them.
			if (parser.getEventType () == XmlPullParser.START_TAG)
				seen.add (parser.getName () + " " + parser.getViewCookie () + " " + parser.getAttributeValue ("http://schemas.android.com/apk/res/android", "text"));
		}
		// The root's tools attributes arrive in document order. The ListView's listitem and
		// listheader arrive as one adapter binding keyed by its designerId cookie, with a null
		// footer.
		assertEquals (List.of ("start", "menu=main", "actionBarNavMode=tabs", "designerId=root", "list:@layout/row,@layout/head,null"), recorder.events);
		// The android text query yields tools:text, so the TextView gives "design", not "real".
		// Elements without a designerId have a null cookie.
		assertEquals (List.of ("LinearLayout root null", "TextView t design", "ListView list null", "ImageView null null"), seen);
	}

	@Test
	public void inAppCompatModeWidgetsAreNamedByTheirAppCompatClass () throws Exception {
		LayoutParser parser = LayoutParser.parseXml (TOOLS_LAYOUT);
		// In AppCompat mode TextView and ImageView are renamed to their AppCompat classes, while
		// LinearLayout and ListView keep their names.
		parser.setAppCompatMode (true);
		List<String> names = new ArrayList<> ();
		while (parser.next () != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType () == XmlPullParser.START_TAG)
				names.add (parser.getName ());
		}
		assertEquals (List.of ("LinearLayout", "android.support.v7.widget.AppCompatTextView", "ListView",
				"android.support.v7.widget.AppCompatImageView"), names);
		// AppCompatHelper maps an AppCompat class back to its framework widget and recognises only
		// AppCompat class names.
		assertEquals ("android.widget.ImageView", AppCompatHelper.getFrameworkWidgetForAppCompatWidget ("android.support.v7.widget.AppCompatImageView"));
		assertTrue (AppCompatHelper.isAppCompatWidgetName ("android.support.v7.widget.AppCompatButton"));
		assertTrue (!AppCompatHelper.isAppCompatWidgetName ("android.widget.Button"));
	}

	@Test
	public void textThatIsNotAWholeXmlDocumentDoesNotParse () throws Exception {
		// A mismatched end tag, unclosed elements and text with no element must each make parseXml
		// itself throw, before any next() call.
		for (String text : new String[] { "<LinearLayout><TextView></LinearLayout>", "<LinearLayout><TextView>", "plain text" }) {
			try {
				LayoutParser.parseXml (text);
				// AssertionError is not caught by the catch below, so a text that parses fails the
				// test.
				throw new AssertionError ("parsed " + text);
			} catch (XmlPullParserException expected) {
			}
		}
	}
}
