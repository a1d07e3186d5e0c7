package mono.android;

/**
 * Thrown when the managed runtime fails to start.
 */
public class MonoRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public MonoRuntimeException (String message) {
		super (message);
	}
}
