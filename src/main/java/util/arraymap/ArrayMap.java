/*
 * Implements java.util.Map on top of ResultInfo's index-based storage. Each entry has a position
 * from 0 to size() - 1: keyAt and valueAt read it, and removeAt deletes it. The key set, value
 * collection and entry set are inner views. Each is made on first request, cached in a field and
 * returned on every later call. The views copy nothing and reach the map through ArrayMap.this, so
 * they show later changes. The entry iterator walks positions upward and hands out itself as the
 * current Map.Entry rather than a new object per entry.
 */
package util.arraymap;

import java.lang.reflect.Array;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import common.Equality;

public class ArrayMap extends ResultInfo implements Map {
    /**
     * Set equality used by the key set. Equal size plus s1 containing every member of obj means
     * equal. A NullPointerException or ClassCastException from containsAll, as from a set that
     * rejects null or foreign elements, counts as not equal. Example: keys {a, b} equal a HashSet
     * {b, a}, while {a} and {a, b} fail the size test.
     */
    static boolean setEquals(Set s1, Object obj) {
        if (s1 == obj) {
            return true;
        }

        // Anything that is not a Set, null included, is not equal.
        if (obj instanceof Set) {
            Set s2 = (Set) obj;
            try {
                return s1.size() == s2.size()
                    && s1.containsAll(s2);
            } catch (NullPointerException ex) {
                // Ignore.
            } catch (ClassCastException ex) {
                // Ignore.
            }
        }

        return false;
    }

    // Default constructor.
    public ArrayMap() {
    }

    public ArrayMap(int nParameters) {
        super(nParameters);
    }

