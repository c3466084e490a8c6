/*
 * Keeps key-value entries in insertion order as a doubly linked list of nodes, with findNode
 * scanning from head, so lookups are linear unless a subclass overrides it. Each iterator handed
 * out is registered in a weak-keyed map as a removal listener; remove notifies every listener
 * before it unlinks the node, so iterators can step past the removed node while its links still
 * hold. Iterators that callers drop are no longer notified once they are garbage-collected.
 */
package app.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Key-value list built as a doubly linked list.
 * The order of elements is the insertion order.
 * Iterators stay usable while entries are removed.
 * it is not synchronized.
 * @param <K>
 * @param <V>
 */
public class IterableLinkedMap<K, V> implements Iterable
{
	/**
	 * An entry whose key and value are fixed; equals and hashCode call key and value methods
	 * directly, so both must be non-null.
	 */
	static class Node<K, V> implements Map.Entry<K, V>
	{
		final K key;
		final V value;
		Node<K, V> next;
		Node<K, V> prev;

		Node(K key, V value)
		{
			this.key = key;
			this.value = value;
		}

		@Override
		public K getKey()
		{
			return key;
		}

		@Override
		public V getValue()
		{
			return value;
		}

		@Override
		public V setValue(V value)
		{
			throw new UnsupportedOperationException("An entry modification is not supported");
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean equals(Object obj)
		{
			if (obj == this)
				return true;
			if (!(obj instanceof Node))
				return false;
			Node other = (Node) obj;
			return key.equals(other.key) && value.equals(other.value);
		}

		@Override
		public int hashCode()
		{
			// XOR of key and value hashes, the same formula Map.Entry specifies, so equal nodes
			// hash alike.
			return key.hashCode() ^ value.hashCode();
		}

		@Override
		public String toString()
		{
			return key + "=" + value;
		}

	}

	public abstract static class RemovalListener<K, V>
	{
		abstract void onNodeRemoved(Node<K, V> current);
	}

	/**
	 * current is the next node to return and end the last one it will return, fixed at creation,
	 * so entries appended later are not visited.
	 */
	private static abstract class LinkedIterator<K, V>
			extends RemovalListener<K, V> implements Iterator<Map.Entry<K, V>>
	{

		Node<K, V> end;
		Node<K, V> current;

		LinkedIterator(Node<K, V> current, Node<K, V> end)
		{
			this.end = end;
			this.current = current;
		}

		/**
		 * Returns null once the node just returned was end, or after a removal emptied the range,
		 * which makes hasNext false.
		 */
		private Node<K, V> closeIfNeeded()
		{
			if (current == end || end == null)
				return null;
			return getForwardNode(current);
		}

		@Override
		public void onNodeRemoved(Node<K, V> currentNode)
		{
			// Removing the only node left in the range ends iteration; afterwards both fields are
			// null, so the checks below do nothing.
			if (end == currentNode && currentNode == current)
			{
				current = null;
				end = null;
			}

			// Pulls end back one step so the range still ends on a live node, e.g. current B, end
			// C: removing C sets end to B, and next returns B then stops.
			if (end == currentNode)
			{
				end = getBackwardNode(end);
			}

			// Removing the pending node advances to its successor, e.g. current B, end C: removing
			// B makes current C.
			if (current == currentNode)
			{
				current = closeIfNeeded();
			}
		}

		abstract Node<K, V> getBackwardNode(Node<K, V> node);

		abstract Node<K, V> getForwardNode(Node<K, V> node);

		@Override
		public boolean hasNext()
		{
			return current != null;
		}

		@Override
		public Map.Entry<K, V> next()
		{
			Node<K, V> result = current;
			current = closeIfNeeded();
			return result;
		}
	}

	static class AscendingIterator<K, V> extends LinkedIterator<K, V>
	{

		AscendingIterator(Node<K, V> start, Node<K, V> expectedEnd)
		{
			super(start, expectedEnd);
		}

		@Override
		Node<K, V> getBackwardNode(Node<K, V> node)
		{
			return node.prev;
		}

		@Override
		Node<K, V> getForwardNode(Node<K, V> node)
		{
			return node.next;
		}
	}

	/**
	 * Walks from tail to head by swapping the meaning of prev and next.
	 */
	private static class DescendingIterator<K, V> extends LinkedIterator<K, V>
	{

		DescendingIterator(Node<K, V> start, Node<K, V> expectedEnd)
		{
			super(start, expectedEnd);
		}

		@Override
		Node<K, V> getBackwardNode(Node<K, V> node)
		{
			return node.next;
		}

		@Override
		Node<K, V> getForwardNode(Node<K, V> node)
		{
			return node.prev;
		}
	}

