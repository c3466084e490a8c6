/*
 * Fills the content database before launching; for the removal case it also fills storage and the
 * download table. It then checks the collection screen's grouping and sort order, the switch from
 * rack to list, selecting works and moving them to another folder, and removing a work. addWork
 * derives each work's title, author and file name from its cid, and titles() reads titles back by
 * walking the visible view tree. Menu actions go through choose, which rebuilds the options menu
 * before selecting an item. host.settle runs after each action so dialogs, toasts and list
 * refreshes are in place before the assertions.
 */
package com.ixtezo.dlsiteviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.ixtezo.dlsiteviewer.R;

import app.storage.ContentDao;
import app.storage.ContentRecord;
import app.storage.DownloadDao;
import app.storage.DownloadRecord;
import app.storage.Folder;
import app.storage.FolderDao;
import app.viewer.ContentStorage;
import content.store.ContentDatabaseHolder;
import host.Host;
import jp.co.zalsavel.viewer.view.ContentListView;
import jp.co.zalsavel.viewer.view.ContentRackView;
import jp.co.zalsavel.viewer.view.RackItemView;

/** The collection screen over works put into the database (and storage) beforehand. */
@RunWith(RobolectricTestRunner.class)
public class DLSTContentCollectionActivityTest {
    private final Host host = new Host();

    /**
     * A writable handle on the same database the app opens, so rows inserted here are the ones the
     * screen loads.
     */
    private static SQLiteDatabase db() {
        return ContentDatabaseHolder.getInstance().getHelper().getWritableDatabase();
    }

    /**
     * The shown title is "T-" plus the cid, which lets titles() identify works; the sort readings
     * set grouping and order. A null folder id keeps the work in the folder the screen opens on,
     * while RJ6 below goes to another folder and stays off the list.
     */
    private static void addWork(String cid, String titleSort, String authorSort, Long folderId) {
        ContentRecord work = new ContentRecord();
        work.setCid(cid);
        work.setTitle("T-" + cid);
        work.setTitleSort(titleSort);
        work.setAuthor("A-" + cid);
        work.setAuthorSort(authorSort);
        work.setFileName(cid + ".pdf");
        work.setCanView(true);
        work.setFolderId(folderId);
        new ContentDao(db()).insert(work);
    }

    private DLSTContentCollectionActivity open() {
        // launch returns the front activity; the cast holds because the start leads to the
        // collection screen.
        return (DLSTContentCollectionActivity) host.launch();
    }

    private void choose(DLSTContentCollectionActivity a, int id) {
        // Rebuilds the options menu and idles the main looper so the shadow's menu reflects the
        // current mode, e.g. after selection begins, before findItem looks up the id.
        a.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = shadowOf(a).getOptionsMenu();
        // Calls the handler directly instead of clicking a view, then settles so any dialog or
        // list change it causes is applied.
        a.onOptionsItemSelected(menu.findItem(id));
        host.settle();
    }

