/*
 * Forwards the layout renderer's log calls to HostProcessConnection's static log methods and drops
 * the tag and data arguments; warnings go to logWarning, while errors and any attached throwable
 * go to logError.
 */
package mono.android;

import com.android.ide.common.rendering.api.LayoutLog;

/**
 * Sends the layout renderer's log to the host's log.
 */
public class MyLayoutLog extends LayoutLog {
	@Override
	public void warning (String tag, String message, Object data) {
		HostProcessConnection.logWarning (message);
	}

	@Override
	public void fidelityWarning (String tag, String message, Throwable throwable, Object data) {
		// A fidelity warning with a cause is logged as two entries: the text as a warning and the
		// throwable as an error.
		HostProcessConnection.logWarning (message);
		if (throwable != null)
			HostProcessConnection.logError (throwable);
	}

	@Override
	public void error (String tag, String message, Object data) {
		HostProcessConnection.logError (message);
	}

	@Override
	public void error (String tag, String message, Throwable throwable, Object data) {
		HostProcessConnection.logError (message);
		if (throwable != null)
			HostProcessConnection.logError (throwable);
	}
}
