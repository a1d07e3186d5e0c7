// Part of the stand-in layout renderer (layoutlib.jar): a view that draws its text lines with the
// size, color, style and gravity that its attributes give.
package android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;

/**
 * Takes its text, color, size, style, gravity and font family from attributes, and draws lines
 * split only at newlines, never wrapped to the width as Android wraps them.
 */
public class TextView extends View {
	static final FontRenderContext FONT_RENDER_CONTEXT = new FontRenderContext (null, true, true);

	CharSequence mText;
	int mTextColor;
	float mTextSize;
	int mTextStyle;
	int mGravity;
	String mFontFamily;
	Font mTypeface;

	public TextView (Context context) {
		this (context, null);
	}

	public TextView (Context context, AttributeSet attrs) {
		this (context, attrs, 0);
	}

	public TextView (Context context, AttributeSet attrs, int defStyleAttr) {
		super (context, attrs, defStyleAttr);
	}

	@Override
	protected void onInitDefaults () {
		super.onInitDefaults ();
		mText = "";
		Integer themeColor = getBridgeContext ().resolveColor ("?android:attr/textColorPrimary");
		mTextColor = themeColor != null ? themeColor : 0xDE000000;
		mTextSize = 14 * getBridgeContext ().getDensity ();
		mGravity = Gravity.TOP | Gravity.LEFT;
	}

	@Override
	protected void applyAttribute (String name, String value) {
		switch (name) {
			case "text":
				String text = getBridgeContext ().resolveValue (value);
				mText = text != null ? text : "";
				break;
			case "textColor":
				Integer color = getBridgeContext ().resolveColor (value);
				if (color != null)
					mTextColor = color;
				break;
			case "textSize":
				mTextSize = getBridgeContext ().resolveDimension (name, value, Math.round (mTextSize));
				break;
			case "textStyle":
				mTextStyle = getBridgeContext ().resolveEnum (name, value, 0);
				break;
			case "gravity":
				mGravity = getBridgeContext ().resolveEnum (name, value, mGravity);
				break;
			case "fontFamily":
				mFontFamily = value;
				mTypeface = null;
				break;
			default:
				super.applyAttribute (name, value);
		}
	}

	public CharSequence getText () {
		return mText;
	}

	public void setText (CharSequence text) {
		mText = text != null ? text : "";
	}

	public int getCurrentTextColor () {
		return mTextColor;
	}

	public void setTextColor (int color) {
		mTextColor = color;
	}

	public float getTextSize () {
		return mTextSize;
	}

	/**
	 * The size is scaled by density as dp, where Android's setTextSize(float) takes sp.
	 */
	public void setTextSize (float size) {
		mTextSize = size * getBridgeContext ().getDensity ();
	}

	public int getGravity () {
		return mGravity;
	}

	public void setGravity (int gravity) {
		mGravity = gravity;
	}

	/**
	 * The style flags are those of textStyle: 1 bold, 2 italic. A fontFamily that the project
	 * cannot give yet (a font still downloading) is asked for again at the next measure or draw.
	 */
	protected Font getFont () {
		if (mTypeface == null && mFontFamily != null)
			mTypeface = getBridgeContext ().loadFont (mFontFamily);
		Font base = mTypeface != null ? mTypeface : new Font (Font.SANS_SERIF, Font.PLAIN, 1);
		return base.deriveFont (mTextStyle & 3, mTextSize);
	}

	String[] getLines () {
		return mText.toString ().split ("\n", -1);
	}

	int getLineHeight () {
		return (int) Math.ceil (getFont ().getLineMetrics ("Ag", FONT_RENDER_CONTEXT).getHeight ());
	}

	@Override
	protected int getContentWidth () {
		int width = 0;
		Font font = getFont ();
		for (String line : getLines ())
			width = Math.max (width, (int) Math.ceil (font.getStringBounds (line, FONT_RENDER_CONTEXT).getWidth ()));
		return width;
	}

	@Override
	protected int getContentHeight () {
		return getLines ().length * getLineHeight ();
	}

	@Override
	protected void onDraw (Graphics2D g) {
		Font font = getFont ();
		g.setRenderingHint (RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont (font);
		g.setColor (new Color (mTextColor, true));
		int innerWidth = getWidth () - mPaddingLeft - mPaddingRight;
		int innerHeight = getHeight () - mPaddingTop - mPaddingBottom;
		int lineHeight = getLineHeight ();
		int ascent = (int) Math.ceil (font.getLineMetrics ("Ag", FONT_RENDER_CONTEXT).getAscent ());
		String[] lines = getLines ();
		int y = mPaddingTop + Gravity.offsetY (mGravity, lines.length * lineHeight, innerHeight);
		for (String line : lines) {
			int width = (int) Math.ceil (font.getStringBounds (line, FONT_RENDER_CONTEXT).getWidth ());
			g.drawString (line, mPaddingLeft + Gravity.offsetX (mGravity, width, innerWidth), y + ascent);
			y += lineHeight;
		}
	}
}
