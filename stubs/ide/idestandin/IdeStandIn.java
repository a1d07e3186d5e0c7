// Stand-in for the IDE that hosts the designer: it opens a loopback server socket, starts the
// designer host as the IDE does (working directory = the embedded folder, arguments <port> <True|False>),
// waits for Connect, sends messages one at a time and prints each response and every message the
// host starts, saving byte arrays, and the surfaces of indirect rendering, as PNG files. main runs a
// script of messages (see README.md).
package idestandin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import iosurface.IOSurface;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import mono.android.BinaryMessage;
import mono.android.BinaryMessageArgument;
import mono.android.BinaryReader;

public class IdeStandIn implements Closeable {
	static final long TIMEOUT_SECONDS = 120;

	final ServerSocket server;
	final Process host;
	final Socket socket;
	final OutputStream out;
	final LinkedBlockingQueue<BinaryMessage> responses = new LinkedBlockingQueue<> ();
	final LinkedBlockingQueue<BinaryMessage> hostMessages = new LinkedBlockingQueue<> ();
	final PrintStream console;
	final File outDir;
	int imageCount;

	/**
	 * Starts the host and waits for its Connect. The host's output goes to hostLog, or to this
	 * process's own output when hostLog is null.
	 */
	public IdeStandIn (File embeddedDir, boolean customComponents, Map<String, String> environment,
			File hostLog, File outDir, PrintStream console) throws IOException, InterruptedException {
		this.console = console;
		this.outDir = outDir;
		server = new ServerSocket (0, 1, InetAddress.getLoopbackAddress ());
		ProcessBuilder builder = new ProcessBuilder (
				new File (System.getProperty ("java.home"), "bin/java").getPath (), "-Djava.awt.headless=true",
				"-cp", absoluteClassPath (), "mono.android.AndroidDesignerHost",
				String.valueOf (server.getLocalPort ()), customComponents ? "True" : "False");
		builder.directory (embeddedDir);
		builder.environment ().putAll (environment);
		if (hostLog != null)
			builder.redirectErrorStream (true).redirectOutput (hostLog);
		else
			builder.inheritIO ();
		host = builder.start ();
		server.setSoTimeout ((int) TimeUnit.SECONDS.toMillis (TIMEOUT_SECONDS));
		socket = server.accept ();
		out = socket.getOutputStream ();
		Thread reader = new Thread (this::readFrames, "IDE stand-in reader");
		reader.setDaemon (true);
		reader.start ();
		waitForMessage ("Connect");
	}

	/**
	 * This process's class path, absolute, since the host starts in another folder.
	 */
	static String absoluteClassPath () {
		List<String> entries = new ArrayList<> ();
		for (String entry : System.getProperty ("java.class.path").split (File.pathSeparator))
			entries.add (new File (entry).getAbsolutePath ());
		return String.join (File.pathSeparator, entries);
	}

	void readFrames () {
		BinaryReader reader;
		try {
			reader = new BinaryReader (new BufferedInputStream (socket.getInputStream ()));
			while (true) {
				int kind = reader.readByte ();
				BinaryMessage message = BinaryMessage.read (reader);
				if (kind == 0) {
					responses.add (message);
				} else {
					console.println ("<= " + describe (message));
					if (message.isMessage ("RefreshIndirectRendering"))
						console.println ("    " + saveSurface ((Long) message.getArgument ("SurfaceHandle")));
					hostMessages.add (message);
				}
			}
		} catch (IOException e) {
			// The connection is closed.
		}
	}

	/**
	 * Saves the surface that the host rendered into as a PNG.
	 */
	String saveSurface (long handle) {
		try {
			IOSurface surface = IOSurface.lookup (handle);
			BufferedImage image = new BufferedImage (surface.getWidth (), surface.getHeight (), BufferedImage.TYPE_INT_ARGB);
			image.setRGB (0, 0, surface.getWidth (), surface.getHeight (), surface.read (), 0, surface.getWidth ());
			outDir.mkdirs ();
			File file = new File (outDir, String.format ("%02d-surface.png", ++imageCount));
			ImageIO.write (image, "png", file);
			return "surface saved as PNG " + file;
		} catch (IOException e) {
			return "surface not read: " + e.getMessage ();
		}
	}

