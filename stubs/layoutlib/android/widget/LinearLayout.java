// Part of the stand-in layout renderer (layoutlib.jar): lines its children up in a row or a
// column, sharing the space left over by their layout_weight.
package android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Measures unweighted children one after another in the space still left. When its main size is
 * exact, it then splits what remains among the weighted children by weight. Finally it lays the
 * children out in order along the main axis.
 */
public class LinearLayout extends ViewGroup {
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	int mOrientation;

	public LinearLayout (Context context) {
		this (context, null);
	}

	public LinearLayout (Context context, AttributeSet attrs) {
		this (context, attrs, 0);
	}

	public LinearLayout (Context context, AttributeSet attrs, int defStyleAttr) {
		super (context, attrs, defStyleAttr);
	}

	@Override
	protected void applyAttribute (String name, String value) {
		// Only orientation is read here. The gravity, weightSum and baselineAligned attributes
		// that Android's LinearLayout uses have no effect.
		if ("orientation".equals (name))
			mOrientation = getBridgeContext ().resolveEnum (name, value, HORIZONTAL);
		else
			super.applyAttribute (name, value);
	}

	public int getOrientation () {
		return mOrientation;
	}

	public void setOrientation (int orientation) {
		mOrientation = orientation;
	}

	/** Main-axis and cross-axis sizes and margins, so one pass serves both orientations. */
	int main (int width, int height) {
		return mOrientation == VERTICAL ? height : width;
	}

	int cross (int width, int height) {
		return mOrientation == VERTICAL ? width : height;
	}

	int mainMargins (LayoutParams lp) {
		return main (lp.leftMargin + lp.rightMargin, lp.topMargin + lp.bottomMargin);
	}

	int crossMargins (LayoutParams lp) {
		return cross (lp.leftMargin + lp.rightMargin, lp.topMargin + lp.bottomMargin);
	}

	/**
	 * Children without weight are measured first in the space still left; when the main size is
	 * given exactly, the rest is shared among the weighted ones by weight.
	 */
	@Override
	protected void onMeasure (int width, int widthMode, int height, int heightMode) {
		int innerWidth = width - mPaddingLeft - mPaddingRight;
		int innerHeight = height - mPaddingTop - mPaddingBottom;
		int innerMain = main (innerWidth, innerHeight);
		boolean mainExact = main (widthMode, heightMode) == EXACTLY;
		int used = 0;
		int maxCross = 0;
		float totalWeight = 0;

		for (int i = 0; i < getChildCount (); i++) {
			View child = getChildAt (i);
			LayoutParams lp = child.getLayoutParams ();
			if (child.getVisibility () == GONE)
				continue;
			if (lp.weight > 0 && mainExact) {
				totalWeight += lp.weight;
				continue;
			}
			int left = Math.max (0, innerMain - used);
			measureChild (child, mOrientation == VERTICAL ? innerWidth : left, mOrientation == VERTICAL ? left : innerHeight);
			used += main (child.getMeasuredWidth (), child.getMeasuredHeight ()) + mainMargins (lp);
			maxCross = Math.max (maxCross, cross (child.getMeasuredWidth (), child.getMeasuredHeight ()) + crossMargins (lp));
		}

		if (totalWeight > 0) {
			int leftOver = Math.max (0, innerMain - used);
			for (int i = 0; i < getChildCount (); i++) {
				View child = getChildAt (i);
				LayoutParams lp = child.getLayoutParams ();
				if (child.getVisibility () == GONE || lp.weight <= 0)
					continue;
				int share = Math.max (0, (int) (leftOver * lp.weight / totalWeight) - mainMargins (lp));
				int crossSize = Math.max (0, cross (innerWidth, innerHeight) - crossMargins (lp));
				int crossSpec = cross (lp.width, lp.height);
				int crossMode = crossSpec == LayoutParams.WRAP_CONTENT ? AT_MOST : EXACTLY;
				if (crossSpec >= 0)
					crossSize = crossSpec;
				if (mOrientation == VERTICAL)
					child.measure (crossSize, crossMode, share, EXACTLY);
				else
					child.measure (share, EXACTLY, crossSize, crossMode);
				used += share + mainMargins (lp);
				maxCross = Math.max (maxCross, cross (child.getMeasuredWidth (), child.getMeasuredHeight ()) + crossMargins (lp));
			}
		}

		int contentWidth = mOrientation == VERTICAL ? maxCross : used;
		int contentHeight = mOrientation == VERTICAL ? used : maxCross;
		setMeasuredDimension (widthMode == EXACTLY ? width : Math.min (width, contentWidth + mPaddingLeft + mPaddingRight),
				heightMode == EXACTLY ? height : Math.min (height, contentHeight + mPaddingTop + mPaddingBottom));
	}

	@Override
	protected void onLayout (int left, int top, int right, int bottom) {
		int innerWidth = right - left - mPaddingLeft - mPaddingRight;
		int innerHeight = bottom - top - mPaddingTop - mPaddingBottom;
		int position = 0;
		for (int i = 0; i < getChildCount (); i++) {
			View child = getChildAt (i);
			LayoutParams lp = child.getLayoutParams ();
			if (child.getVisibility () == GONE)
				continue;
			int w = child.getMeasuredWidth ();
			int h = child.getMeasuredHeight ();
			int x, y;
			if (mOrientation == VERTICAL) {
				x = mPaddingLeft + lp.leftMargin + Gravity.offsetX (lp.gravity, w + lp.leftMargin + lp.rightMargin, innerWidth);
				y = mPaddingTop + position + lp.topMargin;
				position += h + lp.topMargin + lp.bottomMargin;
			} else {
				x = mPaddingLeft + position + lp.leftMargin;
				y = mPaddingTop + lp.topMargin + Gravity.offsetY (lp.gravity, h + lp.topMargin + lp.bottomMargin, innerHeight);
				position += w + lp.leftMargin + lp.rightMargin;
			}
			child.layout (x, y, x + w, y + h);
		}
	}
}
