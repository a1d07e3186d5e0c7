// Part of the stand-in layout renderer (layoutlib.jar): a list of rows, one under the other; at
// design time its rows are the layouts that the project binds to it.
package android.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A vertical LinearLayout here, not Android's adapter-backed AbsListView.
 */
public class ListView extends LinearLayout {
	public ListView (Context context, AttributeSet attrs) {
		super (context, attrs);
	}

	@Override
	protected void onInitDefaults () {
		super.onInitDefaults ();
		setOrientation (VERTICAL);
	}
}