    /** The titles shown, in order, row by row. */
    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            collectTitles(list.getChildAt(i), out);
        }
        return out;
    }

    private static void collectTitles(View v, List<String> out) {
        // A view that is not visible is skipped with its whole subtree, so hidden titles or empty
        // rack slots add nothing.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // A title view ends the descent; other groups are searched depth first, which yields rows
        // in order and items left to right within a row.
        if (v.getId() == R.id.listTitleView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTitles(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void listsTheFoldersWorksGroupedByReadingInRackAndList() {
        addWork("RJ1", "さくら", "わたなべ", null);
        addWork("RJ2", "apple", "いとう", null);
        addWork("RJ3", "カメラ", "ぱく", null);
        addWork("RJ4", null, "漢字", null);
        addWork("RJ5", "がっこう", "ヴぃ", null);
        Folder other = new Folder();
        other.setName("漫画");
        new FolderDao(db()).insertFolder(other);
        addWork("RJ6", "あ", "あ", other.getId());

        DLSTContentCollectionActivity a = open();
        // kana rows in order, hiragana and katakana and voiced kana in one row, "#" (no kana) last
        assertEquals(Arrays.asList("T-RJ5", "T-RJ3", "T-RJ1", "T-RJ4", "T-RJ2"), titles(a.listView));
        assertTrue(a.listView.getChildAt(0) instanceof ContentRackView);

        choose(a, R.id.menu_sub_item_sort_circle);
        // Sorting by the author reading gives RJ2 (いとう), RJ5 (ヴぃ), RJ3 (ぱく), RJ1 (わたなべ), and last
        // RJ4, whose author reading 漢字 has no kana.
        assertEquals(Arrays.asList("T-RJ2", "T-RJ5", "T-RJ3", "T-RJ1", "T-RJ4"), titles(a.listView));

        choose(a, R.id.menu_item_item_select);
        assertTrue(a.listView.getChildAt(0) instanceof ContentListView);
        // In list mode each work is one row, so the count equals the five works in the opened
        // folder.
        assertEquals(5, a.listView.getCount());
        assertEquals(View.GONE, a.emptyView.getVisibility());
    }

    @Test
    public void selectsAllAndMovesTwoWorksThroughTheFolderPicker() {
        Folder target = new Folder();
        target.setName("漫画");
        new FolderDao(db()).insertFolder(target);
        addWork("RJ1", "あ", "あ", null);
        addWork("RJ2", "か", "か", null);
        addWork("RJ3", "さ", "さ", null);
        DLSTContentCollectionActivity a = open();

        choose(a, R.id.menu_item_select);
        choose(a, R.id.ctx_menu_select_all);
        assertEquals(3, a.listView.getCheckedItemCount());
        assertFalse(a.actionMode.getMenu().getItem(0).isVisible());
        // Clicking position 1 unchecks the second work in あ-か-さ order, RJ2, which leaves two
        // checked.
        a.listView.performItemClick(a.listView.getChildAt(1), 1, 0);
        assertEquals(2, a.listView.getCheckedItemCount());

        // Move opens a folder picker whose row 1 is the new folder; choosing it moves the two
        // checked works and returns to the collection.
        a.actionMode.getMenu().performIdentifierAction(R.id.ctx_menu_move, 0);
        host.settle();
        ListView picker = host.current().findViewById(android.R.id.list);
        assertEquals("漫画", ((TextView) picker.getChildAt(1)).getText().toString());
        picker.performItemClick(picker.getChildAt(1), 1, 0);
        host.settle();

        assertEquals(a, host.current());
        assertEquals("「漫画」に移動しました", ShadowToast.getTextOfLatestToast());
        // After the move the screen shows the target folder, holding RJ1 and RJ3, while RJ2 is the
        // one work left in the master folder.
        assertEquals("漫画", a.getActionBar().getSubtitle());
        assertEquals(Arrays.asList("T-RJ1", "T-RJ3"), titles(a.listView));
        assertEquals(1, new ContentDao(db()).findByFolder(new FolderDao(db()).findMasterFolder().getId(), null).size());
    }

    @Test
    public void removesAWorkWithItsDownloadAndFiles() throws Exception {
        addWork("RJ1", "あ", "あ", null);
        addWork("RJ2", "か", "か", null);
        DLSTContentCollectionActivity a = open();
        // The work's storage folder and file are created after launch and named by the cid, so
        // removal has something to delete.
        File dir = new File(ContentStorage.getStoragePath(a).getPath(), "RJ2");
        dir.mkdirs();
        new FileOutputStream(new File(dir, "RJ2.pdf")).close();
        DownloadRecord download = new DownloadRecord();
        download.setCid("RJ2");
        download.setSiteId("localhost");
        download.setUri(Uri.parse("https://localhost/files/RJ2.pdf"));
        download.setFileName("RJ2.pdf");
        download.setStatus(1);
        new DownloadDao(db()).insertRecord(download);

        // a long press on the work in the rack starts selection with that work checked
        RackItemView work = (RackItemView) ((ViewGroup) a.listView.getChildAt(0)).getChildAt(1);
        work.performLongClick();
        host.settle();
        assertEquals(1, a.listView.getCheckedItemCount());
        assertTrue(a.listView.isItemChecked(1));

        a.actionMode.getMenu().performIdentifierAction(R.id.ctx_menu_remove_download, 0);
        host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();

        assertEquals(Arrays.asList("T-RJ1"), titles(a.listView));
        assertEquals("削除しました", ShadowToast.getTextOfLatestToast());
        assertNull(new ContentDao(db()).findByCid("RJ2"));
        assertEquals(0, new DownloadDao(db()).countRecords());
        assertFalse(dir.exists());
    }
}
