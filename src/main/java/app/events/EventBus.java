package app.events;

import app.event.Event;
import app.event.EventHandler;
import app.event.EventPoster;
import app.event.EventRegistry;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Events posted before drainQueue are held in order. After it, post hands each event to every
 * handler registered for its type, each on that handler's own executor.
 */
class EventBus implements EventRegistry, EventPoster {
	/** Map of event type to a ConcurrentHashMap of handler to executor */
	private final Map subscribers = new HashMap();
	/** Events posted before drainQueue is called; null afterwards */
	private Queue pendingEvents = new ArrayDeque();
	private final Executor executor;

	EventBus(Executor executor) {
		this.executor = executor;
	}

	/**
	 * Stops queuing events and walks the events queued so far
	 */
	void drainQueue() {
		Queue pendingEventsCopy = null;
		// Swapping the queue out under the lock means a concurrent post either lands in the copy
		// or sees null and dispatches directly. Nothing is added after the copy is taken.
		synchronized (this) {
			/* atomically destroy pending events queue to ensure nothing will be added again */
			if (pendingEvents != null) {
				pendingEventsCopy = pendingEvents;
				pendingEvents = null;				
			}
		}
		if (pendingEventsCopy != null) {
			for (Object pendingEvent : pendingEventsCopy) {
				androidx.activity.result.d_2.a(pendingEvent);
				post((Event) pendingEvent);
			}
		}
	}
	
	/** 
	 * Send event to each subscriber using the executor registered with it 
	 */
	public void post(Event event) {
		Preconditions.checkNotNull(event);
		/* queue the event while pending events are still collected */
		synchronized (this) {
			if (pendingEvents != null) {
				pendingEvents.add(event);
				return;
			}
		}
		for (Map.Entry entry : (Set<Map.Entry>) findSubscribers(event)) {
			((Executor) entry.getValue()).execute(() -> dispatchTo(entry, event));
		}
	}
	
	public static void dispatchTo(Map.Entry entry, Event event) {
		EventHandler wrapper = (EventHandler) entry.getKey();
		wrapper.handle(event);
	}
	
	private synchronized Set findSubscribers(Event event) {
		throw null;
	}
	
	/**
	 * Synchronized because subscribers is a plain HashMap. All three arguments must be non-null.
	 */
	@Override
	public synchronized void register(Class eventType, Executor dispatchExecutor, EventHandler eventHandler) {
		Preconditions.checkNotNull(eventType);
		Preconditions.checkNotNull(eventHandler);
		Preconditions.checkNotNull(dispatchExecutor);
		/* add event map for the subscriber */
		if (!subscribers.containsKey(eventType)) subscribers.put(eventType, new ConcurrentHashMap());
		ConcurrentHashMap handlers = (ConcurrentHashMap) subscribers.get(eventType);
		// A handler registered again for the same type keeps one entry, with the newest executor.
		handlers.put(eventHandler, dispatchExecutor);
	}
}
