/*
 * Gives each subclass test a fresh project folder, built before every test, and a start() that
 * launches the host in the same temporary root with custom components off.
 */
package mono.android;

import idestandin.IdeStandIn;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * A test with a project folder of its own and a host started with custom components off.
 */
public abstract class ProjectTestCase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder ();

	File project;

	@Before
	public void makeProject () throws Exception {
		project = TestHost.makeProject (tmp.newFolder ("project"));
	}

	IdeStandIn start () throws Exception {
		return TestHost.start (tmp.getRoot (), false, Collections.emptyMap ());
	}
}
