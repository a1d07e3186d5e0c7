// Part of the stand-in layout renderer (layoutlib.jar): inflates a layout through the project's
// callbacks, lays it out under a title bar, draws it and describes it as ViewInfo trees.
package com.android.layoutlib.bridge.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.ide.common.rendering.api.HardwareConfig;
import com.android.ide.common.rendering.api.IImageFactory;
import com.android.ide.common.rendering.api.ILayoutPullParser;
import com.android.ide.common.rendering.api.LayoutLog;
import com.android.ide.common.rendering.api.ResourceValue;
import com.android.ide.common.rendering.api.Result;
import com.android.ide.common.rendering.api.SessionParams;
import com.android.ide.common.rendering.api.ViewInfo;
import com.android.layoutlib.bridge.MockView;
import com.android.layoutlib.bridge.android.BridgeContext;
import com.android.layoutlib.bridge.android.BridgeXmlAttributeSet;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

public class RenderSessionImpl {
	static final Class<?>[] CONSTRUCTOR_SIGNATURE = { Context.class, AttributeSet.class };
	static final Set<String> VIEW_PACKAGE_NAMES = Set.of ("View", "ViewStub", "SurfaceView", "TextureView");
	static final int TITLE_BAR_DP = 56;

	final SessionParams mParams;
	final BridgeContext mContext;
	/** The frame that holds the layout's root views; null once the host lets the session go. */
	FrameLayout mViewRoot;
	BufferedImage mImage;
	List<ViewInfo> mRootViews = Collections.emptyList ();

	public RenderSessionImpl (SessionParams params) {
		mParams = params;
		mContext = new BridgeContext (params);
	}

	public List<ViewInfo> getRootViews () {
		return mRootViews;
	}

	public BufferedImage getImage () {
		return mImage;
	}

