/*
 * Runs Android lint over the text of one layout and answers with lint's findings. processMessage
 * passes the LayoutXml of an InspectLayout message to inspect. inspect first rejects text that is
 * not well-formed XML. It then writes a throwaway project to a temporary directory: a bare
 * manifest plus res/layout/layout.xml. It runs the built-in checks through Client with the
 * API-level and UnusedResources issues suppressed, and keeps only warnings raised on layout.xml.
 * The directory is deleted whether lint succeeds or throws. One issue registry is built on first
 * use and shared by every later inspection.
 */
package mono.android.inspections.lint;

import com.android.tools.lint.LintCliClient;
import com.android.tools.lint.LintCliFlags;
import com.android.tools.lint.Warning;
import com.android.tools.lint.checks.ApiDetector;
import com.android.tools.lint.checks.BuiltinIssueRegistry;
import com.android.tools.lint.checks.UnusedResourceDetector;
import com.android.tools.lint.detector.api.Issue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import mono.android.BinaryMessage;
import mono.android.DesignerException;
import mono.android.LayoutParser;
import mono.android.MessageListener;

/**
 * The controller of the designer's layout inspections, on a target of its own. InspectLayout runs
 * Android lint's checks on a layout's text (LayoutXml) and answers its findings (Findings: Id,
 * Severity, Message and 0-based Line of each). The API level checks are left out, as they need an
 * SDK's API database, and so is UnusedResources, since the layout is inspected without the rest of
 * its project.
 */
public class XamarinLintController extends MessageListener {
	/**
	 * The layout is written under this name, and the warning filter matches on it too, so both
	 * uses must stay the same.
	 */
	static final String LAYOUT_FILE_NAME = "layout.xml";

	/**
	 * Made at the first inspection, so that the host registers this controller without waiting for
	 * lint's checks to load.
	 */
	BuiltinIssueRegistry registry;

	public XamarinLintController () {
		super (true);
	}

	@Override
	public String getTarget () {
		return "Lint";
	}

	@Override
	protected BinaryMessage processMessage (BinaryMessage msg) throws Exception {
		// Every other message gets an empty response rather than an error.
		if (msg.isMessage ("InspectLayout"))
			return msg.createResponse ().addArgument ("Findings", inspect ((String) msg.getArgument ("LayoutXml")));
		return msg.createResponse ();
	}

	List<Map<String, Object>> inspect (String layoutXml) throws Exception {
		// Parsing comes first, so malformed text ends in a DesignerException carrying the parser's
		// message before any file is written.
		try {
			LayoutParser.parseXml (layoutXml);
		} catch (Exception e) {
			throw new DesignerException ("The layout is not well-formed XML: " + e.getMessage ());
		}

		Path project = Files.createTempDirectory ("AndroidDesignerLint");
		try {
			// A minimal manifest makes the directory a project that lint can scan; its package
			// name is never read back.
			Files.write (project.resolve ("AndroidManifest.xml"),
					"<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"designer.lint\"/>".getBytes (StandardCharsets.UTF_8));
			Path layout = Files.createDirectories (project.resolve ("res/layout")).resolve (LAYOUT_FILE_NAME);
			Files.write (layout, layoutXml.getBytes (StandardCharsets.UTF_8));

			// The first InspectLayout pays for loading every check, and later calls reuse the same
			// registry.
			if (registry == null)
				registry = new BuiltinIssueRegistry ();
			LintCliFlags flags = new LintCliFlags ();
			flags.setQuiet (true);
			// Issues are suppressed by detector class rather than by a fixed list of ids, so every
			// issue that ApiDetector reports is covered.
			for (Issue issue : registry.getIssues ()) {
				if (issue.getImplementation ().getDetectorClass () == ApiDetector.class)
					flags.getSuppressedIds ().add (issue.getId ());
			}
			flags.getSuppressedIds ().add (UnusedResourceDetector.ISSUE.getId ());
			Client client = new Client (flags);
			client.run (registry, Collections.singletonList (project.toFile ()));

			List<Map<String, Object>> findings = new ArrayList<> ();
			// Warnings with no file, or on another file such as the manifest, are dropped. Line is
			// lint's 0-based line: a layout whose root tag fills the first two lines reports its
			// first child, on the third line, as 2.
			for (Warning warning : client.getWarnings ()) {
				if (warning.file == null || !warning.file.getName ().equals (LAYOUT_FILE_NAME))
					continue;
				Map<String, Object> finding = new HashMap<> ();
				finding.put ("Id", warning.issue.getId ());
				finding.put ("Severity", warning.severity.getDescription ());
				finding.put ("Message", warning.message);
				finding.put ("Line", warning.line);
				findings.add (finding);
			}
			return findings;
		} finally {
			// Reverse order places each path after its children, so files are deleted before the
			// directories that hold them; the results of File.delete are ignored.
			try (Stream<Path> paths = Files.walk (project)) {
				paths.sorted (Comparator.reverseOrder ()).map (Path::toFile).forEach (File::delete);
			}
		}
	}

	/**
	 * A lint client that needs no SDK: it finds none of the SDK's resources.
	 */
	static class Client extends LintCliClient {
		Client (LintCliFlags flags) {
			super (flags, "designer");
		}

		@Override
		public File findResource (String relativePath) {
			// Returning null for every relative path means lint finds none of the SDK's resources.
			return null;
		}

		List<Warning> getWarnings () {
			// Exposes LintCliClient's protected warnings list, which run fills.
			return warnings;
		}
	}
}