	/**
	 * Sends one message and waits for its response.
	 */
	public BinaryMessage send (String target, String name, Map<String, Object> args) throws IOException, InterruptedException {
		post (target, name, args);
		return nextResponse ();
	}

	/**
	 * Sends one message without waiting; nextResponse gives the responses in the order they come.
	 */
	public void post (String target, String name, Map<String, Object> args) throws IOException {
		BinaryMessage message = new BinaryMessage (name);
		message.setTarget (target);
		for (Map.Entry<String, Object> arg : args.entrySet ())
			message.addArgument (arg.getKey (), arg.getValue ());
		console.println ("=> " + target + " " + describe (message));
		synchronized (out) {
			out.write (1);
			message.Write (out);
		}
	}

	public BinaryMessage nextResponse () throws IOException, InterruptedException {
		BinaryMessage response = responses.poll (TIMEOUT_SECONDS, TimeUnit.SECONDS);
		if (response == null)
			throw new IOException ("No response");
		console.println ("<- " + describe (response));
		return response;
	}

	/**
	 * Waits for the next message of that name that the host starts, skipping others.
	 */
	public BinaryMessage waitForMessage (String name) throws IOException, InterruptedException {
		long deadline = System.nanoTime () + TimeUnit.SECONDS.toNanos (TIMEOUT_SECONDS);
		while (true) {
			BinaryMessage message = hostMessages.poll (deadline - System.nanoTime (), TimeUnit.NANOSECONDS);
			if (message == null)
				throw new IOException ("The host sent no " + name);
			if (message.isMessage (name))
				return message;
		}
	}

	String describe (BinaryMessage message) {
		StringBuilder text = new StringBuilder (message.getName ());
		if (!message.getTarget ().isEmpty ())
			text.append (" Target=").append (message.getTarget ());
		for (String name : argumentNames (message))
			text.append ("\n    ").append (name).append (": ").append (describeValue (name, message.getArgument (name)));
		return text.toString ();
	}

	/**
	 * BinaryMessage has no list of its arguments' names, so it is read from its field.
	 */
	static List<String> argumentNames (BinaryMessage message) {
		List<String> names = new ArrayList<> ();
		try {
			Field args = BinaryMessage.class.getDeclaredField ("args");
			args.setAccessible (true);
			for (Object arg : (List<?>) args.get (message))
				names.add (((BinaryMessageArgument) arg).getName ());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException (e);
		}
		return names;
	}

	String describeValue (String name, Object value) {
		if (value instanceof byte[]) {
			byte[] data = (byte[]) value;
			if (data.length == 0 || outDir == null)
				return "byte[" + data.length + "]";
			try {
				outDir.mkdirs ();
				File file = new File (outDir, String.format ("%02d-%s.png", ++imageCount, name));
				Files.write (file.toPath (), data);
				return "PNG " + file;
			} catch (IOException e) {
				return "byte[" + data.length + "] (not saved: " + e.getMessage () + ")";
			}
		}
		if (value instanceof Object[]) {
			List<String> items = new ArrayList<> ();
			for (Object item : (Object[]) value)
				items.add (describeValue (name, item));
			return items.toString ();
		}
		if (value instanceof Map) {
			Map<String, String> items = new LinkedHashMap<> ();
			for (Map.Entry<?, ?> item : ((Map<?, ?>) value).entrySet ())
				items.put (String.valueOf (item.getKey ()), describeValue (name, item.getValue ()));
			return items.toString ();
		}
		String text = String.valueOf (value);
		return text.length () > 2000 ? text.substring (0, 2000) + "... (" + text.length () + " characters)" : text;
	}

	/**
	 * Closes the connection and waits for the host to end; gives its exit status.
	 */
	public int waitForExit () throws IOException, InterruptedException {
		socket.close ();
		server.close ();
		return waitForHost ();
	}

