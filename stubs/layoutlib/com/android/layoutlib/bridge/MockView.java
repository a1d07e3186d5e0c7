// Part of the stand-in layout renderer (layoutlib.jar): the placeholder for a view that could not
// be made, a text view on a light gray face with its text centered.
package com.android.layoutlib.bridge;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class MockView extends TextView {
	public MockView (Context context, AttributeSet attrs) {
		super (context, attrs);
	}

	@Override
	protected void onInitDefaults () {
		super.onInitDefaults ();
		setBackgroundColor (0xFFE0E0E0);
		setGravity (Gravity.CENTER);
	}
}
