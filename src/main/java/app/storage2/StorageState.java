/*
 * Decides and persists a storage migration state, 1, 2 or 3, in a file under the no-backup
 * directory. initState picks the state on a first run from whether the app was updated, from
 * legacy preference keys and from the stored storage type, then writes it; later runs read it
 * back. A static cache is shared by every call and reloaded from the file whenever it is still 0.
 */
package app.storage2;

import app.viewer.AppContainer;
import app.viewer.ContentStorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * ストレージ移行状態。
 *
 * <p>状態値を no_backup ディレクトリのファイルに保存し、読み出した値をキャッシュする。
 */
public final class StorageState {
    /**
     * 0 means not yet loaded; static, so shared by all callers.
     */
    private static int cachedState;

    public static final StorageState INSTANCE = new StorageState();

    private StorageState() { }

    /**
     * 旧バージョンの設定が残っているか
     */
    private boolean hasLegacyPrefs(Context ctx) {
        SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean hasFolderId = pf.contains("folder_id");

        SharedPreferences pp = ctx.getSharedPreferences("directory_path_prefs", Context.MODE_PRIVATE);
        boolean hasDirType  = pp.contains("directory_type");

        return hasFolderId || hasDirType;
    }

    private int getState(Context ctx) {
        // An empty file makes read return -1, which is cached as is and matches none of the state
        // checks.
        if (cachedState == 0) cachedState = readStateFile(ctx);
        return cachedState;
    }

    private int readStateFile(Context ctx) {
        try {
            File filesDir = ctx.getNoBackupFilesDir();
            File file = new File(filesDir, "no_backup_storagestate.txt");
            if(!(file.exists())) {
                // A missing file is created holding state 1, so readers that run before initState
                // fall back to 1.
                file.createNewFile();
                writeStateFile(ctx, 1);
                return 1;
            }
            try (FileReader r = new FileReader(file)) {
                return r.read();
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private void writeStateFile(Context ctx, int state) {
        try {
            File filesDir = ctx.getNoBackupFilesDir();
            File file = new File(filesDir, "no_backup_storagestate.txt");
            if(!(file.exists())) {
                file.createNewFile();
            }
            try (FileWriter w = new FileWriter(file)) {
                // write(int) stores one character whose code is the state, e.g. 3 becomes the
                // character with code 3, not the digit '3'; read restores it.
                w.write(state);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * 状態が 2 か
     */
    public boolean isLegacyState(Context ctx) {
        return getState(ctx) == 2;
    }

    public boolean isState3(Context ctx) {
        return getState(ctx) == 3;
    }

    /**
     * インストール日時と更新日時が異なる場合、またはパッケージ情報を取得できない場合に true。
     */
    public boolean isUpdatedInstall(Context ctx) {
        Context appCtx = AppContainer.getInstance().getContext();
        try {
            // Equal first-install and last-update times mean the app has never been updated.
            if (appCtx.getPackageManager().getPackageInfo(appCtx.getPackageName(), 0).firstInstallTime
                    == appCtx.getPackageManager().getPackageInfo(appCtx.getPackageName(), 0).lastUpdateTime) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // 取得できない場合は true を返す
        }
        return true;
    }

    public boolean isState1(Context ctx) {
        return getState(ctx) == 1;
    }

    /**
     * 状態ファイルがなければ状態を決定して保存し、あれば読み込む。
     */
    public void initState(Context ctx) {
        File filesDir = ctx.getNoBackupFilesDir();
        File file = new File(filesDir, "no_backup_storagestate.txt");
        if(!(file.exists())) {
            // Decision order: an updated install gets 1; a fresh install with legacy prefs gets 1
            // if storage type is 1, else 3; any other fresh install gets 2.
            if (isUpdatedInstall(ctx)) {
                // 1
                cachedState = 1;
            } else
            if (hasLegacyPrefs(ctx)) {
                if (ContentStorage.getStorageType(ctx) == 1) {
                    cachedState = 1;
                } else {
                    cachedState = 3;
                }
            } else {
                // 2
                cachedState = 2;
            }
            writeStateFile(ctx, cachedState);
        } else {
            cachedState = readStateFile(ctx);
        }
    }

    /**
     * Forces state 1 in both the cache and the file.
     */
    public void resetState(Context ctx) { cachedState = 1; writeStateFile(ctx, cachedState); }

    // 検査例外をラップせずにそのまま送出する
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the checked exception escapes undeclared; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
