/*
 * A mutable name and value pair; the value may be any object, null included, exactly as the caller
 * set it.
 */
package mono.android;

/**
 * One named argument of a BinaryMessage.
 */
public class BinaryMessageArgument {
	private String name;
	private Object value;

	public String getName () {
		return name;
	}

	public void setName (String name) {
		this.name = name;
	}

	public Object getValue () {
		return value;
	}

	public void setValue (Object value) {
		this.value = value;
	}
}
