/*
 * Factory producing a StateStore. On get it pulls a context, event store, schema manager and
 * database from four providers and passes them to LicenseRequest.create. The result goes through
 * d_2.d and is cast to StateStore. Nothing is resolved before get, and each call repeats the whole
 * chain.
 */
package scheduling;

import android.content.Context;

import X1.a_2;

import database.SqliteDatabase;

import jobs.SchemaManager;
import jobs.StateStore;

import persistence.EventStore;

import q0.b_2;
import q0.d_2;

public final class WorkSchedulerFactory implements b_2 {
    private final a_2 contextProvider;
    private final a_2 eventStoreProvider;
    private final a_2 schemaManagerProvider;
    private final a_2 databaseProvider;

    /**
     * Provider order is context, event store, schema manager, database, the same order
     * createWorkScheduler takes its arguments.
     */
    public WorkSchedulerFactory(a_2 provider, a_2 provider2, a_2 provider3, a_2 provider4) {
        this.contextProvider = provider;
        this.eventStoreProvider = provider2;
        this.schemaManagerProvider = provider3;
        this.databaseProvider = provider4;
    }

    public static WorkSchedulerFactory create(a_2 provider, a_2 provider2, a_2 provider3, a_2 provider4) {
        return new WorkSchedulerFactory(provider, provider2, provider3, provider4);
    }

    public static StateStore createWorkScheduler(Context context, EventStore eventStore, SchemaManager schemaManager, SqliteDatabase sqliteDatabase) {
        return (StateStore) d_2.d(LicenseRequest.create(context, eventStore, schemaManager, sqliteDatabase));
    }

    @Override
    public StateStore get() {
        return createWorkScheduler((Context) this.contextProvider.get(), (EventStore) this.eventStoreProvider.get(), (SchemaManager) this.schemaManagerProvider.get(), (SqliteDatabase) this.databaseProvider.get());
    }
}
