/*
 * Runs each incoming message through processMessage and sends the response to a message sink,
 * either on the caller's thread or, in async mode, on one daemon thread started by initListener.
 * In async mode dispatchMessage queues into messages and wakes the worker, which drains the queue
 * in batches and waits while it is empty; dispose sets disposed under the same lock and wakes the
 * worker so its loop ends. initListener must run before any message is executed, since
 * executeMessage sends through messageSink.
 */
package mono.android;

import java.util.ArrayList;

public abstract class MessageListener {
	final ArrayList<BinaryMessage> messages = new ArrayList<BinaryMessage> ();
	Thread thread;
	boolean disposed;
	boolean asyncMode;
	IMessageSink messageSink;

	protected MessageListener (boolean asyncMode)
	{
		this.asyncMode = asyncMode;
	}

	void initListener (IMessageSink messageSink)
	{
		// Only the first call takes effect; later calls keep the first sink and start no second
		// thread.
		if (this.messageSink != null)
			return;
		this.messageSink = messageSink;
		if (this.asyncMode) {
			this.thread = new Thread (new Runner());
			this.thread.setName ("Message Async Processor: " + this.toString ());
			this.thread.setDaemon (true);
			this.thread.start ();
		}
	}

	private class Runner implements Runnable {
		@Override
		public void run ()
		{
			try {
				do {
					ArrayList<BinaryMessage> localMessages;

					synchronized (messages) {
						// Copying and clearing under the lock lets the messages run without
						// holding it, so dispatchMessage can keep adding meanwhile.
						localMessages = new ArrayList<BinaryMessage> (messages);
						messages.clear ();
					}

					for (BinaryMessage msg : localMessages) {
						executeMessage (msg);
					}

					synchronized (messages) {
						// Messages that arrived during processing skip the wait; the loop also
						// repeats the wait after a wakeup that brought nothing.
						while (messages.size () == 0 && !disposed) {
							messages.wait ();
						}
					}

				} while (!disposed);
			} catch (Exception e) {
			}
		}
	}

	public void dispose ()
	{
		synchronized (messages) {
			disposed = true;
			messages.notifyAll ();
		}
	}

	void dispatchMessage (BinaryMessage msg)
	{
		if (this.asyncMode) {
			synchronized (messages) {
				messages.add (msg);
				messages.notifyAll ();
			}
		} else {
			executeMessage (msg);
		}
	}

	void executeMessage (BinaryMessage msg)
	{
		HostProcessConnection.resetLog ();

		long time = System.currentTimeMillis ();
		BinaryMessage response;

		try {
			if (msg.isMessage ("FlushMessages")) {
				response = msg.createResponse ();
			} else {
				response = processMessage (msg);
			}

		} catch (Throwable ex) {
			HostProcessConnection.logError (String.format ("Failed to process message %s", msg.getName ()));
			HostProcessConnection.logError (ex);

			response = msg.createErrorResponse ();
			// IsInternal is false only for a DesignerException.
			response.addArgument ("IsInternal", !(ex instanceof DesignerException));
			response.addArgument ("Message", ex.getMessage ());
		}

		// A null response from processMessage sends nothing to the sink.
		if (response != null) {
			time = System.currentTimeMillis () - time;
			response.setProcessingTime (time);

			response.addArgument ("Log", HostProcessConnection.getLog ());

			messageSink.sendResponse (response);
		}
	}

	public abstract String getTarget ();

	protected abstract BinaryMessage processMessage (BinaryMessage msg) throws Exception;
}
