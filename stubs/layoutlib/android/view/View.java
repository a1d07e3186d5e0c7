// Part of the stand-in layout renderer (layoutlib.jar): a view with its android attributes, bounds,
// padding, background, scroll offsets and tags, drawn with Java 2D.
package android.view;

import android.content.Context;
import android.util.AttributeSet;

import com.android.SdkConstants;
import com.android.layoutlib.bridge.android.BridgeContext;
import com.android.resources.ResourceType;
import com.android.resources.ResourceUrl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores its android attributes, applies the known ones to fields and layout params, measures with
 * a plain size and mode per axis, and draws with Java 2D, where Android draws to a Canvas.
 */
public class View {
	public static final int VISIBLE = 0;
	public static final int INVISIBLE = 4;
	public static final int GONE = 8;
	/** The visibility attribute's enum values (visible, invisible, gone) stand for these. */
	static final int[] VISIBILITY_FLAGS = { VISIBLE, INVISIBLE, GONE };

	/** Measure modes: the size is the one given, or at most the one given. */
	public static final int EXACTLY = 1;
	/**
	 * These modes go beside the size as a separate argument, where Android packs mode and size
	 * into one measure spec int, with EXACTLY as 1<<30 and AT_MOST as 2<<30.
	 */
	public static final int AT_MOST = 2;

	protected final Context mContext;
	// These fields have no initializers: the constructor fills them from the attributes, and an
	// initializer would run after it and undo that.
	Map<String, String> mAttributes;
	ViewGroup.LayoutParams mLayoutParams;
	HashMap<Integer, Object> mKeyedTags;
	int mId;
	int mLeft, mTop, mRight, mBottom;
	int mMeasuredWidth, mMeasuredHeight;
	protected int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;
	Integer mBackgroundColor;
	int mScrollX, mScrollY;
	int mVisibility;

	public View (Context context) {
		this (context, null);
	}

	public View (Context context, AttributeSet attrs) {
		this (context, attrs, 0);
	}

	public View (Context context, AttributeSet attrs, int defStyleAttr) {
		mContext = context;
		mAttributes = new LinkedHashMap<> ();
		mKeyedTags = new HashMap<> ();
		// The defaults are wrap_content params, where Android leaves a view's layout params null
		// until a parent gives them.
		mLayoutParams = new ViewGroup.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mId = -1;
		onInitDefaults ();
		if (attrs != null) {
			for (int i = 0; i < attrs.getAttributeCount (); i++) {
				if (SdkConstants.ANDROID_URI.equals (attrs.getAttributeNamespace (i)))
					setAttribute (attrs.getAttributeName (i), attrs.getAttributeValue (i));
			}
		}
	}

	/**
	 * Sets the defaults of a subclass's own fields before the attributes apply.
	 */
	protected void onInitDefaults () {
	}

	public Context getContext () {
		return mContext;
	}

	protected BridgeContext getBridgeContext () {
		return (BridgeContext) mContext;
	}

	/**
	 * Sets an android attribute by its name ("text" or "android:text") and applies it.
	 */
	public void setAttribute (String name, String value) {
		if (name.startsWith (SdkConstants.ANDROID_NS_NAME_PREFIX))
			name = name.substring (SdkConstants.ANDROID_NS_NAME_PREFIX_LEN);
		mAttributes.put (name, value);
		applyAttribute (name, value);
	}

	public String getAttribute (String name) {
		if (name.startsWith (SdkConstants.ANDROID_NS_NAME_PREFIX))
			name = name.substring (SdkConstants.ANDROID_NS_NAME_PREFIX_LEN);
		return mAttributes.get (name);
	}

