/*
 * Keeps one process-wide connection to a host on the loopback interface, held entirely in static
 * fields. Connect must run first. It opens the socket, creates the console writer every log method
 * uses, and starts the ListenerThread that the listener and report methods go through. It then
 * announces itself with a "Connect" message. Log lines are printed and also appended to an
 * in-memory string until resetLog clears it. Environment variables let tests force a crash or
 * failure at named points.
 */
package mono.android;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class HostProcessConnection
{
	static Socket socket;
	static OutputStream outStream;
	static InputStream inStream;
	static PrintWriter consoleOut;
	static ListenerThread thread;
	/**
	 * Grows with every log call and is emptied only by resetLog.
	 */
	static String messages = "";
	static String newLine = System.getProperty ("line.separator");

	static public void Connect (int port, MessageListener listener) throws IOException
	{
		socket = new Socket ("127.0.0.1", port);
		socket.setKeepAlive (true);
		outStream = socket.getOutputStream ();
		inStream = socket.getInputStream ();

		// Autoflush is on, and the encoding is fixed to UTF-8 instead of the platform default.
		consoleOut = new PrintWriter (new OutputStreamWriter (System.out, StandardCharsets.UTF_8), true);
		if (shouldCrashForReason ("systemicearlycrash")) {
			HostProcessConnection.logInfo ("Requested early process crashing");
			System.exit (1);
			return;
		}

		// The listener is registered before the thread starts, so it is in place when the thread
		// begins running.
		thread = new ListenerThread (outStream, inStream);
		addListener (listener);
		thread.start ();

		BinaryMessage msg = new BinaryMessage ("Connect");
		thread.writeMessage (ListenerThread.KIND_MESSAGE, msg);
		if (shouldCrashForReason ("systemicpostconnectioncrash")) {
			HostProcessConnection.logInfo ("Requested later process crashing");
			System.exit (1);
			return;
		}
	}

	static public void addListener (MessageListener listener)
	{
		thread.addListener (listener);
	}

	static public void removeListener (MessageListener listener)
	{
		thread.removeListener (listener);
	}

	static public void logError (Throwable e)
	{
		// Logs the full printed stack trace, not just the message.
		log ("ERROR", getStackTrace (e));
	}

	static public void logError (String msg)
	{
		log ("ERROR", msg);
	}

	static public void logWarning (String msg)
	{
		log ("WARNING", msg);
	}

	static public void logInfo (String msg)
	{
		log ("INFO", msg);
	}

	static private void log (String type, String msg)
	{
		messages += msg + newLine;

		consoleOut.println (type + ": " + msg);
		consoleOut.flush();
	}

	static public void resetLog ()
	{
		messages = "";
	}

	static public String getLog ()
	{
		return messages;
	}

	static public PrintWriter getConsoleOut ()
	{
		return consoleOut;
	}

	static public String getStackTrace (Throwable e)
	{
		StringWriter stringWriter = new StringWriter ();
		PrintWriter printWriter = new PrintWriter (stringWriter, true);
		e.printStackTrace (printWriter);
		return stringWriter.toString ();
	}

	public static void reportDisableCustomControls (DisableCustomControlsReason reason)
	{
		BinaryMessage msg = new BinaryMessage ("DisableCustomControls");
		// The ordinal is boxed as an Integer and so goes out with the INT32 type code; reordering
		// the enum changes the numbers sent.
		msg.addArgument ("Reason", reason.ordinal ());
		thread.sendMessage (msg);
	}

	public static void reportSoftManagedException (String type, byte [] serializedException)
	{
		BinaryMessage msg = new BinaryMessage ("AddSoftManagedException");
		msg.setTarget (type);
		msg.addArgument ("SerializedException", serializedException);
		thread.sendMessage (msg);
	}

	public static void reportIndirectRendering (String componentId, long surfaceHandle)
	{
		BinaryMessage msg = new BinaryMessage ("RefreshIndirectRendering");
		msg.setTarget (componentId);
		// The long is boxed and sent as INT64, while the byte array in the method above goes as
		// one BYTEARRAY blob.
		msg.addArgument ("SurfaceHandle", surfaceHandle);
		thread.sendMessage (msg);
	}

	public static void reportCustomControlMethodException (String methodName, Object theInstance, Throwable e)
	{
		logError (String.format ("Error while calling `%s' on %s", methodName, theInstance.getClass ().getName ()));
		logError (e);
		// Only the root cause is kept, and with no override a non-managed cause carries its class
		// name as the message.
		RenderSessionHelper.storeSingleException (theInstance, DesignerException.fromThrowable (Throwables.getRootCause (e), null));
	}

	public static boolean shouldCrashForReason (String reason)
	{
		final String testCrash = System.getenv ("__XA_TEST_CRASH_CUSTOM_CONTROLS");
		// An unset variable reads as null, which never equals the reason, so the result is false
		// by default.
		return reason.equals (testCrash);
	}

	public static boolean shouldFailCustomControlsForReason (String reason)
	{
		final String testFailCC = System.getenv ("__XA_TEST_FAIL_CUSTOM_CONTROLS");
		return reason.equals (testFailCC);
	}

	public static boolean shouldOoopsForReason (String reason)
	{
		final String oopsie = System.getenv ("__XA_TEST_OOOPSIE");
		return reason.equals (oopsie);
	}
}
