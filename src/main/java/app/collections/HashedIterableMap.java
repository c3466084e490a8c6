package app.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * Linked key-value list that keeps a HashMap of its nodes for faster lookups.
 * The order of elements is the insertion order.
 * it is not synchronized.
 * @param <K>
 * @param <V>
 */
public class HashedIterableMap<K, V> extends IterableLinkedMap<K, V>
{
	/**
	 * Mirrors every list node. putIfAbsent and remove keep the map and the list in step.
	 */
	private final HashMap<K, Node<K, V>> map = new HashMap<>();

	@Override
	protected Node<K, V> findNode(K key)
	{
		return map.get(key);
	}

	@Override
	public V putIfAbsent(K key, V value)
	{
		final Node<K, V> old = findNode(key);
		if (old == null)
		{
			map.put(key, addNode(key, value));
			return null;
		}
		else
		{
			return old.value;
		}
	}

	@Override
	public V remove(K key)
	{
		// super.remove finds the node through findNode, which reads this map, so the map entry
		// must be removed only afterwards.
		V res = super.remove(key);
		map.remove(key);
		return res;
	}

	// returns the entry added just before the given key, or null
	public Map.Entry<K, V> getEntry(K key)
	{
		// The first entry has no predecessor and also gives null.
		if (contains(key))
			return map.get(key).prev;
		else
			return null;
	}

	public boolean contains(Object key)
	{
		return map.containsKey(key);
	}

}
