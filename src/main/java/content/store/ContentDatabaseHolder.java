/*
 * Holds one process-wide ContentDatabaseHelper built from the application context. init must run
 * before getInstance, which otherwise throws IllegalStateException. Calling init again installs a
 * new holder and closes the previous holder's helper.
 */
package content.store;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

public class ContentDatabaseHolder {
    private static ContentDatabaseHolder instance;

    private Context context;
    private ContentDatabaseHelper helper;

    private ContentDatabaseHolder(Context context) {
        // The application context is used so the holder does not keep a shorter-lived context,
        // such as an Activity, alive.
        this.context = context.getApplicationContext();
        this.helper = new ContentDatabaseHelper(this.context);
    }

    public static ContentDatabaseHolder getInstance() {
        if (instance == null) {
            throw new IllegalStateException("not initialized.");
        }
        return instance;
    }

    public static void init(Context context) {
        ContentDatabaseHolder previous = instance;
        instance = new ContentDatabaseHolder(context);
        // The new holder is installed before the old helper is closed.
        if (previous != null && previous.helper != null) {
            previous.helper.close();
        }
    }

    public ContentDatabaseHelper getHelper() {
        return helper;
    }

    @Override
    protected void finalize() throws Throwable {
        SQLiteOpenHelper openHelper = helper;
        if (openHelper != null) {
            openHelper.close();
        }
        super.finalize();
    }
}
