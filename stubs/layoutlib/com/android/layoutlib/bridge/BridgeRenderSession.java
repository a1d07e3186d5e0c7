// Part of the stand-in layout renderer (layoutlib.jar): the session the host holds, over the
// renderer's own session.
package com.android.layoutlib.bridge;

import android.view.View;

import com.android.ide.common.rendering.api.RenderSession;
import com.android.ide.common.rendering.api.Result;
import com.android.ide.common.rendering.api.ViewInfo;
import com.android.layoutlib.bridge.impl.RenderSessionImpl;

import java.awt.image.BufferedImage;
import java.util.List;

public class BridgeRenderSession extends RenderSession {
	private final RenderSessionImpl mSession;
	private Result mLastResult;

	BridgeRenderSession (RenderSessionImpl session, Result result) {
		mSession = session;
		mLastResult = result;
	}

	@Override
	public Result getResult () {
		return mLastResult;
	}

	@Override
	public List<ViewInfo> getRootViews () {
		return mSession.getRootViews ();
	}

	@Override
	public BufferedImage getImage () {
		return mSession.getImage ();
	}

	@Override
	public Result render () {
		return render (0, false);
	}

	@Override
	public Result render (long timeout) {
		return render (timeout, false);
	}

	/**
	 * With layoutOnly the views are measured and laid out, and nothing is drawn.
	 */
	@Override
	public Result render (long timeout, boolean layoutOnly) {
		// The timeout is ignored here, unlike layoutlib, which waits up to that long for the
		// render lock before it renders.
		mLastResult = mSession.render (layoutOnly);
		return mLastResult;
	}

	static View toView (Object view) {
		if (view instanceof ViewInfo)
			view = ((ViewInfo) view).getViewObject ();
		return view instanceof View ? (View) view : null;
	}

	@Override
	public Result setProperty (Object objectView, String propName, String propValue) {
		View view = toView (objectView);
		if (view == null)
			return Result.Status.ERROR_UNKNOWN.createResult ("Not a view", new IllegalArgumentException (String.valueOf (objectView)));
		view.setAttribute (propName, propValue);
		return Result.Status.SUCCESS.createResult ();
	}

	@Override
	public Result getProperty (Object objectView, String propName) {
		View view = toView (objectView);
		String value = view == null ? null : view.getAttribute (propName);
		if (value == null)
			return Result.Status.ERROR_UNKNOWN.createResult ("No such property: " + propName, new IllegalArgumentException (propName));
		return Result.Status.SUCCESS.createResult ((Object) value);
	}

	// The stand-in draws no animations, so the clock that the host sets moves nothing.
	@Override
	public void setSystemTimeNanos (long nanos) {
	}

	@Override
	public void setSystemBootTimeNanos (long nanos) {
	}

	@Override
	public void setElapsedFrameTimeNanos (long nanos) {
	}

	@Override
	public void dispose () {
		mSession.dispose ();
	}
}
