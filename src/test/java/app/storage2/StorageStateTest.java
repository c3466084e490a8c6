package app.storage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.viewer.ContentStorage;

/**
 * The storage state decided at the first start of this version (kept in the no-backup folder):
 * 1 after an update or with the old settings on the app's folder, 3 with the old settings on
 * another storage, 2 for a new install without old settings.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageStateTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final StorageState state = StorageState.INSTANCE;
    private final File file = new File(context.getNoBackupFilesDir(), "no_backup_storagestate.txt");

    @Test
    public void newInstallDecidesByTheOldSettings() {
        assertEquals(2, decide(false));
        assertTrue(state.isLegacyState(context));

        ContentStorage.setStorage(context, 1, null);
        assertEquals(1, decide(false));
        ContentStorage.setStorage(context, 0, null);
        assertEquals(3, decide(false));
        assertTrue(state.isState3(context));

        context.getSharedPreferences("directory_path_prefs", Context.MODE_PRIVATE).edit().clear().commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("folder_id", 1).commit();
        assertEquals(1, decide(false));
    }

    @Test
    public void updatedAppIsState1WhateverTheOldSettings() {
        ContentStorage.setStorage(context, 0, null);
        assertEquals(1, decide(true));
        assertTrue(state.isState1(context));
    }

    /** A kept state is read, not decided again; a reset (after a move) writes 1. */
    @Test
    public void keptStateIsReadAndResetWrites1() throws Exception {
        assertEquals(2, decide(false));
        ContentStorage.setStorage(context, 1, null);
        state.initState(context);
        assertTrue(state.isLegacyState(context));

        state.resetState(context);
        assertTrue(state.isState1(context));
        assertEquals(1, Files.readAllBytes(file.toPath())[0]);
        state.initState(context);
        assertFalse(state.isLegacyState(context));
    }

    /** Decides the state afresh as at the first start, the app updated or not; returns it. */
    private int decide(boolean updated) {
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.firstInstallTime = 1000;
        info.lastUpdateTime = updated ? 2000 : 1000;
        file.delete();
        state.initState(context);
        return state.isState1(context) ? 1 : state.isLegacyState(context) ? 2 : state.isState3(context) ? 3 : 0;
    }
}
