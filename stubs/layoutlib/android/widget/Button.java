// Part of the stand-in layout renderer (layoutlib.jar): a text view on a gray face, centered.
package android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * The gray face and the padding are fixed here; Android takes them from the theme.
 */
public class Button extends TextView {
	public Button (Context context, AttributeSet attrs) {
		super (context, attrs);
	}

	@Override
	protected void onInitDefaults () {
		super.onInitDefaults ();
		setBackgroundColor (0xFFD6D7D7);
		setGravity (Gravity.CENTER);
		int horizontal = Math.round (16 * getBridgeContext ().getDensity ());
		int vertical = Math.round (10 * getBridgeContext ().getDensity ());
		setPadding (horizontal, vertical, horizontal, vertical);
	}
}
