package com.ixtezo.dlsiteviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.ixtezo.dlsiteviewer.R;

import host.Host;

/** Rebuilding the collection from the works in storage. */
@RunWith(RobolectricTestRunner.class)
public class DLSTSettingsRecoveryActivityTest {

    /** Works in storage, an empty collection: "recover" lists them again with their details. */
    @Test
    public void recoverListsTheWorksInStorageAgain() throws Exception {
        Screens.putWork("RJ000001", "夏の星座", false);
        Screens.putWork("RJ000002", "海辺の手紙", false);
        Host host = new Host();
        host.launch();
        Screens.press(host, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(host.screen(), host.screen().contains("コンテンツがありません"));

        runOnRecoveryScreen(host, R.id.recorvery_button);
        assertTrue(host.screen(), host.screen().contains("夏の星座"));
        assertTrue(host.screen(), host.screen().contains("海辺の手紙"));
    }

    /** Listed works whose files are gone leave the collection with the other button. */
    @Test
    public void staleEntriesGoWithTheOtherButton() throws Exception {
        Screens.putWork("RJ000001", "夏の星座", true);
        File gone = Screens.putWork("RJ000002", "海辺の手紙", true);
        new File(gone, "RJ000002.pdf").delete();
        Host host = new Host();
        host.launch();
        Screens.press(host, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(host.screen(), host.screen().contains("海辺の手紙"));

        runOnRecoveryScreen(host, R.id.backup_button);
        assertTrue(host.screen(), host.screen().contains("夏の星座"));
        assertFalse(host.screen(), host.screen().contains("海辺の手紙"));
    }

    /** At start on a newly made database with works in storage, the app offers to recover them. */
    @Test
    public void startOnANewDatabaseOffersRecovery() throws Exception {
        Screens.putWork("RJ000001", "夏の星座", false);
        Host host = new Host();
        host.launch();
        assertTrue(host.screen(), host.screen().contains("保存先に作品があります。作品一覧に復元しますか？"));

        Screens.press(host, AlertDialog.BUTTON_POSITIVE);
        assertTrue(host.waitFor(() -> host.screen().contains("夏の星座"), 5000));
        assertEquals(DLSTContentCollectionActivity.class, host.current().getClass());
    }

    /** Settings, the recovery screen, the button, OK; back on the collection once it is done. */
    private static void runOnRecoveryScreen(Host host, int button) {
        Screens.menu(host, R.id.menu_item_setting);
        Screens.tapPreference(host, "recovery_key");
        host.current().findViewById(button).performClick();
        host.settle();
        Screens.press(host, AlertDialog.BUTTON_POSITIVE);
        assertTrue(host.waitFor(() -> "作品一覧を更新しました。".equals(ShadowToast.getTextOfLatestToast()), 5000));
        host.current().onBackPressed();
        host.settle();
        host.current().onBackPressed();
        host.settle();
        assertEquals(DLSTContentCollectionActivity.class, host.current().getClass());
    }
}
