/*
 * Runs on its own thread and routes each incoming message to the first registered listener whose
 * target string equals the message's target. If no listener matches, it answers with an error
 * response so the IDE still gets a reply. All outgoing frames, whether from this thread or from
 * listeners, pass through writeMessage, which locks the output stream. Listeners sit in a
 * copy-on-write list, so adding or removing one while a dispatch loop is iterating does not
 * disturb that loop.
 */
package mono.android;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads frames from the IDE (one kind byte, then a BinaryMessage) and hands each message to the
 * listener whose target it names. Kind 1 is a message, kind 0 a response. At the end of the stream
 * the host process ends.
 */
public class ListenerThread extends Thread implements IMessageSink {
	static final int KIND_RESPONSE = 0;
	static final int KIND_MESSAGE = 1;

	final OutputStream outStream;
	final InputStream inStream;
	final CopyOnWriteArrayList<MessageListener> listeners = new CopyOnWriteArrayList<MessageListener> ();

	public ListenerThread (OutputStream outStream, InputStream inStream) {
		this.outStream = outStream;
		this.inStream = inStream;
		setName ("Host Listener");
	}

	public void addListener (MessageListener listener) {
		listeners.add (listener);
		// The listener is added before it is given this thread, so it can already receive
		// dispatched messages during initListener.
		listener.initListener (this);
	}

	public void removeListener (MessageListener listener) {
		listeners.remove (listener);
	}

	@Override
	public void run () {
		BinaryReader reader = new BinaryReader (new BufferedInputStream (inStream));
		try {
			while (true) {
				// The message body is read for every frame, whatever its kind, which keeps the
				// stream aligned on frame boundaries; response frames are parsed and then dropped.
				int kind = reader.readByte ();
				BinaryMessage msg = BinaryMessage.read (reader);
				if (kind == KIND_MESSAGE)
					dispatchMessage (msg);
			}
		} catch (IOException ex) {
			// The IDE closed the connection.
		}
		// This is reached only when reading throws, since the loop has no other exit; it ends the
		// whole process with status 0, not just this thread.
		System.exit (0);
	}

	void dispatchMessage (BinaryMessage msg) {
		for (MessageListener listener : listeners) {
			// Registration order decides which listener wins when two listeners share a target.
			if (listener.getTarget ().equals (msg.getTarget ())) {
				listener.dispatchMessage (msg);
				return;
			}
		}
		HostProcessConnection.logError (String.format ("No listener for target '%s' of message %s", msg.getTarget (), msg.getName ()));
		// Without this reply the IDE would get no answer for a message sent to an unknown target.
		BinaryMessage response = msg.createErrorResponse ();
		response.addArgument ("IsInternal", true);
		response.addArgument ("Message", "Unknown target: " + msg.getTarget ());
		sendResponse (response);
	}

	public void writeMessage (int kind, BinaryMessage msg) {
		// Locking keeps the kind byte and its message body together when several threads send at
		// once; a failed write is only printed, and the caller is not told.
		synchronized (outStream) {
			try {
				outStream.write (kind);
				msg.Write (outStream);
			} catch (IOException ex) {
				ex.printStackTrace ();
			}
		}
	}

	public void sendMessage (BinaryMessage msg) {
		writeMessage (KIND_MESSAGE, msg);
	}

	@Override
	public void sendResponse (BinaryMessage response) {
		writeMessage (KIND_RESPONSE, response);
	}
}
