package mono.android;

/**
 * The class bytes of the layout renderer's RecyclerView adapter and its view holder, which must
 * extend the project's own RecyclerView classes. Not built yet: both give null, so the classes are
 * not found.
 */
public class RecyclerViewHelper {
	public static byte[] getAdapterClass () {
		return null;
	}

	public static byte[] getViewHolder () {
		return null;
	}
}
