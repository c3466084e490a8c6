/*
 * Drives the app through the settings screen to change where works are stored, from type 0 to type
 * 1, and then checks the files, the stored type and the screen. Each test seeds works with
 * Screens.putWork in the current storage and starts the app with launch, which declines the
 * recovery offer. It then runs chooseAppFolder, which opens settings if they are not on top, picks
 * the second row of the storage list and confirms. The tests cover a full move whose work the
 * viewer can then open, a refusal while a download runs, and a cancel made while the move's worker
 * is paused.
 */
package com.ixtezo.dlsiteviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.ixtezo.dlsiteviewer.R;

import app.viewer.ContentStorage;
import contentserver.ContentServer;
import download.manager.DownloadManager;
import host.Host;
import jp.co.zalsavel.viewer.view.RackItemView;

/** Moving the works from the device's shared storage (type 0) to the app's folder (type 1). */
@RunWith(RobolectricTestRunner.class)
public class DLSTSettingsContentDirectoryActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void movesTwoWorksWithProgressAndTheyOpenFromTheNewPlace() throws Exception {
        // Sets the storage to type 0 before any work is written, because putWork places its files
        // under whatever storage is current at that moment.
        ContentStorage.setStorage(context, 0, null);
        File one = Screens.putWork("RJ000001", "夏の星座", true);
        File two = Screens.putWork("RJ000002", "海辺の手紙", true);
        Host host = launch();

        chooseAppFolder(host);
        // Taken right after confirming, so this is the progress dialog; later dialogs do not
        // change this reference, whose progress must have reached 100.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(host.screen(), host.screen().contains("作品を移動しています…"));
        // The move runs off the main thread, so the completion text is polled for up to ten
        // seconds rather than checked once.
        assertTrue(host.waitFor(() -> host.screen().contains("作品の移動が完了しました。"), 10000));
        assertEquals(100, ((ProgressDialog) progress).getProgress());

        // The app folder's root: each work must now sit at root/cid/cid.pdf and its old folder
        // must be gone, which shows a move rather than a copy.
        File root = new File(ContentStorage.getExternalPath(context).getPath());
        assertEquals(1, ContentStorage.getStorageType(context));
        assertTrue(new File(root, "RJ000001/RJ000001.pdf").isFile());
        assertTrue(new File(root, "RJ000002/RJ000002.pdf").isFile());
        assertFalse(one.exists() || two.exists());

        // Dismisses the completion dialog; the two back presses then leave the storage list and
        // settings, so the rack items found next belong to the collection.
        Screens.press(host, AlertDialog.BUTTON_POSITIVE);
        host.current().onBackPressed();
        host.settle();
        host.current().onBackPressed();
        host.settle();
        Screens.views(host.current().getWindow().getDecorView(), RackItemView.class, new ArrayList<>()).get(0).performClick();
        host.settle();
        assertEquals(DLSTContentViewActivity.class, host.current().getClass());
        // The page view turning visible shows that the work opened from its new place.
        assertTrue(host.waitFor(() -> host.current().findViewById(R.id.page_flip_view).getVisibility() == View.VISIBLE, 5000));
    }

    @Test
    public void moveIsRefusedWhileADownloadRuns() throws Exception {
        // Starts the local content server on port 443 with the stub data, so the link below starts
        // a real download; finally stops it even when an assertion fails.
        ContentServer server = ContentServer.start(Paths.get("stubs/server/data"),
                Paths.get(System.getProperty("contentserver.dir")), 443, 300);
        Host host = null;
        try {
            ContentStorage.setStorage(context, 0, null);
            File work = Screens.putWork("RJ000002", "海辺の手紙", true);
            host = launch();
            host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("dlsiteviewer://localhost/files/RJ000001.pdf")));
            assertTrue(host.waitFor(() -> DownloadManager.getInstance().isDownloading(), 5000));

            // Settings are opened here with this screen's own menu item; chooseAppFolder then
            // finds settings on top and skips its own menu step.
            Screens.menu(host, R.id.item_open_settings);
            chooseAppFolder(host);
            assertTrue(host.screen(), host.screen().contains("ダウンロード中は保存先を変更できません。"));
            // The refusal changes nothing: type 0 stays, the work stays in shared storage, and no
            // folder for it appears under the app folder.
            assertEquals(0, ContentStorage.getStorageType(context));
            assertTrue(new File(work, "RJ000002.pdf").isFile());
            assertFalse(new File(ContentStorage.getExternalPath(context).getPath(), "RJ000002").exists());
        } finally {
            // Waits for the download to end before stopping the server; host is still null if
            // launch threw.
            Screens.stopServer(host, server);
        }
    }

    /** Cancel while the move is under way: the works stay where they were, the copies go. */
    @Test
    public void cancelLeavesTheSourceIntact() throws Exception {
        ContentStorage.setStorage(context, 0, null);
        File one = Screens.putWork("RJ000001", "夏の星座", true);
        File two = Screens.putWork("RJ000002", "海辺の手紙", true);
        Host host = launch();
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTask work is queued in this list instead of being run, so the test decides when the
        // move's worker runs and on which thread.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        chooseAppFolder(host);

        // the move's worker starts and makes its first pause; the user cancels then
        Thread worker = new Thread(tasks.get(0));
        worker.start();
        // Spins until the worker sleeps in its first pause or ends; the cancel below therefore
        // lands while the move is under way.
        while (worker.getState() != Thread.State.TIMED_WAITING && worker.isAlive()) {
            Thread.yield();
        }
        Screens.press(host, AlertDialog.BUTTON_NEGATIVE);
        // Waits at most ten seconds for the worker to end after the cancel.
        worker.join(10000);
        host.settle();

        assertEquals(0, ContentStorage.getStorageType(context));
        assertTrue(new File(one, "RJ000001.pdf").isFile() && new File(two, "RJ000002.pdf").isFile());
        assertFalse(new File(ContentStorage.getExternalPath(context).getPath(), "RJ000001").exists());
        assertFalse(host.screen(), host.screen().contains("作品を移動しています…"));
    }

    /** Launches the app; the new database's offer to recover the works in storage is declined. */
    private static Host launch() {
        Host host = new Host();
        host.launch();
        Screens.press(host, AlertDialog.BUTTON_NEGATIVE);
        return host;
    }

    /** Settings, storage location, the app's folder, and OK on the confirmation. */
    private static void chooseAppFolder(Host host) {
        if (host.current().getClass() != DLSTSettingsActivity.class) {
            Screens.menu(host, R.id.menu_item_setting);
        }
        Screens.tapPreference(host, "content_dir_key");
        ListView rows = host.current().findViewById(R.id.contentDirectoryList);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        host.settle();
        Screens.press(host, AlertDialog.BUTTON_POSITIVE);
    }
}
