// Part of the stand-in layout renderer (layoutlib.jar): a box, filled and ticked when checked,
// before its text.
package android.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Draws its own box beside the text, where Android's CheckBox takes its box from a theme drawable.
 */
public class CheckBox extends TextView implements Checkable {
	static final int BOX_DP = 18;
	static final int GAP_DP = 8;

	boolean mChecked;

	public CheckBox (Context context, AttributeSet attrs) {
		super (context, attrs);
	}

	@Override
	protected void onInitDefaults () {
		super.onInitDefaults ();
		mPaddingLeft = Math.round ((BOX_DP + GAP_DP) * getBridgeContext ().getDensity ());
	}

	@Override
	protected void applyAttribute (String name, String value) {
		if ("checked".equals (name))
			mChecked = Boolean.parseBoolean (getBridgeContext ().resolveValue (value));
		else
			super.applyAttribute (name, value);
	}

	@Override
	public void setChecked (boolean checked) {
		mChecked = checked;
	}

	@Override
	public boolean isChecked () {
		return mChecked;
	}

	@Override
	protected int getContentHeight () {
		return Math.max (super.getContentHeight (), Math.round (BOX_DP * getBridgeContext ().getDensity ()));
	}

	@Override
	protected void onDraw (Graphics2D g) {
		float density = getBridgeContext ().getDensity ();
		int box = Math.round (BOX_DP * density);
		int top = (getHeight () - box) / 2;
		g.setColor (new Color (0xFF009688, true));
		g.setStroke (new BasicStroke (2 * density));
		if (mChecked) {
			g.fillRect (0, top, box, box);
			g.setColor (Color.WHITE);
			g.drawPolyline (new int[] { box / 5, box * 2 / 5, box * 4 / 5 }, new int[] { top + box / 2, top + box * 3 / 4, top + box / 4 }, 3);
		} else {
			g.drawRect (1, top + 1, box - 2, box - 2);
		}
		super.onDraw (g);
	}
}