	/**
	 * Tracks the node last returned and follows live links, so it sees entries appended after it
	 * was created.
	 */
	public class ListenerIterator
			extends RemovalListener<K, V> implements Iterator<Map.Entry<K, V>>
	{
		private Node<K, V> nextNode;
		private boolean beforeStart = true;

		ListenerIterator()
		{
		}

		@Override
		void onNodeRemoved(Node<K, V> node)
		{
			// Steps back to the predecessor so the following next() yields the removed node's
			// successor, e.g. A, B, C with B returned: removing B sets A, and next returns C; with
			// no predecessor it restarts from head.
			if (node == nextNode)
			{
				nextNode = nextNode.prev;
				beforeStart = nextNode == null;
			}
		}

		@Override
		public Map.Entry<K, V> next()
		{
			if (beforeStart)
			{
				beforeStart = false;
				nextNode = head;
			}
			else
			{
				nextNode = nextNode != null ? nextNode.next : null;
			}
			return nextNode;
		}

		@Override
		public boolean hasNext()
		{
			if (beforeStart)
			{
				return head != null;
			}
			else
			{
				return nextNode != null && nextNode.next != null;
			}
		}

	}

	Node<K, V> head;
	private Node<K, V> tail;

	private final WeakHashMap<RemovalListener<K, V>, Boolean> iterators =
			new WeakHashMap<>();
	private int size = 0;

	/**
	 * Starts at tail and ends at head; on an empty map tail is null, so hasNext is false at once.
	 */
	public Iterator<Map.Entry<K, V>> descendingIterator()
	{
		DescendingIterator<K, V> iterator = new DescendingIterator<>(tail, head);
		iterators.put(iterator, false);
		return iterator;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (!(obj instanceof IterableLinkedMap))
		{
			return false;
		}
		IterableLinkedMap<K, V> other = (IterableLinkedMap<K, V>) obj;
		// Size is checked first so lists of different length fail without walking them.
		if (size() != other.size())
		{
			return false;
		}
		Iterator<Map.Entry<K, V>> iterator1 = iterator();
		Iterator<Map.Entry<K, V>> iterator2 = other.iterator();
		while (iterator1.hasNext() && iterator2.hasNext())
		{
			Map.Entry<K, V> next1 = iterator1.next();
			Object next2 = iterator2.next();
			if ((next1 == null && next2 != null) || (next1 != null && !next1.equals(next2)))
			{
				return false;
			}
		}
		return !iterator1.hasNext() && !iterator2.hasNext();
	}

	public Map.Entry<K, V> eldest()
	{
		return head;
	}

	protected Node<K, V> findNode(K k)
	{
		Node<K, V> node = head;
		while (node != null && !node.key.equals(k))
			node = node.next;
		return node;
	}

	public ListenerIterator supportIterator()
	{
		ListenerIterator listenerIterator = new ListenerIterator();
		iterators.put(listenerIterator, false);
		return listenerIterator;
	}

	public int hashCode()
	{
		int h = 0;
		// Sums entry hashes, matching the sum-of-entries rule used by Map.hashCode.
		for (Iterator<Map.Entry<K, V>> i = iterator(); i.hasNext(); )
			h += i.next().hashCode();
		return h;
	}

	public Map.Entry<K, V> newest()
	{
		return tail;
	}

	@Override
	public Iterator<Map.Entry<K, V>> iterator()
	{
		AscendingIterator<K, V> iterator = new AscendingIterator<>(head, tail);
		iterators.put(iterator, false);
		return iterator;
	}

	/**
	 * Appends at tail without checking for duplicate keys; putIfAbsent does that check.
	 */
	Node<K, V> addNode(K key, V value)
	{
		Node<K, V> newNode = new Node<>(key, value);
		size++;
		if (tail == null)
		{
			head = newNode;
			tail = head;
		}
		else
		{
			tail.next = newNode;
			newNode.prev = tail;
			tail = newNode;
		}
		return newNode;
	}

	public V putIfAbsent(K key, V v)
	{
		Node<K, V> currentNode = findNode(key);
		if (currentNode == null)
		{
			addNode(key, v);
		}
		else
		{
			return currentNode.value;
		}
		return null;
	}

	public V remove(K key)
	{
		Node<K, V> current = findNode(key);
		if (current == null)
			return null;
		size--;
		// Listeners run before unlinking, so they can still read the removed node's prev and next.
		if (!iterators.isEmpty())
		{
			for (RemovalListener<K, V> iter : iterators.keySet())
				iter.onNodeRemoved(current);
		}
		Node<K, V> prev = current.prev;
		if (prev != null)
		{
			prev.next = current.next;
		}
		else
		{
			head = current.next;
		}
		Node<K, V> next = current.next;
		if (next != null)
		{
			next.prev = prev;
		}
		else
		{
			tail = prev;
		}
		// Clears the removed node's links after neighbours are relinked.
		current.next = null;
		current.prev = null;
		return current.value;

	}

	public int size()
	{
		return size;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		Iterator<Map.Entry<K, V>> iterator = iterator();
		while (iterator.hasNext())
		{
			sb.append(iterator.next().toString());
			if (iterator.hasNext())
			{
				sb.append(", ");
			}
		}
		sb.append("]");
		return sb.toString();
	}
}