	public Result inflate () {
		try {
			FrameLayout root = new FrameLayout (mContext);
			root.setLayoutParams (new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			inflateChildren (mParams.getLayoutDescription (), root);
			mViewRoot = root;
			return Result.Status.SUCCESS.createResult ();
		} catch (Throwable t) {
			return Result.Status.ERROR_INFLATION.createResult (t.getMessage (), t);
		}
	}

	/**
	 * Inflates the elements up to the end tag of the parser's current element, or of the document,
	 * into the parent. Elements inside a view that is no ViewGroup fail as a cast would.
	 */
	void inflateChildren (XmlPullParser parser, View parent) throws Exception {
		int type;
		while ((type = parser.next ()) != XmlPullParser.END_TAG && type != XmlPullParser.END_DOCUMENT) {
			if (type != XmlPullParser.START_TAG)
				continue;
			if (!(parent instanceof ViewGroup))
				throw new ClassCastException (parent.getClass ().getName () + " cannot be cast to android.view.ViewGroup");
			inflateElement (parser, (ViewGroup) parent);
		}
	}

	void inflateElement (XmlPullParser parser, ViewGroup parent) throws Exception {
		String name = parser.getName ();
		if ("merge".equals (name)) {
			inflateChildren (parser, parent);
			return;
		}
		if ("include".equals (name)) {
			inflateInclude (parser.getAttributeValue (null, "layout"), parent);
			inflateChildren (parser, parent);
			return;
		}

		Object cookie = parser instanceof ILayoutPullParser ? ((ILayoutPullParser) parser).getViewCookie () : null;
		View view = createView (name, new BridgeXmlAttributeSet (parser));
		mContext.addViewKey (view, cookie);
		parent.addView (view);
		inflateChildren (parser, view);
	}

	void inflateInclude (String layout, ViewGroup parent) throws Exception {
		ResourceValue value = layout == null ? null : mParams.getResources ().findResValue (layout, false);
		if (value != null)
			value = mParams.getResources ().resolveResValue (value);
		ILayoutPullParser parser = value == null ? null : mParams.getLayoutlibCallback ().getParser (value);
		if (parser == null) {
			mParams.getLog ().error (LayoutLog.TAG_BROKEN, "Could not find the layout " + layout, null);
			return;
		}
		inflateChildren (parser, parent);
	}

	/**
	 * The project's callback decides the class; a view it cannot give becomes a MockView showing
	 * the name.
	 */
	View createView (String name, AttributeSet attrs) {
		String className = name.indexOf ('.') != -1 ? name
				: (VIEW_PACKAGE_NAMES.contains (name) ? "android.view." : "android.widget.") + name;
		try {
			Object view = mParams.getLayoutlibCallback ().loadView (className, CONSTRUCTOR_SIGNATURE, new Object[] { mContext, attrs });
			if (view instanceof View)
				return (View) view;
		} catch (Exception e) {
			mParams.getLog ().error (LayoutLog.TAG_BROKEN, "Could not create " + className, e, null);
		}
		MockView mock = new MockView (mContext, attrs);
		mock.setText (name.substring (name.lastIndexOf ('.') + 1));
		return mock;
	}

	public Result render (boolean layoutOnly) {
		if (mViewRoot == null)
			return Result.Status.ERROR_NOT_INFLATED.createResult ("The session has no views", new IllegalStateException ("Not inflated"));
		try {
			HardwareConfig hardware = mParams.getHardwareConfig ();
			int width = hardware.getScreenWidth ();
			int height = hardware.getScreenHeight ();
			int contentTop = mParams.isForceNoDecor () ? 0 : Math.round (TITLE_BAR_DP * mContext.getDensity ());

			mViewRoot.measure (width, View.EXACTLY, height - contentTop, View.EXACTLY);
			mViewRoot.layout (0, contentTop, width, height);

			List<ViewInfo> rootViews = new ArrayList<> ();
			for (int i = 0; i < mViewRoot.getChildCount (); i++)
				rootViews.add (getViewInfo (mViewRoot.getChildAt (i), 0, contentTop));
			mRootViews = rootViews;

			if (!layoutOnly)
				draw (width, height, contentTop);
			return Result.Status.SUCCESS.createResult ();
		} catch (Throwable t) {
			return Result.Status.ERROR_RENDER.createResult (t.getMessage (), t);
		}
	}

	ViewInfo getViewInfo (View view, int offsetX, int offsetY) {
		ViewInfo info = new ViewInfo (view.getClass ().getName (), mContext.getViewKey (view),
				view.getLeft () + offsetX, view.getTop () + offsetY, view.getRight () + offsetX, view.getBottom () + offsetY,
				view, view.getLayoutParams ());
		List<ViewInfo> children = new ArrayList<> ();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount (); i++)
				children.add (getViewInfo (group.getChildAt (i), 0, 0));
		}
		info.setChildren (children);
		return info;
	}

	/**
	 * Draws the window background of the theme, the title bar with the app label unless no decor
	 * is asked, and the views.
	 */
	void draw (int width, int height, int contentTop) {
		IImageFactory factory = mParams.getImageFactory ();
		mImage = factory != null ? factory.getImage (width, height) : new BufferedImage (width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = mImage.createGraphics ();
		g.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Integer background = mContext.resolveColor ("?android:attr/colorBackground");
		g.setComposite (AlphaComposite.Src);
		g.setColor (new Color (background != null ? background : 0xFFFFFFFF, true));
		g.fillRect (0, 0, width, height);
		g.setComposite (AlphaComposite.SrcOver);

		if (contentTop > 0)
			drawTitleBar (g, width, contentTop);

		Graphics2D content = (Graphics2D) g.create ();
		content.translate (0, contentTop);
		mViewRoot.draw (content);
		content.dispose ();
		g.dispose ();
	}

	void drawTitleBar (Graphics2D g, int width, int height) {
		Integer color = mContext.resolveColor ("?attr/colorPrimary");
		if (color == null)
			color = mContext.resolveColor ("?android:attr/colorPrimary");
		TextView title = new TextView (mContext);
		title.setBackgroundColor (color != null ? color : 0xFF607D8B);
		title.setTextColor (0xFFFFFFFF);
		title.setTextSize (20);
		title.setGravity (Gravity.CENTER_VERTICAL);
		int padding = Math.round (16 * mContext.getDensity ());
		title.setPadding (padding, 0, padding, 0);
		title.setText (mParams.getAppLabel ());
		title.measure (width, View.EXACTLY, height, View.EXACTLY);
		title.layout (0, 0, width, height);
		title.draw (g);
	}

	public void dispose () {
		mViewRoot = null;
		mImage = null;
		mRootViews = Collections.emptyList ();
	}
}
