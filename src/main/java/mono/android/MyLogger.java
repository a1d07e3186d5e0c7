/*
 * Adapts ILogger to HostProcessConnection's static logging by formatting each message with
 * String.format before passing it on; verbose output is merged into info.
 */
package mono.android;

import com.android.utils.ILogger;

/**
 * Sends the Android tools libraries' log to the host's log.
 */
public class MyLogger implements ILogger {
	@Override
	public void error (Throwable t, String msgFormat, Object... args) {
		// Either argument may be null; each one that is present becomes a separate error entry,
		// with the formatted text first.
		if (msgFormat != null)
			HostProcessConnection.logError (String.format (msgFormat, args));
		if (t != null)
			HostProcessConnection.logError (t);
	}

	@Override
	public void warning (String msgFormat, Object... args) {
		HostProcessConnection.logWarning (String.format (msgFormat, args));
	}

	@Override
	public void info (String msgFormat, Object... args) {
		HostProcessConnection.logInfo (String.format (msgFormat, args));
	}

	@Override
	public void verbose (String msgFormat, Object... args) {
		HostProcessConnection.logInfo (String.format (msgFormat, args));
	}
}
