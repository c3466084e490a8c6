/*
 * Opens the settings screen from the collection and from the download manager, and checks that the
 * view mode chosen there changes how the collection shows its works. settings finds the
 * PreferenceFragment in the activity's content area, and views counts views of one class under the
 * current window.
 */
package com.ixtezo.dlsiteviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.ixtezo.dlsiteviewer.R;

import host.Host;
import jp.co.zalsavel.viewer.view.ContentListView;
import jp.co.zalsavel.viewer.view.RackItemView;

@RunWith(RobolectricTestRunner.class)
public class DLSTSettingsActivityTest {

    /** The collection's menu opens the whole settings; the download manager's leaves the login out. */
    @Test
    public void opensFromBothMenus() {
        Host host = new Host();
        host.launch();
        Screens.menu(host, R.id.menu_item_setting);
        assertEquals(DLSTSettingsActivity.class, host.current().getClass());
        assertEquals("設定", host.current().getTitle());
        // The login preference is present when the settings come from the collection; from the
        // download manager it is absent and content_dir_key remains.
        assertNotNull(settings(host).findPreference("login_setting"));

        host.current().onBackPressed();
        host.settle();
        Screens.menu(host, R.id.menu_sub_item_opens);
        assertEquals(DLSTDownloadManagerActivity.class, host.current().getClass());
        Screens.menu(host, R.id.item_open_settings);
        assertEquals(DLSTSettingsActivity.class, host.current().getClass());
        assertNull(settings(host).findPreference("login_setting"));
        assertNotNull(settings(host).findPreference("content_dir_key"));
    }

    /** Choosing the list view mode in the settings turns the collection's rack into a list. */
    @Test
    public void viewModeChangesTheCollection() throws Exception {
        // The work is stored before launch so the collection shows it from the start.
        Screens.putWork("RJ000001", "夏の星座", true);
        Host host = new Host();
        host.launch();
        assertTrue(views(host, RackItemView.class) > 0);
        assertEquals(0, views(host, ContentListView.class));

        Screens.menu(host, R.id.menu_item_setting);
        Screens.tapPreference(host, "collection_type");
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getView builds row 1 of the choice list even though it has not been laid out; row 1 is
        // the list mode, as the summary check shows.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        host.settle();
        assertEquals("リスト表示", settings(host).findPreference("collection_type").getSummary());
        host.current().onBackPressed();
        host.settle();

        assertEquals(DLSTContentCollectionActivity.class, host.current().getClass());
        // Back in the collection, the rack items are gone and a single ContentListView lists the
        // work.
        assertEquals(0, views(host, RackItemView.class));
        assertEquals(1, views(host, ContentListView.class));
        assertTrue(host.screen(), host.screen().contains("夏の星座"));
    }

    private static PreferenceFragment settings(Host host) {
        return (PreferenceFragment) host.current().getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static int views(Host host, Class<? extends android.view.View> cls) {
        return Screens.views(host.current().getWindow().getDecorView(), cls, new ArrayList<>()).size();
    }
}
