// Part of the stand-in layout renderer (layoutlib.jar): makes views from layout XML through the
// project's callbacks (the project decides each class), and fills list views and RecyclerViews
// with the design-time items that the project binds to them.
package android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ide.common.rendering.api.AdapterBinding;
import com.android.ide.common.rendering.api.DataBindingItem;
import com.android.ide.common.rendering.api.ILayoutPullParser;
import com.android.ide.common.rendering.api.IProjectCallback.ViewAttribute;
import com.android.ide.common.rendering.api.LayoutLog;
import com.android.ide.common.rendering.api.LayoutlibCallback;
import com.android.ide.common.rendering.api.RenderResources;
import com.android.ide.common.rendering.api.ResourceReference;
import com.android.ide.common.rendering.api.ResourceValue;
import com.android.layoutlib.bridge.MockView;
import com.android.layoutlib.bridge.android.BridgeContext;
import com.android.layoutlib.bridge.android.BridgeXmlAttributeSet;
import com.android.layoutlib.bridge.android.RenderParamsFlags;
import com.android.resources.ResourceType;
import com.android.util.Pair;

import java.lang.reflect.Method;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

public class LayoutInflater {
	static final Class<?>[] CONSTRUCTOR_SIGNATURE = { Context.class, AttributeSet.class };
	static final Set<String> VIEW_PACKAGE_NAMES = Set.of ("View", "ViewStub", "SurfaceView", "TextureView");
	static final String RECYCLER_VIEW = "android.support.v7.widget.RecyclerView";

	final BridgeContext mContext;

	LayoutInflater (BridgeContext context) {
		mContext = context;
	}

	public static LayoutInflater from (Context context) {
		// Android gets the inflater as a system service of the context; here the context is cast
		// to BridgeContext, so any other Context throws ClassCastException.
		return new LayoutInflater ((BridgeContext) context);
	}

	LayoutlibCallback callback () {
		return mContext.getLayoutlibCallback ();
	}

	void error (String message, Throwable throwable) {
		mContext.getParams ().getLog ().error (LayoutLog.TAG_BROKEN, message, throwable, null);
	}

	/**
	 * Inflates the layout of a resource id. With attachToRoot its views go into root, which is
	 * given back; otherwise the layout's root view.
	 */
	public View inflate (int resource, ViewGroup root, boolean attachToRoot) {
		Pair<ResourceType, String> name = callback ().resolveResourceId (resource);
		View view = name == null ? null : inflate (new ResourceReference (name.getSecond (), false));
		if (view == null)
			throw new IllegalArgumentException ("No layout with id 0x" + Integer.toHexString (resource));
		// When root is given but attachToRoot is false, Android still gives the view layout params
		// from root; here root is then ignored.
		if (attachToRoot && root != null) {
			root.addView (view);
			return root;
		}
		return view;
	}

	/**
	 * The root view of a layout resource, or null when there is no such layout.
	 */
	View inflate (ResourceReference layout) {
		RenderResources resources = mContext.getRenderResources ();
		ResourceValue value = layout.isFramework () ? resources.getFrameworkResource (ResourceType.LAYOUT, layout.getName ())
				: resources.getProjectResource (ResourceType.LAYOUT, layout.getName ());
		ILayoutPullParser parser = value == null ? null : callback ().getParser (value);
		if (parser == null)
			return null;
		FrameLayout holder = new FrameLayout (mContext);
		try {
			inflate (parser, holder);
		} catch (Exception e) {
			error ("Could not inflate " + layout.getName (), e);
		}
		return holder.getChildCount () == 0 ? null : holder.getChildAt (0);
	}

	/**
	 * Inflates the elements up to the end tag of the parser's current element, or of the document,
	 * into the parent. Elements inside a view that is no ViewGroup fail as a cast would.
	 */
	public void inflate (XmlPullParser parser, View parent) throws Exception {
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
		// Android accepts merge only as the root of a layout inflated into a root with
		// attachToRoot; here it is accepted anywhere.
		if ("merge".equals (name)) {
			inflate (parser, parent);
			return;
		}
		if ("include".equals (name)) {
			// Android lets the include's own id and layout attributes override those of the
			// included root; here they are ignored, and a missing layout is logged instead of
			// thrown.
			String layout = parser.getAttributeValue (null, "layout");
			ResourceValue value = layout == null ? null : mContext.getRenderResources ().findResValue (layout, false);
			View included = value == null ? null : inflate (new ResourceReference (value.getName (), value.isFramework ()));
			if (included != null)
				parent.addView (included);
			else
				error ("Could not find the layout " + layout, null);
			inflate (parser, parent);
			return;
		}

		Object cookie = parser instanceof ILayoutPullParser ? ((ILayoutPullParser) parser).getViewCookie () : null;
		View view = createView (name, new BridgeXmlAttributeSet (parser));
		mContext.addViewKey (view, cookie);
		parent.addView (view);
		if (view instanceof ListView)
			fillAdapterView ((ListView) view, cookie);
		else if (isRecyclerView (view.getClass ()))
			setRecyclerViewAdapter (view, cookie);
		inflate (parser, view);
	}

