// Part of the stand-in layout renderer (layoutlib.jar): inflates a layout, lays it out under an
// action bar, draws it and describes it as ViewInfo trees.
package com.android.layoutlib.bridge.impl;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.SdkConstants;
import com.android.ide.common.rendering.api.ActionBarCallback;
import com.android.ide.common.rendering.api.HardwareConfig;
import com.android.ide.common.rendering.api.LayoutLog;
import com.android.ide.common.rendering.api.ResourceValue;
import com.android.ide.common.rendering.api.Result;
import com.android.ide.common.rendering.api.SessionParams;
import com.android.ide.common.rendering.api.ViewInfo;
import com.android.layoutlib.bridge.android.BridgeContext;
import com.android.resources.ResourceType;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class RenderSessionImpl {
	static final int TITLE_BAR_DP = 56;
	static final int TAB_ROW_DP = 48;
	static final int TAB_COUNT = 3;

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
			LayoutInflater.from (mContext).inflate (mParams.getLayoutDescription (), root);
			mViewRoot = root;
			return Result.Status.SUCCESS.createResult ();
		} catch (Throwable t) {
			return Result.Status.ERROR_INFLATION.createResult (t.getMessage (), t);
		}
	}

	public Result render (boolean layoutOnly) {
		if (mViewRoot == null)
			return Result.Status.ERROR_NOT_INFLATED.createResult ("The session has no views", new IllegalStateException ("Not inflated"));
		try {
			HardwareConfig hardware = mParams.getHardwareConfig ();
			int width = hardware.getScreenWidth ();
			int height = hardware.getScreenHeight ();
			ActionBarCallback actionBar = mParams.isForceNoDecor () ? null : mParams.getLayoutlibCallback ().getActionBarCallback ();
			int titleHeight = actionBar == null ? 0 : dp (TITLE_BAR_DP);
			int tabsHeight = actionBar != null && actionBar.getNavigationMode () == ActionBarCallback.NAVIGATION_MODE_TABS ? dp (TAB_ROW_DP) : 0;
			// The content starts just under the action bar and its tabs, unlike layoutlib, which
			// also keeps room for a status bar at the top and a navigation bar, neither of which
			// is drawn here.
			int contentTop = titleHeight + tabsHeight;

			mViewRoot.measure (width, View.EXACTLY, height - contentTop, View.EXACTLY);
			mViewRoot.layout (0, contentTop, width, height);

			List<ViewInfo> rootViews = new ArrayList<> ();
			for (int i = 0; i < mViewRoot.getChildCount (); i++)
				rootViews.add (getViewInfo (mViewRoot.getChildAt (i), 0, contentTop));
			mRootViews = rootViews;

			if (!layoutOnly)
				draw (width, height, actionBar, titleHeight, tabsHeight);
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
	void draw (int width, int height, ActionBarCallback actionBar, int titleHeight, int tabsHeight) {
		mImage = mContext.createImage (width, height);
		Graphics2D g = mImage.createGraphics ();
		g.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The page is filled with the theme's colorBackground, which is a plain color, unlike
		// Android, which draws the theme's windowBackground drawable behind the window.
		Integer background = mContext.resolveColor ("?android:attr/colorBackground");
		g.setComposite (AlphaComposite.Src);
		g.setColor (new Color (background != null ? background : 0xFFFFFFFF, true));
		g.fillRect (0, 0, width, height);
		g.setComposite (AlphaComposite.SrcOver);

		if (actionBar != null)
			drawActionBar (g, width, actionBar, titleHeight, tabsHeight);

		Graphics2D content = (Graphics2D) g.create ();
		content.translate (0, titleHeight + tabsHeight);
		mViewRoot.draw (content);
		content.dispose ();
		g.dispose ();
	}

	int dp (int value) {
		return Math.round (value * mContext.getDensity ());
	}

	TextView barText (String text, int size, ViewGroup bar) {
		TextView view = new TextView (mContext);
		view.setText (text);
		view.setTextColor (0xFFFFFFFF);
		view.setTextSize (size);
		view.setGravity (Gravity.CENTER);
		view.getLayoutParams ().height = ViewGroup.LayoutParams.MATCH_PARENT;
		bar.addView (view);
		return view;
	}

	/**
	 * The title bar: the app label, then the titles of the items of the action bar's menus; under it
	 * a row of tabs when its navigation mode is tabs.
	 */
	void drawActionBar (Graphics2D g, int width, ActionBarCallback actionBar, int titleHeight, int tabsHeight) {
		Integer color = mContext.resolveColor ("?attr/colorPrimary");
		if (color == null)
			color = mContext.resolveColor ("?android:attr/colorPrimary");
		LinearLayout bar = new LinearLayout (mContext);
		bar.setBackgroundColor (color != null ? color : 0xFF607D8B);
		bar.setPadding (dp (16), 0, dp (16), 0);
		TextView title = barText (mParams.getAppLabel (), 20, bar);
		title.setGravity (Gravity.CENTER_VERTICAL);
		title.getLayoutParams ().weight = 1;
		for (String menu : actionBar.getMenuIdNames ()) {
			for (String item : getMenuTitles (menu))
				barText (item, 14, bar).getLayoutParams ().leftMargin = dp (16);
		}
		drawBar (g, bar, 0, width, titleHeight);

		if (tabsHeight > 0) {
			LinearLayout tabs = new LinearLayout (mContext);
			tabs.setBackgroundColor (color != null ? color : 0xFF607D8B);
			for (int i = 1; i <= TAB_COUNT; i++)
				barText ("Tab " + i, 14, tabs).getLayoutParams ().weight = 1;
			drawBar (g, tabs, titleHeight, width, tabsHeight);
			g.setColor (Color.WHITE);
			g.fillRect (0, titleHeight + tabsHeight - dp (2), width / TAB_COUNT, dp (2));
		}
	}

	void drawBar (Graphics2D g, View bar, int top, int width, int height) {
		bar.measure (width, View.EXACTLY, height, View.EXACTLY);
		bar.layout (0, top, width, top + height);
		Graphics2D barGraphics = (Graphics2D) g.create ();
		barGraphics.translate (0, top);
		bar.draw (barGraphics);
		barGraphics.dispose ();
	}

	/**
	 * The titles of the items of a menu resource, resolved.
	 */
	List<String> getMenuTitles (String menu) {
		List<String> titles = new ArrayList<> ();
		ResourceValue value = mParams.getResources ().getProjectResource (ResourceType.MENU, menu);
		if (value == null || value.getValue () == null)
			return titles;
		try (Reader reader = new FileReader (value.getValue ())) {
			KXmlParser parser = new KXmlParser ();
			parser.setFeature (XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput (reader);
			while (parser.next () != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType () == XmlPullParser.START_TAG && "item".equals (parser.getName ())) {
					String title = mContext.resolveValue (parser.getAttributeValue (SdkConstants.ANDROID_URI, "title"));
					if (title != null)
						titles.add (title);
				}
			}
		} catch (Exception e) {
			mParams.getLog ().error (LayoutLog.TAG_BROKEN, "Could not read the menu " + menu, e, null);
		}
		return titles;
	}

	public void dispose () {
		mViewRoot = null;
		mImage = null;
		mRootViews = Collections.emptyList ();
	}
}
