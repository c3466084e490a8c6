/*
 * Collects providers and turns them into a set of values the first time get is called; until then
 * add only queues providers, and afterwards add calls the provider at once and puts its value into
 * the live result set.
 */
package app.events;

import app.provider.Provider;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class DeferredSet<T> implements Provider<Set<T>> {

	private volatile Set<T> resultSet;
	private volatile Set<Provider<? extends T>> pending;

	static <T> DeferredSet<T> fromCollection(
	        Collection<Provider<? extends T>> initial) {
	    
		return new DeferredSet<T>((Set<Provider<? extends T>>) initial);
	}

	private synchronized void flushPending() {
		Set<T> filled = Collections.newSetFromMap(new ConcurrentHashMap<T, Boolean>());
		for (Provider<? extends T> provider : pending) {		    
			// The set is backed by a ConcurrentHashMap, so a provider returning null makes this
			// step throw NullPointerException.
			filled.add(provider.get());
		}
		resultSet = filled;
		pending = null;
	}

	DeferredSet(Collection<Provider<? extends T>> initial) {
		resultSet = null;
		pending = Collections.newSetFromMap(new ConcurrentHashMap<Provider<? extends T>, Boolean>());
		pending.addAll(initial);
	}
	
	synchronized void add(Provider<? extends T> element) {
		if (resultSet == null) {
		    pending.add(element);
		} else {
		    resultSet.add(element.get());
		}
	}
	
	@Override
	public Set<T> get() {
		if (resultSet == null) {
			synchronized (this) {
				if (resultSet == null) {
					flushPending();
				}
			}
		}
        // The wrapper is a view, so values added later through add still show up in a set returned
        // earlier.
        return Collections.unmodifiableSet(resultSet);
	}

}
