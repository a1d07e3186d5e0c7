/*
 * Access order, set by the third constructor argument, moves an entry to the end on every get, and
 * after each put removeEldestEntry evicts from the front.
 */
package mono.android;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most maxEntries entries, dropping the least recently used one when a new one is added.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;
	private final int maxEntries;

	public LRUCache (int maxEntries) {
		super (16, 0.75f, true);
		this.maxEntries = maxEntries;
	}

	@Override
	protected boolean removeEldestEntry (Map.Entry<K, V> eldest) {
		return size () > maxEntries;
	}
}
