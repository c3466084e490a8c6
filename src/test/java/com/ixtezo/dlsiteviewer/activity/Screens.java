package com.ixtezo.dlsiteviewer.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.storage.ContentDao;
import app.storage.ContentRecord;
import app.viewer.AppContainer;
import app.viewer.ContentStorage;
import content.store.ContentDatabaseHolder;
import contentserver.ContentServer;
import host.Host;

/** What the settings tests do on the screens, and the works a download leaves in storage. */
public final class Screens {
    private Screens() {
    }

    /** Picks a menu item of the current screen's options menu. */
    public static void menu(Host host, int itemId) {
        Activity activity = host.current();
        activity.invalidateOptionsMenu();
        host.settle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        if (menu == null) {
            // the screen's own onCreateOptionsMenu (it does not call up) on the platform's menu
            menu = new com.android.internal.view.menu.MenuBuilder(activity);
            activity.onCreateOptionsMenu(menu);
        }
        activity.onOptionsItemSelected(menu.findItem(itemId));
        host.settle();
    }

    /** Taps the settings row of this key. */
    public static void tapPreference(Host host, String key) {
        PreferenceFragment fragment = (PreferenceFragment) host.current().getFragmentManager()
                .findFragmentById(android.R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Presses a button of the dialog shown last. */
    public static void press(Host host, int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
    }

    /**
     * A finished download of the content server's work in the current storage: its file and the
     * details file its registration writes; listed also puts its row in the collection.
     */
    public static File putWork(String cid, String title, boolean listed) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(ContentStorage.getStoragePath(context).getPath(), cid);
        dir.mkdirs();
        Files.copy(Paths.get("stubs/server/data/files/" + cid + ".pdf"), new File(dir, cid + ".pdf").toPath());
        ContentRecord record = new ContentRecord();
        record.setCid(cid);
        record.setFileName(cid + ".pdf");
        record.setTitle(title);
        record.setTitleSort(title);
        record.setAuthor("");
        record.setAuthorSort("");
        record.setCanView(true);
        record.setCreated(new Date());
        AppContainer.getInstance().getContentCache().put(record);
        if (listed) {
            new ContentDao(ContentDatabaseHolder.getInstance().getHelper().getWritableDatabase()).insert(record);
        }
        return dir;
    }

    /**
     * The user's file (cid + extension) in the work's folder, and the work in the collection (as
     * after a download); the collection on screen shows it.
     */
    public static void addWork(Host host, String cid, String extension, byte[] content) throws IOException {
        File dir = new File(ContentStorage.getStoragePath(host.launch()).getPath(), cid);
        dir.mkdirs();
        Files.write(new File(dir, cid + extension).toPath(), content);
        ContentRecord rec = new ContentRecord();
        rec.setCid(cid);
        rec.setFileName(cid + extension);
        rec.setTitle("作品 " + cid);
        rec.setTitleSort("サクヒン");
        rec.setAuthor("作者");
        rec.setAuthorSort("サクシャ");
        rec.setCanView(true);
        new ContentDao(ContentDatabaseHolder.getInstance().getHelper().getWritableDatabase()).insert(rec);
        host.current().recreate();
        host.settle();
    }

    /** After a test: lets the download service end its queue (it stops itself), then stops the server. */
    public static void stopServer(Host host, ContentServer server) {
        if (host != null) {
            host.waitFor(() -> !AppContainer.getInstance().getDownloadManager().isDownloading(), 10000);
            host.waitFor(() -> false, 500);
        }
        if (server != null) {
            server.stop();
        }
    }

    /** The views of exactly this class under the root. */
    public static <T extends View> List<T> views(View root, Class<T> cls, List<T> found) {
        if (root.getClass() == cls) {
            found.add(cls.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views(((ViewGroup) root).getChildAt(i), cls, found);
            }
        }
        return found;
    }
}