    /**
     * containsKey, containsValue, get and remove only forward to ResultInfo; the views below reach
     * them through ArrayMap.this.
     */
    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return super.containsValue(value);
    }

    @Override
    public Set entrySet() {
        // Reads the cached view into a local, creates and stores one on the first call, and
        // returns that same instance afterwards; keySet and values follow the same pattern.
        EntrySet entrySet = entrySetView;
        if (entrySet == null) {
            entrySet = new EntrySet();
            entrySetView = entrySet;
        }
        return entrySet;
    }

    /**
     * Cached entry set view; null until entrySet is first called.
     */
    EntrySet entrySetView;

    @Override
    public Object get(Object key) {
        return super.get(key);
    }

    /**
     * Stops at the first key not found, so an empty collection gives true; the key set's
     * containsAll delegates here.
     */
    public boolean containsAllKeys(Collection keys) {
        Iterator iterator = keys.iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            if (!containsKey(key)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public Set keySet() {
        KeySet keySet = keySetView;
        if (keySet == null) {
            keySet = new KeySet();
            keySetView = keySet;
        }
        return keySet;
    }

    /**
     * Cached key set view; null until keySet is first called.
     */
    KeySet keySetView;

    /**
     * Returns true when at least one key was removed, judged by comparing size before and after.
     * Keys that are absent or repeated just make remove find nothing.
     */
    public boolean removeAllKeys(Collection keys) {
        int oldSize = size();

        Iterator iterator = keys.iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            remove(key);
        }

        return oldSize != size();
    }

    /**
     * The local key holds a position, not a key. It walks from the last position down to 0, so
     * removing the entry at key leaves the lower positions, still to be visited, where they were.
     * Example: with keys [a, b, c] and keys = {b}, positions 2 and 0 are kept and position 1 is
     * removed.
     */
    public boolean retainAllKeys(Collection keys) {
        int oldSize = size();

        int key = size() - 1;
        while (key >= 0) {
            Object value = keyAt(key);
            if (!keys.contains(value)) {
                removeAt(key);
            }
            key--;
        }

        return oldSize != size();
    }

    @Override
    public void putAll(Map values) {
        // Asks up front for capacity of size() + values.size(), the total if no key overlaps, then
        // puts each entry in the order the argument's entry set iterates.
        ensureCapacity(size() + values.size());
        Iterator iterator = values.entrySet()
            .iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Object remove(Object key) {
        return super.remove(key);
    }

    @Override
    public Collection values() {
        ValueCollection valueCollection = valuesView;
        if (valueCollection == null) {
            valueCollection = new ValueCollection();
            valuesView = valueCollection;
        }
        return valueCollection;
    }

    /**
     * Cached value collection; null until values is first called.
     */
    ValueCollection valuesView;

    // Internal class for entry set
    final class EntrySet extends AbstractSet {
        /**
         * AbstractSet supplies contains, remove and the other Set methods by walking this iterator
         * and size, so each entry they see is an EntryIterator acting as its own Map.Entry.
         */
        @Override
        public Iterator iterator() {
            return new EntryIterator();
        }

        @Override
        public int size() {
            return ArrayMap.this.size();
        }
    }

    // ---------------------------------------------------------------------------------
    // KeySet - 内部限定
    // ---------------------------------------------------------------------------------
    final class KeySet implements Set {
        @Override
        public Object[] toArray() {
            // Copies the keys in position order into a new array of exactly size() elements.
            int size = ArrayMap.this.size();
            Object[] a = new Object[size];
            for (int i = 0; i < size; i++) {
                a[i] = ArrayMap.this.keyAt(i);
            }
            return a;
        }

        @Override
        public Object[] toArray(Object[] dst) {
            // Fills dst when it is big enough, otherwise a new array with dst's component type and
            // exactly size() slots. Example: String[2] for 3 keys yields a new String[3].
            // String[5] for 3 keys is filled at 0 to 2, gets null at 3 and keeps its old value at
            // 4.
            int size = size();
            if (dst.length < size) {
                Class componentType = dst.getClass()
                    .getComponentType();
                dst = (Object[]) Array.newInstance(componentType, size);
            }
            for (int i = 0; i < size; i++) {
                dst[i] = ArrayMap.this.keyAt(i);
            }
            if (dst.length > size) {
                dst[size] = null;
            }
            return dst;
        }

        /**
         * A key cannot be added without a value, so add and addAll throw
         * UnsupportedOperationException.
         */
        @Override
        public boolean add(Object obj) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(Collection values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            // Clearing the view clears the whole map.
            ArrayMap.this.clear();
        }

        @Override
        public boolean contains(Object obj) {
            return ArrayMap.this.containsKey(obj);
        }

        @Override
        public boolean containsAll(Collection keys) {
            return ArrayMap.this.containsAllKeys(keys);
        }

        @Override
        public boolean equals(Object obj) {
            return setEquals(this, obj);
        }

        @Override
        public int hashCode() {
            // Sums the key hashes, with 0 for null, as the Set contract defines a set's hash code,
            // so an equal set of another class gives the same value.
            int hash = 0;
            int count = ArrayMap.this.size() - 1;
            while (count >= 0) {
                Object key = ArrayMap.this.keyAt(count);
                hash += key == null ? 0 : key.hashCode();
                count--;
            }
            return hash;
        }

        @Override
        public boolean isEmpty() {
            return ArrayMap.this.isEmpty();
        }

        @Override
        public Iterator iterator() {
            return new KeyIterator();
        }

        @Override
        public boolean remove(Object key) {
            // Removes by the position indexOfKey returns; a negative position means the key is
            // absent and gives false.
            int count = ArrayMap.this.indexOfKey(key);
            if (count >= 0) {
                ArrayMap.this.removeAt(count);
                return true;
            }

            return false;
        }

        @Override
        public boolean removeAll(Collection keys) {
            return ArrayMap.this.removeAllKeys(keys);
        }

        @Override
        public boolean retainAll(Collection keys) {
            return ArrayMap.this.retainAllKeys(keys);
        }

        @Override
        public int size() {
            return ArrayMap.this.size();
        }
    }

    // ---------------------------------------------------------------------------------
    // ValueCollection - 内部限定
    // ---------------------------------------------------------------------------------
    final class ValueCollection implements Collection {
        @Override
        public Object[] toArray() {
            // Copies the values in position order into a new array of exactly size() elements.
            int size = ArrayMap.this.size();
            Object[] values = new Object[size];
            for (int i = 0; i < size; i++) {
                values[i] = ArrayMap.this.valueAt(i);
            }
            return values;
        }

        @Override
        public Object[] toArray(Object[] dst) {
            // Same sizing rules as the key set's toArray(dst), filled with values.
            int size = size();
            if (dst.length < size) {
                Class componentType = dst.getClass()
                    .getComponentType();
                dst = (Object[]) Array.newInstance(componentType, size);
            }
            for (int i = 0; i < size; i++) {
                dst[i] = ArrayMap.this.valueAt(i);
            }
            if (dst.length > size) {
                dst[size] = null;
            }
            return dst;
        }

        @Override
        public boolean add(Object obj) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(Collection values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            ArrayMap.this.clear();
        }

        @Override
        public boolean contains(Object obj) {
            // True when indexOfValue finds any position holding an equal value.
            return ArrayMap.this.indexOfValue(obj) >= 0;
        }

        @Override
        public boolean containsAll(Collection keys) {
            // Checks each element with contains above, so the elements are compared as values
            // despite the parameter name; empty input gives true.
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                Object key = iterator.next();
                if (!contains(key)) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public boolean isEmpty() {
            return ArrayMap.this.isEmpty();
        }

        @Override
        public Iterator iterator() {
            return new ValueIterator();
        }

        @Override
        public boolean remove(Object value) {
            // Removes only the entry at the position indexOfValue returns, so a value stored under
            // several keys loses one entry per call.
            int count = ArrayMap.this.indexOfValue(value);
            if (count >= 0) {
                ArrayMap.this.removeAt(count);
                return true;
            }

            return false;
        }

        @Override
        public boolean removeAll(Collection c) {
            // After removeAt the loop steps i back and shrinks size, relying on the following
            // entries having moved down one place, so the entry now at i is checked next. Example:
            // values [a, b, a] with c = {a} remove position 0 and then position 1, leaving [b].
            int size = ArrayMap.this.size();
            boolean modified = false;
            for (int i = 0; i < size; i++) {
                Object value = ArrayMap.this.valueAt(i);
                if (c.contains(value)) {
                    ArrayMap.this.removeAt(i);
                    i--; // factor for the changed idx
                    size--;
                    modified = true;
                }
            }

            return modified;
        }

        @Override
        public boolean retainAll(Collection c) {
            // Mirror of removeAll: entries whose value is not in c are removed, with the same
            // index adjustment.
            int size = ArrayMap.this.size();
            boolean modified = false;
            for (int i = 0; i < size; i++) {
                Object value = ArrayMap.this.valueAt(i);
                if (!c.contains(value)) {
                    ArrayMap.this.removeAt(i);
                    i--; // factor for the changed idx
                    size--; // size is decremented
                    modified = true;
                }
            }

            return modified;
        }

        @Override
        public int size() {
            return ArrayMap.this.size();
        }
    }

    // ---------------------------------------------------------------------------------
    // EntryIterator - 内部限定
    // ---------------------------------------------------------------------------------
    final class EntryIterator implements Iterator, Map.Entry {
        /**
         * Set by next and cleared by remove. Every entry accessor throws IllegalStateException
         * while it is false, which includes before the first next.
         */
        boolean entryValid;
        /**
         * Last position to visit, taken from size() at construction and lowered by remove. Other
         * changes made to the map meanwhile are not reflected.
         */
        int end;
        /**
         * Current position; -1 before the first next.
         */
        int position;

        EntryIterator() {
            end = ArrayMap.this.size() - 1;
            position = -1;
        }

        /**
         * Returns the iterator itself as the entry. An entry kept past a further next call
         * therefore reads the new position, not its own.
         */
        @Override
        public Map.Entry next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            position++;
            entryValid = true;
            return this;
        }

        @Override
        public boolean equals(Object obj) {
            if (!entryValid) {
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            }
            // Any other Map.Entry whose key and value match the current position under
            // Equality.equal is equal; objects that are not entries are not.
            if (!(obj instanceof Map.Entry)) {
                return false;
            }
            Map.Entry entry = (Map.Entry) obj;
            return
                Equality.equal(
                    entry.getKey(),
                    ArrayMap.this.keyAt(position))
                    && Equality.equal(
                    entry.getValue(),
                    ArrayMap.this.valueAt(position));
        }

        @Override
        public Object getKey() {
            if (!entryValid) {
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            }

            return ArrayMap.this.keyAt(position);
        }

        @Override
        public Object getValue() {
            if (!entryValid) {
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            }

            return ArrayMap.this.valueAt(position);
        }

        @Override
        public boolean hasNext() {
            return position < end;
        }

        @Override
        public int hashCode() {
            if (!entryValid) {
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            }

            // XOR of key and value hashes with 0 for null, as the Map.Entry contract defines it,
            // so equal entries of other classes give the same hash.
            Object key = ArrayMap.this.keyAt(position);
            Object value = ArrayMap.this.valueAt(position);
            return (key == null ? 0 : key.hashCode())
                ^ (value == null ? 0 : value.hashCode());
        }

        @Override
        public void remove() {
            if (!entryValid) {
                throw new IllegalStateException();
            }
            // Steps position and end back by one, so the following entry, which now occupies the
            // removed position, is the next one returned. Example: size 3 gives end 2. After the
            // first next, position is 0. Remove makes position -1 and end 1, and the next call to
            // next returns position 0 again, the former second entry. Clearing entryValid makes a
            // second remove without next throw.
            ArrayMap.this.removeAt(position);
            position--;
            end--;
            entryValid = false;
        }

        @Override
        public Object setValue(Object value) {
            if (!entryValid) {
                throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            }
            // Writes through setValueAt at the current position and returns whatever it returns.
            return ArrayMap.this.setValueAt(position, value);
        }

        @Override
        public String toString() {
            // Goes through getKey and getValue, so it throws the same IllegalStateException while
            // entryValid is false.
            return getKey()
                + "=" + getValue();
        }
    }

    // ---------------------------------------------------------------------------------
    // ValueIterator - 内部限定
    // ---------------------------------------------------------------------------------
    final class ValueIterator extends IndexIterator {
        /**
         * Gives IndexIterator the size at creation and supplies positional reads and removal.
         * KeyIterator below differs only by reading keys.
         */
        ValueIterator() {
            super(ArrayMap.this.size());
        }

        @Override
        protected Object elementAt(int position) {
            return ArrayMap.this.valueAt(position);
        }

        @Override
        protected void removeElementAt(int position) {
            ArrayMap.this.removeAt(position);
        }
    }

    // ---------------------------------------------------------------------------------
    // KeyIterator - 内部限定
    // ---------------------------------------------------------------------------------
    final class KeyIterator extends IndexIterator {
        KeyIterator() {
            super(ArrayMap.this.size());
        }

        @Override
        protected Object elementAt(int position) {
            return ArrayMap.this.keyAt(position);
        }

        @Override
        protected void removeElementAt(int position) {
            ArrayMap.this.removeAt(position);
        }
    }
}