	/**
	 * Waits for the host to end by itself; gives its exit status.
	 */
	public int waitForHost () throws IOException, InterruptedException {
		if (!host.waitFor (TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
			host.destroyForcibly ();
			throw new IOException ("The host did not end");
		}
		return host.exitValue ();
	}

	@Override
	public void close () throws IOException {
		try {
			waitForExit ();
		} catch (InterruptedException e) {
			host.destroyForcibly ();
		}
	}

	/**
	 * A script argument object: whole numbers give Integer, other numbers Float, arrays Object[],
	 * objects maps, null null, and a string "@file:PATH" the text of that file.
	 */
	public static Object toValue (JsonElement element) throws IOException {
		if (element.isJsonNull ())
			return null;
		if (element.isJsonArray ()) {
			JsonArray array = element.getAsJsonArray ();
			Object[] values = new Object [array.size ()];
			for (int i = 0; i < values.length; i++)
				values[i] = toValue (array.get (i));
			return values;
		}
		if (element.isJsonObject ()) {
			Map<String, Object> map = new LinkedHashMap<> ();
			for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet ())
				map.put (entry.getKey (), toValue (entry.getValue ()));
			return map;
		}
		JsonPrimitive primitive = element.getAsJsonPrimitive ();
		if (primitive.isBoolean ())
			return primitive.getAsBoolean ();
		if (primitive.isNumber ()) {
			String number = primitive.getAsString ();
			return number.matches ("-?\\d+") ? (Object) Integer.valueOf (number) : (Object) Float.valueOf (number);
		}
		String text = primitive.getAsString ();
		return text.startsWith ("@file:") ? Files.readString (new File (text.substring (6)).toPath ()) : text;
	}

	/**
	 * Runs a script: IdeStandIn SCRIPT [EMBEDDED_DIR [OUT_DIR]]. See README.md for its lines.
	 */
	public static void main (String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println ("usage: IdeStandIn SCRIPT [EMBEDDED_DIR [OUT_DIR]]");
			System.exit (2);
		}
		File script = new File (args[0]).getAbsoluteFile ();
		File embedded = new File (args.length > 1 ? args[1] : "target/embedded").getAbsoluteFile ();
		File outDir = new File (args.length > 2 ? args[2] : "target/ide-out").getAbsoluteFile ();
		Map<String, String> variables = new HashMap<> ();
		variables.put ("scriptDir", script.getParent ());
		variables.put ("embedded", embedded.getPath ());
		variables.put ("xasdk", new File (embedded.getParentFile (), "xasdk").getPath ());
		variables.put ("out", outDir.getPath ());

		try (IdeStandIn ide = new IdeStandIn (embedded, true, new HashMap<> (), null, outDir, System.out)) {
			for (String line : Files.readAllLines (script.toPath (), StandardCharsets.UTF_8)) {
				line = substitute (line.trim (), variables);
				if (line.isEmpty () || line.startsWith ("#"))
					continue;
				String[] words = line.split ("\\s+", 3);
				switch (words[0]) {
					case "@serialize":
						String[] paths = line.split ("\\s+");
						ResourceSerializer.serialize (new File (paths[1]), paths.length > 3 && paths[3].equals ("framework"), new File (paths[2]));
						break;
					case "@wait":
						ide.waitForMessage (words[1]);
						break;
					case "@sleep":
						Thread.sleep (Long.parseLong (words[1]));
						break;
					default:
						@SuppressWarnings ("unchecked")
						Map<String, Object> messageArgs = words.length > 2 ? (Map<String, Object>) toValue (JsonParser.parseString (words[2])) : new HashMap<> ();
						BinaryMessage response = ide.send (words[0], words[1], messageArgs);
						for (String name : argumentNames (response)) {
							if (response.getArgument (name) instanceof String)
								variables.put (name, (String) response.getArgument (name));
						}
				}
			}
		}
	}

	/**
	 * ${name} stands for a variable: scriptDir, embedded, xasdk, out, or a string argument of an
	 * earlier response (ProjectId, SessionId).
	 */
	static String substitute (String line, Map<String, String> variables) {
		Matcher matcher = Pattern.compile ("\\$\\{(\\w+)\\}").matcher (line);
		StringBuilder result = new StringBuilder ();
		while (matcher.find ()) {
			String value = variables.get (matcher.group (1));
			matcher.appendReplacement (result, Matcher.quoteReplacement (value != null ? value : matcher.group ()));
		}
		matcher.appendTail (result);
		return result.toString ();
	}
}
