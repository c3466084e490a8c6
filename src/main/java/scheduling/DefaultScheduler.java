/*
 * Schedules an event for sending by handing the work to an executor. The task looks up the backend
 * named by the request, lets that backend encode the event, then stores the encoded event and
 * records an attempt in one synchronizer call. The callback gets null on success, or the exception
 * on any failure, including an unregistered backend name, so callers learn the outcome
 * asynchronously and never from schedule itself.
 */
package scheduling;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import backend.TransportBackend;
import backend.TransportRegistry;

import jobs.StateStore;

import persistence.EventStore;

import runtime.EventPayload;
import runtime.SendRequest;
import runtime.TransportRuntime;

import sync.Synchronizer;

import transport.SchedulerCallback;

public class DefaultScheduler implements Scheduler {
    private static final Logger LOGGER = Logger.getLogger(TransportRuntime.class.getName());
    private final Executor executor;
    private final TransportRegistry backendRegistry;
    private final Synchronizer synchronizer;
    private final StateStore stateStore;
    private final EventStore eventStore;

    public DefaultScheduler(Executor executor, TransportRegistry backendRegistry, StateStore stateStore, EventStore eventStore, Synchronizer synchronizer) {
        this.executor = executor;
        this.backendRegistry = backendRegistry;
        this.stateStore = stateStore;
        this.eventStore = eventStore;
        this.synchronizer = synchronizer;
    }

    @Override
    public void schedule(SendRequest transportContext, EventPayload transportEvent, SchedulerCallback callback) {
        // Everything below runs as an executor task, so schedule can return before the lookup,
        // encoding or storage has happened.
        this.executor.execute(() -> {
            try {
                TransportBackend transportBackend = this.backendRegistry.get(transportContext.getBackendName());
                if (transportBackend == null) {
                    String error = String.format("Transport backend '%s' is not registered", transportContext.getBackendName());
                    LOGGER.warning(error);
                    callback.onComplete(new IllegalArgumentException(error));
                    return;
                }
                EventPayload encodedTransportEvent = transportBackend.encode(transportEvent);
                // Persisting the event and recording the attempt are grouped in one synchronize
                // call, with an attempt count of 1. The lambda returns null because only its side
                // effects matter.
                this.synchronizer.synchronize(() -> {
                    this.eventStore.persist(transportContext, encodedTransportEvent);
                    this.stateStore.recordAttempt(transportContext, 1);
                    return null;
                });
                callback.onComplete(null);
            } catch (Exception exception) {
                LOGGER.warning("Error scheduling event " + exception.getMessage());
                callback.onComplete(exception);
            }
        });
    }
}
