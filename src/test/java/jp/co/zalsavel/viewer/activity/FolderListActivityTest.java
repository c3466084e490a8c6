/*
 * Tests FolderListActivity as reached from the collection. Each test launches the app through
 * Host, opens the folder list from the collection's options menu, and drives it with menus,
 * dialogs and list clicks. choose inflates and prepares the options menu before picking an item,
 * chooseInBar acts on the selection's action mode, enterName fills the folder-name dialog and
 * presses OK, and rows reads the labels of the visible rows. Results are checked against the list,
 * the action bar and the content table.
 */
package jp.co.zalsavel.viewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.content.DialogInterface;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.ixtezo.dlsiteviewer.R;
import com.ixtezo.dlsiteviewer.activity.DLSTContentCollectionActivity;

import app.storage.ContentDao;
import app.storage.ContentRecord;
import app.storage.Folder;
import app.storage.FolderDao;
import content.store.ContentDatabaseHolder;
import host.Host;

/** Folders, reached from the collection's menu as a user does. */
@RunWith(RobolectricTestRunner.class)
public class FolderListActivityTest {
    private final Host host = new Host();

    /** Picks the item from the activity's options menu, as inflated and prepared by it. */
    private void choose(Activity a, int id) {
        Menu menu = new com.android.internal.view.menu.MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        a.onOptionsItemSelected(menu.findItem(id));
        host.settle();
    }

    /**
     * The private actionMode field is null unless selection mode is on, and then this throws.
     */
    private void chooseInBar(Activity a, int id) {
        ((ActionMode) ReflectionHelpers.getField(a, "actionMode")).getMenu().performIdentifierAction(id, 0);
        host.settle();
    }

    /** Types the name into the open folder dialog and presses OK. */
    private void enterName(String name) {
        // The latest dialog must be the folder dialog that holds the folder_name field.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.folder_name)).setText(name);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row is either a plain TextView or a layout whose label has the folder_item_layout
            // id. Only visible children are read.
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.folder_item_layout);
            out.add(text.getText().toString());
        }
        return out;
    }

    @Test
    public void createsRenamesDeletesAndChoosesFolders() {
        DLSTContentCollectionActivity collection = (DLSTContentCollectionActivity) host.launch();
        // This collection menu item opens the folder list.
        choose(collection, R.id.ctx_menu_select_mode);
        FolderListActivity folders = (FolderListActivity) host.current();
        ListView list = folders.findViewById(android.R.id.list);

        choose(folders, R.id.menu_folder_list_add);
        enterName("漫画");
        choose(folders, R.id.menu_folder_list_add);
        enterName("小説");
        // The master folder comes first, then the new folders in the order they were made.
        assertEquals(Arrays.asList("本棚", "漫画", "小説"), rows(list));

        ContentRecord work = new ContentRecord();
        work.setCid("RJ1");
        work.setTitle("T-RJ1");
        // Folder 3 is the one deleted below: its deletion removes RJ1.
        work.setFolderId(3L);
        new ContentDao(ContentDatabaseHolder.getInstance().getHelper().getWritableDatabase()).insert(work);

        // selection mode lists the folders other than the master one
        choose(folders, R.id.menu_folder_list_select);
        assertEquals(Arrays.asList("漫画", "小説"), rows(list));
        // Row 0 is the first new folder, since selection mode omits the master.
        list.performItemClick(list.getChildAt(0), 0, 0);
        chooseInBar(folders, R.id.menu_folder_picker_rename);
        // A name of only half- and full-width spaces is refused: the dialog stays open and shows
        // its message. The next enterName types into that same dialog.
        enterName(" 　");
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, again.findViewById(R.id.folder_message).getVisibility());
        enterName("コミック");
        assertEquals(Arrays.asList("コミック", "小説"), rows(list));

        // deleting a folder deletes its works
        list.performItemClick(list.getChildAt(1), 1, 0);
        chooseInBar(folders, R.id.menu_folder_picker_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(Arrays.asList("コミック"), rows(list));
        // RJ1 was in the deleted folder, so its record is gone too.
        assertNull(new ContentDao(ContentDatabaseHolder.getInstance().getHelper().getWritableDatabase()).findByCid("RJ1"));

        // Home leaves selection mode, so the master row is listed again.
        shadowOf(folders).clickMenuItem(android.R.id.home);
        host.settle();
        assertEquals(Arrays.asList("本棚", "コミック"), rows(list));
        // Choosing a folder returns to the collection, shows the folder as the subtitle and shows
        // the empty view, because no work is left in it.
        list.performItemClick(list.getChildAt(1), 1, 0);
        host.settle();
        assertEquals(collection, host.current());
        assertEquals("コミック", collection.getActionBar().getSubtitle());
        assertEquals(View.VISIBLE, collection.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void deletingTheCurrentFolderReturnsTheCollectionToTheMasterFolder() {
        Folder current = new Folder();
        current.setName("漫画");
        new FolderDao(ContentDatabaseHolder.getInstance().getHelper().getWritableDatabase()).insertFolder(current);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("folder_id", current.getId()).commit();
        DLSTContentCollectionActivity collection = (DLSTContentCollectionActivity) host.launch();
        assertEquals("漫画", collection.getActionBar().getSubtitle());

        choose(collection, R.id.ctx_menu_select_mode);
        FolderListActivity folders = (FolderListActivity) host.current();
        ListView list = folders.findViewById(android.R.id.list);
        choose(folders, R.id.menu_folder_list_select);
        // Row 0 is the only folder besides the master, the one the collection has open.
        list.performItemClick(list.getChildAt(0), 0, 0);
        chooseInBar(folders, R.id.menu_folder_picker_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        folders.onBackPressed();
        // Two back presses return to the collection, as checked below.
        folders.onBackPressed();
        host.settle();

        assertEquals(collection, host.current());
        // With its folder gone, the collection falls back to the master folder.
        assertEquals("本棚", collection.getActionBar().getSubtitle());
    }
}
