/*
 * Starts the viewer process. onCreate first caches the debuggable flag and version name in the
 * static fields that AppLog reads, then sets up the shared container and a fixed sequence of
 * singletons. Subclasses plug in through two hooks: initModules runs before the storage and
 * download singletons exist, and configure runs once the container holds the download, thumbnail,
 * content, database and book stores. Storage state, resources and the registry come after that,
 * and the application context is published last.
 */
package app.viewer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.base.BaseApplication;
import app.bookxml.BookContentStore;
import app.registry.ContentRegistry;
import app.storage.ContentRepository;
import app.storage.DatabaseManager;
import app.storage2.StorageState;
import content.store.ContentDatabaseHolder;
import download.manager.DownloadManager;
import jp.co.zalsavel.viewer.thumbnail.ThumbnailManager;

public abstract class BaseViewerApplication extends BaseApplication {
    /**
     * Stays false until onCreate runs, so any AppLog call before that logs nothing.
     */
    private static boolean debuggable;
    private static String versionName;

    public static String getVersionName() {
        return versionName;
    }

    public static boolean isDebuggable() {
        return debuggable;
    }

    protected abstract void initModules();

    protected boolean isDebuggableApp() {
        PackageManager manager = this.getPackageManager();

        try {
            ApplicationInfo info = manager.getApplicationInfo(this.getPackageName(), 0);
            // Tests only the debuggable bit of the flags word.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package can't be found, the app is treated as not debuggable, which
            // turns off AppLog output.
            return false;
        }
    }

    protected String loadVersionName() {
        PackageManager manager = this.getPackageManager();

        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A null here shows up in log tags as "[vnull]".
            return null;
        }
    }

    protected abstract void configure(AppContainer appContainer);

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the first AppLog call below, so that call already sees the right flag and
        // version.
        debuggable = this.isDebuggableApp();
        versionName = this.loadVersionName();
        AppLog.logWithTag("DefaultViewerApplication", "onCreate");
        AppContainer container = AppContainer.getInstance();
        container.init(this.getApplicationContext());
        Context context = this.getApplicationContext();
        AppEnvironment.setup();
        this.initModules();
        ContentDatabaseHolder.init(context);
        DownloadManager.init(context);
        ThumbnailManager.init(context);
        ContentRepository.init(context);
        DatabaseManager.init(context);
        BookContentStore.init(context);
        // Each getInstance here comes after its matching init above.
        container.setDownloadManager(DownloadManager.getInstance());
        container.setThumbnailManager(ThumbnailManager.getInstance());
        container.setContentRepository(ContentRepository.getInstance());
        container.setDatabaseManager(DatabaseManager.getInstance());
        container.setBookContentStore(BookContentStore.getInstance());
        this.configure(container);
        StorageState.INSTANCE.initState(context);
        ResourceReader.init(context);
        ContentRegistry.init(context);
        AppContextHolder.appContext = context;
    }
}
