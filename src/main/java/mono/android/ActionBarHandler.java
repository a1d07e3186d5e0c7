/*
 * Stores the menu id names and navigation mode that the renderer reads through the overridden
 * getters; callers fill them with the setters before a render and call resetValues so a reused
 * instance does not carry one layout's menu into the next.
 */
package mono.android;

import com.android.ide.common.rendering.api.ActionBarCallback;

import java.util.Collections;
import java.util.List;

/**
 * The action bar of the layout being rendered, as its root's tools:menu and tools:actionBarNavMode
 * describe it.
 */
public class ActionBarHandler extends ActionBarCallback {
	private List<String> menuIdNames = Collections.emptyList ();
	private int navigationMode = NAVIGATION_MODE_STANDARD;

	public void resetValues () {
		menuIdNames = Collections.emptyList ();
		navigationMode = NAVIGATION_MODE_STANDARD;
	}

	public void setMenuIdNames (List<String> menuIdNames) {
		// The list is kept as given, not copied, so later changes by the caller show in
		// getMenuIdNames.
		this.menuIdNames = menuIdNames;
	}

	public void setNavigationMode (int navigationMode) {
		this.navigationMode = navigationMode;
	}

	@Override
	public List<String> getMenuIdNames () {
		return menuIdNames;
	}

	@Override
	public int getNavigationMode () {
		return navigationMode;
	}
}
