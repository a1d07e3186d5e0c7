package mono.android.inspections.lint;

import mono.android.BinaryMessage;
import mono.android.MessageListener;

/**
 * The controller of the designer's layout inspections, on a target of its own. The inspections
 * themselves are not written yet: every message gets an empty response.
 */
public class XamarinLintController extends MessageListener {
	public XamarinLintController () {
		super (true);
	}

	@Override
	public String getTarget () {
		return "Lint";
	}

	@Override
	protected BinaryMessage processMessage (BinaryMessage msg) throws Exception {
		return msg.createResponse ();
	}
}