	protected void applyAttribute (String name, String value) {
		BridgeContext context = getBridgeContext ();
		ViewGroup.LayoutParams lp = mLayoutParams;
		switch (name) {
			case "id": {
				ResourceUrl url = ResourceUrl.parse (value);
				Integer id = url == null ? null : context.getLayoutlibCallback ().getResourceId (ResourceType.ID, url.name);
				if (id != null)
					mId = id;
				break;
			}
			case "background":
				mBackgroundColor = context.resolveColor (value);
				break;
			case "padding":
				int padding = context.resolveDimension (name, value, 0);
				setPadding (padding, padding, padding, padding);
				break;
			case "paddingLeft":
			// Start and end always map to left and right here, where Android resolves them by
			// layout direction.
			case "paddingStart":
				mPaddingLeft = context.resolveDimension (name, value, 0);
				break;
			case "paddingTop":
				mPaddingTop = context.resolveDimension (name, value, 0);
				break;
			case "paddingRight":
			case "paddingEnd":
				mPaddingRight = context.resolveDimension (name, value, 0);
				break;
			case "paddingBottom":
				mPaddingBottom = context.resolveDimension (name, value, 0);
				break;
			case "visibility":
				mVisibility = VISIBILITY_FLAGS[context.resolveEnum (name, value, 0) % VISIBILITY_FLAGS.length];
				break;
			case "layout_width":
				lp.width = context.resolveDimension (name, value, lp.width);
				break;
			case "layout_height":
				lp.height = context.resolveDimension (name, value, lp.height);
				break;
			case "layout_weight":
				try {
					lp.weight = Float.parseFloat (context.resolveValue (value));
				} catch (RuntimeException e) {
				}
				break;
			case "layout_gravity":
				lp.gravity = context.resolveEnum (name, value, 0);
				break;
			case "layout_margin":
				int margin = context.resolveDimension (name, value, 0);
				lp.leftMargin = lp.topMargin = lp.rightMargin = lp.bottomMargin = margin;
				break;
			case "layout_marginLeft":
			case "layout_marginStart":
				lp.leftMargin = context.resolveDimension (name, value, 0);
				break;
			case "layout_marginTop":
				lp.topMargin = context.resolveDimension (name, value, 0);
				break;
			case "layout_marginRight":
			case "layout_marginEnd":
				lp.rightMargin = context.resolveDimension (name, value, 0);
				break;
			case "layout_marginBottom":
				lp.bottomMargin = context.resolveDimension (name, value, 0);
				break;
		}
	}

	public int getId () {
		return mId;
	}

	public Object getTag (int key) {
		return mKeyedTags.get (key);
	}

	/**
	 * Any key is accepted here, where Android throws IllegalArgumentException for a key that is
	 * not an application resource id.
	 */
	public void setTag (int key, Object tag) {
		mKeyedTags.put (key, tag);
	}

	public ViewGroup.LayoutParams getLayoutParams () {
		return mLayoutParams;
	}

	/**
	 * Null is stored as given here, where Android throws NullPointerException.
	 */
	public void setLayoutParams (ViewGroup.LayoutParams params) {
		mLayoutParams = params;
	}

	public void setBackgroundColor (int color) {
		mBackgroundColor = color;
	}

	public void setPadding (int left, int top, int right, int bottom) {
		mPaddingLeft = left;
		mPaddingTop = top;
		mPaddingRight = right;
		mPaddingBottom = bottom;
	}

	public int getVisibility () {
		return mVisibility;
	}

	public void setVisibility (int visibility) {
		mVisibility = visibility;
	}

	public int getScrollX () {
		return mScrollX;
	}

	public void setScrollX (int value) {
		mScrollX = value;
	}

	public int getScrollY () {
		return mScrollY;
	}

	public void setScrollY (int value) {
		mScrollY = value;
	}

	public int getLeft () {
		return mLeft;
	}

	public int getTop () {
		return mTop;
	}

	public int getRight () {
		return mRight;
	}

	public int getBottom () {
		return mBottom;
	}

	public int getWidth () {
		return mRight - mLeft;
	}

	public int getHeight () {
		return mBottom - mTop;
	}

	public int getMeasuredWidth () {
		return mMeasuredWidth;
	}

	public int getMeasuredHeight () {
		return mMeasuredHeight;
	}

	public final void measure (int width, int widthMode, int height, int heightMode) {
		onMeasure (width, widthMode, height, heightMode);
	}

	/**
	 * A size given exactly is taken; otherwise the content and padding, up to the size given.
	 */
	protected void onMeasure (int width, int widthMode, int height, int heightMode) {
		// For AT_MOST this takes content plus padding, where Android's View takes the whole size
		// given.
		setMeasuredDimension (
				widthMode == EXACTLY ? width : Math.min (width, getContentWidth () + mPaddingLeft + mPaddingRight),
				heightMode == EXACTLY ? height : Math.min (height, getContentHeight () + mPaddingTop + mPaddingBottom));
	}

	protected final void setMeasuredDimension (int width, int height) {
		mMeasuredWidth = Math.max (0, width);
		mMeasuredHeight = Math.max (0, height);
	}

	protected int getContentWidth () {
		return 0;
	}

	protected int getContentHeight () {
		return 0;
	}

	public final void layout (int left, int top, int right, int bottom) {
		mLeft = left;
		mTop = top;
		mRight = right;
		mBottom = bottom;
		onLayout (left, top, right, bottom);
	}

	protected void onLayout (int left, int top, int right, int bottom) {
	}

	/**
	 * Draws at the origin of the given graphics: the background, then the content shifted by the
	 * scroll offsets.
	 */
	public void draw (Graphics2D g) {
		if (mVisibility != VISIBLE)
			return;
		if (mBackgroundColor != null) {
			g.setColor (new Color (mBackgroundColor, true));
			g.fillRect (0, 0, getWidth (), getHeight ());
		}
		Graphics2D content = (Graphics2D) g.create ();
		content.translate (-mScrollX, -mScrollY);
		onDraw (content);
		content.dispose ();
	}

	protected void onDraw (Graphics2D g) {
	}
}
