/*
 * Provider-style factory for DefaultScheduler. It holds five providers, and on each get it pulls
 * the executor, backend registry, state store, event store and synchronizer from them and builds a
 * new scheduler through createScheduler. create and the constructor only store the providers, so
 * no dependency is resolved before get.
 */
package scheduling;

import java.util.concurrent.Executor;

import X1.a_2;

import backend.TransportRegistry;

import jobs.StateStore;

import persistence.EventStore;

import q0.b_2;

import sync.Synchronizer;

public final class DefaultSchedulerFactory implements b_2 {
    private final a_2 executorProvider;
    private final a_2 backendRegistryProvider;
    private final a_2 synchronizerProvider;
    private final a_2 stateStoreProvider;
    private final a_2 eventStoreProvider;

    /**
     * Arguments arrive as executor, registry, state store, event store, synchronizer, while the
     * fields are declared in another order, so match them by assignment, not position.
     */
    public DefaultSchedulerFactory(a_2 provider, a_2 provider2, a_2 provider3, a_2 provider4, a_2 provider5) {
        this.executorProvider = provider;
        this.backendRegistryProvider = provider2;
        this.stateStoreProvider = provider3;
        this.eventStoreProvider = provider4;
        this.synchronizerProvider = provider5;
    }

    public static DefaultSchedulerFactory create(a_2 provider, a_2 provider2, a_2 provider3, a_2 provider4, a_2 provider5) {
        return new DefaultSchedulerFactory(provider, provider2, provider3, provider4, provider5);
    }

    public static DefaultScheduler createScheduler(Executor executor, TransportRegistry transportRegistry, StateStore stateStore, EventStore eventStore, Synchronizer synchronizer) {
        return new DefaultScheduler(executor, transportRegistry, stateStore, eventStore, synchronizer);
    }

    @Override
    public DefaultScheduler get() {
        return createScheduler((Executor) this.executorProvider.get(), (TransportRegistry) this.backendRegistryProvider.get(), (StateStore) this.stateStoreProvider.get(), (EventStore) this.eventStoreProvider.get(), (Synchronizer) this.synchronizerProvider.get());
    }
}
