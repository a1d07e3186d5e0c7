// Part of the stand-in layout renderer (layoutlib.jar): stacks its children, each placed by its
// layout_gravity.
package android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes itself to its largest visible child plus margins and padding, then places each child
 * inside the padding by its layout_gravity.
 */
public class FrameLayout extends ViewGroup {
	public FrameLayout (Context context) {
		this (context, null);
	}

	public FrameLayout (Context context, AttributeSet attrs) {
		this (context, attrs, 0);
	}

	public FrameLayout (Context context, AttributeSet attrs, int defStyleAttr) {
		super (context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure (int width, int widthMode, int height, int heightMode) {
		int innerWidth = width - mPaddingLeft - mPaddingRight;
		int innerHeight = height - mPaddingTop - mPaddingBottom;
		int maxWidth = 0;
		int maxHeight = 0;
		for (int i = 0; i < getChildCount (); i++) {
			View child = getChildAt (i);
			if (child.getVisibility () == GONE)
				continue;
			measureChild (child, innerWidth, innerHeight);
			LayoutParams lp = child.getLayoutParams ();
			maxWidth = Math.max (maxWidth, child.getMeasuredWidth () + lp.leftMargin + lp.rightMargin);
			maxHeight = Math.max (maxHeight, child.getMeasuredHeight () + lp.topMargin + lp.bottomMargin);
		}
		setMeasuredDimension (widthMode == EXACTLY ? width : Math.min (width, maxWidth + mPaddingLeft + mPaddingRight),
				heightMode == EXACTLY ? height : Math.min (height, maxHeight + mPaddingTop + mPaddingBottom));
	}

	@Override
	protected void onLayout (int left, int top, int right, int bottom) {
		int innerWidth = right - left - mPaddingLeft - mPaddingRight;
		int innerHeight = bottom - top - mPaddingTop - mPaddingBottom;
		for (int i = 0; i < getChildCount (); i++) {
			View child = getChildAt (i);
			LayoutParams lp = child.getLayoutParams ();
			int w = child.getMeasuredWidth ();
			int h = child.getMeasuredHeight ();
			int x = mPaddingLeft + lp.leftMargin + Gravity.offsetX (lp.gravity, w + lp.leftMargin + lp.rightMargin, innerWidth);
			int y = mPaddingTop + lp.topMargin + Gravity.offsetY (lp.gravity, h + lp.topMargin + lp.bottomMargin, innerHeight);
			child.layout (x, y, x + w, y + h);
		}
	}
}
