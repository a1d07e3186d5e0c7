// Part of the stand-in layout renderer (layoutlib.jar): a view that can be checked.
package android.widget;

/**
 * Android's Checkable also declares toggle(), which is absent here.
 */
public interface Checkable {
	void setChecked (boolean checked);

	boolean isChecked ();
}
