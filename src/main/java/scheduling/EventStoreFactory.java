/*
 * Factory for a SchemaManager. On each get it pulls a database from its one provider, passes it to
 * FileOperator.create, hands the result through d_2.d and casts it to SchemaManager.
 */
package scheduling;

import X1.a_2;

import database.SqliteDatabase;

import jobs.SchemaManager;

import q0.b_2;
import q0.d_2;

public final class EventStoreFactory implements b_2 {
    private final a_2 databaseProvider;

    public EventStoreFactory(a_2 provider) {
        this.databaseProvider = provider;
    }

    public static EventStoreFactory createFactory(a_2 provider) {
        return new EventStoreFactory(provider);
    }

    public static SchemaManager create(SqliteDatabase sqliteDatabase) {
        return (SchemaManager) d_2.d(FileOperator.create(sqliteDatabase));
    }

    @Override
    public SchemaManager get() {
        return create((SqliteDatabase) this.databaseProvider.get());
    }
}
