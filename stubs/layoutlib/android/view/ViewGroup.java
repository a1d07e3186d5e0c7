// Part of the stand-in layout renderer (layoutlib.jar): a view that holds and draws child views.
package android.view;

import android.content.Context;
import android.util.AttributeSet;

import java.awt.Graphics2D;
import java.util.ArrayList;

/**
 * Draws each child clipped to its bounds; addView accepts a child that is already in a parent,
 * which Android rejects.
 */
public class ViewGroup extends View {
	ArrayList<View> mChildren;

	public ViewGroup (Context context) {
		this (context, null);
	}

	public ViewGroup (Context context, AttributeSet attrs) {
		this (context, attrs, 0);
	}

	public ViewGroup (Context context, AttributeSet attrs, int defStyleAttr) {
		super (context, attrs, defStyleAttr);
	}

	@Override
	protected void onInitDefaults () {
		mChildren = new ArrayList<> ();
	}

	public void addView (View child) {
		mChildren.add (child);
	}

	public void removeAllViews () {
		mChildren.clear ();
	}

	public int getChildCount () {
		return mChildren.size ();
	}

	public View getChildAt (int index) {
		return mChildren.get (index);
	}

	/**
	 * Measures a child in the space given, by its layout params less its margins.
	 */
	protected void measureChild (View child, int width, int height) {
		LayoutParams lp = child.getLayoutParams ();
		width = Math.max (0, width - lp.leftMargin - lp.rightMargin);
		height = Math.max (0, height - lp.topMargin - lp.bottomMargin);
		child.measure (lp.width >= 0 ? lp.width : width, lp.width == LayoutParams.WRAP_CONTENT ? AT_MOST : EXACTLY,
				lp.height >= 0 ? lp.height : height, lp.height == LayoutParams.WRAP_CONTENT ? AT_MOST : EXACTLY);
	}

	@Override
	protected void onDraw (Graphics2D g) {
		for (View child : mChildren) {
			Graphics2D childGraphics = (Graphics2D) g.create ();
			childGraphics.translate (child.getLeft (), child.getTop ());
			childGraphics.clipRect (0, 0, child.getWidth (), child.getHeight ());
			child.draw (childGraphics);
			childGraphics.dispose ();
		}
	}

	/**
	 * Android keeps margins, weight and gravity in MarginLayoutParams and its subclasses, not
	 * here.
	 */
	public static class LayoutParams {
		public static final int MATCH_PARENT = -1;
		public static final int FILL_PARENT = -1;
		public static final int WRAP_CONTENT = -2;

		public int width;
		public int height;
		public float weight;
		public int gravity;
		public int leftMargin, topMargin, rightMargin, bottomMargin;

		public LayoutParams (int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
}
