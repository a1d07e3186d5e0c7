/*
 * Carries a failure message and its cause to the host, with a flag that marks whether the failure
 * came from managed code. fromThrowable chooses the message and the flag, and BinaryMessage sends
 * the message, cause message, stack text and flag.
 */
package mono.android;

import com.google.common.base.Joiner;

public class DesignerException extends Exception {
	private static final long serialVersionUID = 1L;
	private boolean isManagedException;

	public DesignerException (String result) {
		super (result);
	}

	public DesignerException (String typeName, Throwable rootCause) {
		super (typeName, rootCause);
	}

	public DesignerException (String typeName, Throwable rootCause, boolean isManagedException) {
		this (typeName, rootCause);
		this.isManagedException = isManagedException;
	}

	public String getCauseMessage () {
		Throwable cause = getCause ();
		// Returns the cause's own message, which may itself be null.
		return (null == cause) ? "" : cause.getMessage ();
	}

	public String getStackTraceAsString ()
	{
		// Uses the cause's frames when there is a cause, joined with newlines.
		final Throwable toStringify = (null == getCause ()) ? this : getCause ();
		final StackTraceElement[] elements = toStringify.getStackTrace ();
		return Joiner.on ('\n').join (elements);
	}

	public boolean getIsManagedException ()
	{
		return this.isManagedException;
	}

	public static DesignerException fromThrowable (Throwable original, String messageOverride)
	{
		final String failType = "android.runtime.JavaProxyThrowable";
		// Only an exact class-name match counts as managed; a subclass does not.
		final boolean isManaged = original != null && failType.equals (original.getClass ().getName ());
		String msg = (null != messageOverride) ? messageOverride :  original.getMessage ();
		if (isManaged) {
			// Keep only the first line of the managed message
			int newlineIndex = (null == msg) ? -1 : msg.indexOf (System.getProperty ("line.separator"));
			if (-1 != newlineIndex)
				msg = msg.substring (0, newlineIndex);
		} else {
			// Any messageOverride is dropped here, so a non-managed failure always carries its
			// class name.
			msg = original.getClass ().getName ();
		}
		return new DesignerException (msg, original, isManaged);
	}

}
