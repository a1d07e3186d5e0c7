/*
 * Tests the real host's Process target and its connection handling over the socket. Each test
 * starts a host through TestHost, sends or posts messages with an IdeStandIn and checks the
 * responses, their order, or the host's exit code. The last test launches the host as a plain java
 * process with no arguments and plays the IDE's side with a ServerSocket, checking the first bytes
 * the host sends.
 */
package mono.android;

import static mono.android.TestHost.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import idestandin.IdeStandIn;

import java.io.BufferedInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Process messages of the real host, over its socket.
 */
public class HostConnectionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder ();

	IdeStandIn start () throws Exception {
		return TestHost.start (tmp.getRoot (), true, Collections.emptyMap ());
	}

	@Test
	public void initializeAndGetDevicesListTheBuiltInDevices () throws Exception {
		try (IdeStandIn ide = start ()) {
			BinaryMessage initialized = ide.send ("Process", "Initialize", args ("XaSdkPath", TestHost.XASDK.getPath ()));
			String devices = (String) initialized.getArgument ("DevicesXml");
			assertTrue (((String) initialized.getArgument ("DevicesFile")).endsWith ("devices.xml"));

			// The pattern has no DOTALL flag, so it only matches device elements that open and
			// close on one line; the lazy quantifier keeps each match to a single device.
			Matcher device = Pattern.compile ("<n0:device .*?</n0:device>").matcher (devices);
			int count = 0;
			while (device.find ()) {
				count++;
				assertTrue (device.group (), device.group ().contains ("<n0:default>"));
				assertTrue (device.group (), device.group ().contains ("<n0:config name="));
			}
			// More than ten built-in devices, checked only loosely.
			assertTrue (count > 10);
			assertTrue (devices.contains ("name=\"Nexus 5\""));

			// GetDevices must return exactly the XML that Initialize returned.
			assertEquals (devices, ide.send ("Process", "GetDevices", args ()).getArgument ("DevicesXml"));
		}
	}

	@Test
	public void flushMessagesIsAnsweredAfterTheMessagesBeforeIt () throws Exception {
		try (IdeStandIn ide = start ()) {
			// All three are posted before any response is read, so the responses must come back in
			// the order the messages were sent.
			ide.post ("Process", "GetDevices", args ());
			ide.post ("Process", "ReenableCustomComponentsInProcess", args ());
			ide.post ("Process", "FlushMessages", args ());
			assertEquals ("GetDevicesResponse", ide.nextResponse ().getName ());
			assertEquals ("ReenableCustomComponentsInProcessResponse", ide.nextResponse ().getName ());
			assertEquals ("FlushMessagesResponse", ide.nextResponse ().getName ());
		}
	}

	@Test
	public void aMessageToNoListenerGetsAnErrorAndTheHostGoesOn () throws Exception {
		try (IdeStandIn ide = start ()) {
			// A target with no listener gets an Error response whose message names the target, and
			// the next Process message is still answered.
			BinaryMessage error = ide.send ("Nobody/7", "Hello", args ());
			assertEquals ("Error", error.getName ());
			assertTrue (((String) error.getArgument ("Message")).contains ("Nobody/7"));
			assertEquals ("GetDevicesResponse", ide.send ("Process", "GetDevices", args ()).getName ());
		}
	}

	@Test
	public void closingTheSocketEndsTheHost () throws Exception {
		IdeStandIn ide = start ();
		// The host must exit with 0 once the connection ends.
		assertEquals (0, ide.waitForExit ());
	}

	@Test
	public void withNoArgumentsTheHostConnectsToPort6688 () throws Exception {
		// Backlog 1 on loopback only; the host is expected to connect here on its own.
		try (ServerSocket server = new ServerSocket (6688, 1, InetAddress.getLoopbackAddress ())) {
			// accept gives up after 60 seconds, so a host that never connects fails the test
			// instead of hanging it.
			server.setSoTimeout (60000);
			// Same JVM and class path as the tests, headless, run from TestHost.EMBEDDED, with all
			// output captured in host.log.
			Process host = new ProcessBuilder (new File (System.getProperty ("java.home"), "bin/java").getPath (),
					"-Djava.awt.headless=true", "-cp", System.getProperty ("java.class.path"), "mono.android.AndroidDesignerHost")
					.directory (TestHost.EMBEDDED).redirectErrorStream (true).redirectOutput (tmp.newFile ("host.log")).start ();
			try (Socket socket = server.accept ()) {
				BinaryReader reader = new BinaryReader (new BufferedInputStream (socket.getInputStream ()));
				// A single byte of 1 comes before the Connect message.
				assertEquals (1, reader.readByte ());
				assertEquals ("Connect", BinaryMessage.read (reader).getName ());
			}
			// Closing the accepted socket when the try block ends is what lets the host exit with
			// 0.
			assertEquals (0, host.waitFor ());
		}
	}
}