	/**
	 * The project's callback decides the class; a view it cannot give becomes a MockView showing
	 * the name.
	 */
	View createView (String name, AttributeSet attrs) {
		// Android's phone inflater also tries android.webkit. and android.app. for plain names;
		// here every other plain name gets android.widget.
		String className = name.indexOf ('.') != -1 ? name
				: (VIEW_PACKAGE_NAMES.contains (name) ? "android.view." : "android.widget.") + name;
		try {
			Object view = callback ().loadView (className, CONSTRUCTOR_SIGNATURE, new Object[] { mContext, attrs });
			if (view instanceof View)
				return (View) view;
		} catch (Exception e) {
			error ("Could not create " + className, e);
		}
		MockView mock = new MockView (mContext, attrs);
		mock.setText (name.substring (name.lastIndexOf ('.') + 1));
		return mock;
	}

	/**
	 * Headers, then each item's layout as many times as its count (times the binding's repeat
	 * count), then footers, with the items' values from the project.
	 */
	void fillAdapterView (ListView list, Object cookie) {
		// Android's LayoutInflater fills no adapter views; the design-time rows here come only
		// from this stub.
		AdapterBinding binding = callback ().getAdapterBinding (null, cookie, list);
		if (binding == null)
			return;
		for (int i = 0; i < binding.getHeaderCount (); i++)
			addRow (list, inflate (binding.getHeaderAt (i)));
		int fullPosition = 0;
		for (int repeat = 0; repeat < binding.getRepeatCount (); repeat++) {
			for (DataBindingItem item : binding) {
				for (int position = 0; position < item.getCount (); position++) {
					View row = inflate (item.getViewReference ());
					if (row != null)
						fillRow (row, cookie, item.getViewReference (), fullPosition, position);
					addRow (list, row);
					fullPosition++;
				}
			}
		}
		for (int i = 0; i < binding.getFooterCount (); i++)
			addRow (list, inflate (binding.getFooterAt (i)));
	}

	static void addRow (ListView list, View row) {
		if (row == null)
			return;
		row.getLayoutParams ().width = ViewGroup.LayoutParams.MATCH_PARENT;
		list.addView (row);
	}

	void fillRow (View view, Object cookie, ResourceReference itemRef, int fullPosition, int positionPerType) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount (); i++)
				fillRow (group.getChildAt (i), cookie, itemRef, fullPosition, positionPerType);
		} else if (view instanceof Checkable) {
			Object checked = callback ().getAdapterItemValue (null, cookie, itemRef, fullPosition, positionPerType,
					fullPosition, positionPerType, null, ViewAttribute.IS_CHECKED, ((Checkable) view).isChecked ());
			if (checked instanceof Boolean)
				((Checkable) view).setChecked ((Boolean) checked);
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			Object value = callback ().getAdapterItemValue (null, cookie, itemRef, fullPosition, positionPerType,
					fullPosition, positionPerType, null, ViewAttribute.TEXT, text.getText ().toString ());
			if (value != null)
				text.setText (value.toString ());
		}
	}

	static boolean isRecyclerView (Class<?> viewClass) {
		for (; viewClass != null; viewClass = viewClass.getSuperclass ()) {
			if (viewClass.getName ().equals (RECYCLER_VIEW))
				return true;
		}
		return false;
	}

	/**
	 * Where the project supports it, the RecyclerView gets the adapter that the project loads,
	 * showing the layout of its first bound item.
	 */
	void setRecyclerViewAdapter (View recyclerView, Object cookie) {
		AdapterBinding binding = callback ().getAdapterBinding (null, cookie, recyclerView);
		if (!Boolean.TRUE.equals (callback ().getFlag (RenderParamsFlags.FLAG_KEY_RECYCLER_VIEW_SUPPORT))
				|| binding == null || binding.getItemCount () == 0)
			return;
		try {
			Integer layoutId = callback ().getResourceId (ResourceType.LAYOUT, binding.getItemAt (0).getViewReference ().getName ());
			Object adapter = callback ().loadClass (RECYCLER_VIEW + "$Adapter", new Class[0], new Object[0]);
			if (layoutId == null || adapter == null)
				return;
			adapter.getClass ().getMethod ("setLayoutId", int.class).invoke (adapter, layoutId);
			Class<?> adapterClass = recyclerView.getClass ().getClassLoader ().loadClass (RECYCLER_VIEW + "$Adapter");
			Method setAdapter = recyclerView.getClass ().getMethod ("setAdapter", adapterClass);
			setAdapter.invoke (recyclerView, adapter);
		} catch (Exception e) {
			error ("Could not set the RecyclerView's adapter", e);
		}
	}
}
