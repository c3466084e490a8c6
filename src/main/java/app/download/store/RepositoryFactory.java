/*
 * Implements RepositoryProvider by holding the Context passed at construction and returning a new
 * DownloadRepository, with its own DAO, on every call.
 */
package app.download.store;

import android.content.Context;

import app.download.api.Repository;
import app.download.api.RepositoryProvider;

public class RepositoryFactory implements RepositoryProvider {

    private Context context;
    public static String TABLE_NAME = "dlst";

    public RepositoryFactory(Context ctx) {
        context = ctx;
    }

    @Override
    public Repository createRepository() {
        return new DownloadRepository(context);
    }

}
