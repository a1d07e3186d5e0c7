/*
 * Cleans up layout render sessions and reads or writes view properties through reflection, so view
 * objects are handled only as Object. Method and Field handles are looked up on first use from the
 * class of the first object passed, then reused until clearContext drops them. Disposal first
 * clears each root view's context key map, then nulls the inner session's root view, then disposes
 * the session.
 */
package mono.android;

import com.android.ide.common.rendering.api.RenderSession;
import com.android.ide.common.rendering.api.ViewInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

public final class RenderSessionHelper
{
	/**
	 * Filled in lazily, so each is null until its first successful lookup.
	 */
	Method getContextMethod;
	Field viewKeyMapField;
	Method getTagMethod;
	Method setTagMethod;
	Field sessionField;
	Field rootViewField;
	
	/**
	 * Tag key under which a Throwable is stored on a view.
	 */
	static final int EXCEPTION_ID = 0xDEADF00;
	
	/**
	 * Drops every cached handle so the next call looks it up again on the object it is given.
	 */
	public void clearContext()
	{
		getContextMethod = null;
		viewKeyMapField = null;
		getTagMethod = null;
		setTagMethod = null;
		sessionField = null;
		rootViewField = null;
	}
	
	public void tryDisposeSession(RenderSession session)
	{
		try
		{
			// Key maps are cleared while the roots are still read from the session; the inner root
			// view is nulled only afterwards.
			clearViewKeyMapFromRoots(session);			
			clearRootView(session);
			session.dispose();
		}
		catch(Throwable ex)
		{
			HostProcessConnection.logError("Couldn't dispose session");
			HostProcessConnection.logError(ex);
		}
	}
	
	void clearViewKeyMapFromRoots(RenderSession session)
	{
		if(session == null) return;
		
		List<ViewInfo> roots = session.getRootViews();
		if(roots == null || roots.size() == 0) return;
		
		for(ViewInfo view : roots)
		{
			if(view == null) continue;
			clearViewKeyMapFrom(view.getViewObject());
		}
	}
	
	/**
	 * Calls getContext on the view, reads the private mViewKeyMap HashMap of that context and
	 * empties it; failures only print a stack trace.
	 */
	void clearViewKeyMapFrom(Object viewObject)
	{
		try
		{
			if(viewObject == null) return;
			
			if(getContextMethod == null)
				getContextMethod = viewObject.getClass().getMethod("getContext");
			
			Object context = getContextMethod.invoke(viewObject);
			
			if(viewKeyMapField == null)
			{
				viewKeyMapField = context.getClass().getDeclaredField("mViewKeyMap");
				viewKeyMapField.setAccessible(true);
			}
			
			HashMap mapObject = (HashMap)viewKeyMapField.get(context);
			
			mapObject.clear();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();			
		}
	}
	
	/**
	 * Nulls the private mViewRoot field of the object held in the session's private mSession
	 * field.
	 */
	void clearRootView(RenderSession session)
	{
		try
		{
			if(sessionField == null)
			{
				sessionField = session.getClass().getDeclaredField("mSession");
				sessionField.setAccessible(true);
			}
			
			Object innerSession = sessionField.get(session);
			
			if(rootViewField == null)
			{
				rootViewField = innerSession.getClass().getDeclaredField("mViewRoot");
				rootViewField.setAccessible(true);
			}
			
			rootViewField.set(innerSession, null);
		}
		catch (Throwable ex)
		{
			HostProcessConnection.logError("Couldn't clear root view");
			HostProcessConnection.logError(ex);
		}
	}
	
	public void setTag(Object view, int key, Object value)
	{
		try
		{
			if(setTagMethod == null)
				setTagMethod = view.getClass().getMethod("setTag", Integer.TYPE, Object.class);
			
			setTagMethod.invoke(view, key, value);
		}
		catch(Exception ex)
		{
			HostProcessConnection.logError("Couldn't set tag on view");
		}
	}
	
	public Object getTag(Object view, int key)
	{
		try
		{
			if(getTagMethod == null)
				getTagMethod = view.getClass().getMethod("getTag", Integer.TYPE);
			
			return getTagMethod.invoke(view, key);
		}
		catch(Exception ex)
		{
			HostProcessConnection.logError("Couldn't get tag on view");
		}
		
		// Reached only when the lookup or invoke failed.
		return null;
	}

	public static void storeSingleException(Object view, Throwable ex)
	{
		// Uses a new helper, so nothing is cached between calls.
		new RenderSessionHelper().storeException(view, ex);
	}
	
	public void storeException(Object view, Throwable ex)
	{
		setTag(view, EXCEPTION_ID, ex);
	}
	
	public Throwable retrieveException(Object view)
	{
		// The cast is outside getTag's try, so a value under this key that is not a Throwable
		// throws ClassCastException.
		return (Throwable)getTag(view, EXCEPTION_ID);
	}

	/**
	 * These setters look the method up on every call and silently ignore any failure.
	 */
	public void trySetText(Object view, String text)
	{
		try
		{
			view.getClass().getMethod("setText", CharSequence.class).invoke(view, text);
		} catch (Exception ex)
		{
		}
	}
	
	public void trySetBackgroundColor(Object view, int color)
	{
		try
		{
			view.getClass().getMethod("setBackgroundColor", Integer.TYPE).invoke(view, color);
		} catch (Exception ex)
		{
		}
	}
	
	public void trySetGravity(Object view, int gravity)
	{
		try
		{
			view.getClass().getMethod("setGravity", Integer.TYPE).invoke(view, gravity);
		} catch (Exception ex)
		{
		}
	}
	
	public void trySetTextColor(Object view, int color)
	{
		try
		{
			view.getClass().getMethod("setTextColor", Integer.TYPE).invoke(view, color);
		} catch (Exception ex)
		{
		}
	}

	public void trySetPadding(Object view, int padding)
	{
		try
		{
			// Applies the same padding to all four sides.
			view.getClass().getMethod("setPadding", Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE).invoke(view, padding, padding, padding, padding);
		} catch (Exception ex)
		{
		}
	}
}
