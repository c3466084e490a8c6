package com.ixtezo.dlsiteviewer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.android.internal.view.menu.MenuBuilder;
import com.ixtezo.dlsiteviewer.R;

import app.registry.ContentRegistry;
import app.storage.ContentDao;
import app.storage.ContentRecord;
import app.viewer.AppContainer;
import content.store.ContentDatabaseHolder;
import contentserver.ContentServer;
import host.Host;

/** The download manager screen, fed by dlsiteviewer:// links and the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DLSTDownloadManagerActivityTest {
    /**
     * Both fields are null until serve runs.
     */
    private ContentServer server;
    private Host host;

    private void serve(int delayMs) throws Exception {
        // The second directory comes from the contentserver.dir system property, which the test
        // run must set; delayMs is passed on, and tests that must see a download part-way use 100
        // or 400 where the others use 0.
        server = ContentServer.start(Paths.get("stubs/server/data"),
                Paths.get(System.getProperty("contentserver.dir")), 443, delayMs);
        // The host is made only once the server is up.
        host = new Host();
        host.launch();
    }

    @After
    public void stopServer() {
        Screens.stopServer(host, server);
    }

    /** Opens a link as the browser does. */
    private DLSTDownloadManagerActivity open(String id) {
        // An ACTION_VIEW intent with this URI is how a browser hands over a link; the screen that
        // handles it is returned as the current activity.
        return (DLSTDownloadManagerActivity) host.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("dlsiteviewer://localhost/files/" + id + ".pdf")));
    }

    private DLSTDownloadManagerActivity screen() {
        return (DLSTDownloadManagerActivity) host.current();
    }

    /** The texts of the rows shown, one string a row. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Only lines beginning with "row " count, and each keeps what follows its first ": "; the
        // expected values in the tests show these start with "[" and the title.
        for (String line : host.screen().split("\n")) {
            if (line.startsWith("row ")) {
                rows.add(line.substring(line.indexOf(": ") + 2));
            }
        }
        return rows;
    }

    private String row(String title) {
        for (String row : rows()) {
            // The comma after the title stops one title from matching a longer one that begins
            // with it; the first match wins, and null means there is no such row.
            if (row.startsWith("[" + title + ",")) {
                return row;
            }
        }
        return null;
    }

    private boolean rowShows(String title, String text) {
        String row = row(title);
        return row != null && row.contains(text);
    }

    private View rowView(String title) {
        // Only laid-out children are searched, so a row out of view is not found, and the error
        // then includes the screen text.
        ListView list = screen().getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = list.getChildAt(i).findViewById(R.id.text_download_title);
            if (titleView != null && title.contentEquals(titleView.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title + "\n" + host.screen());
    }

    private void click(String title, int button) {
        rowView(title).findViewById(button).performClick();
        host.settle();
    }

    private void choose(String menuTitle) {
        DLSTDownloadManagerActivity activity = screen();
        // A fresh menu is built and prepared on each call, so the enabled state checked below is
        // the one the activity sets for the current rows and filter.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        MenuItem item = find(menu, menuTitle);
        assertTrue(menuTitle + " enabled", item.isEnabled());
        activity.onOptionsItemSelected(item);
        host.settle();
    }

    private static MenuItem find(Menu menu, String title) {
        // Only items inside submenus are searched, so the title of a top-level item is never
        // matched.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.hasSubMenu()) {
                for (int j = 0; j < item.getSubMenu().size(); j++) {
                    if (title.contentEquals(item.getSubMenu().getItem(j).getTitle())) {
                        return item.getSubMenu().getItem(j);
                    }
                }
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static AlertDialog dialog() {
        // The latest dialog must exist and still be showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static ContentRecord content(String title) {
        // This reads straight from the content database, so checks see what the download stored;
        // it returns the first record with the title, or null.
        ContentDao dao = new ContentDao(ContentDatabaseHolder.getInstance().getHelper().getWritableDatabase());
        for (Object record : dao.getAll()) {
            if (title.equals(((ContentRecord) record).getTitle())) {
                return (ContentRecord) record;
            }
        }
        return null;
    }

    private boolean notified(String text) {
        NotificationManager manager = (NotificationManager) host.current().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Only notifications with this download title and with text equal to the work's title
            // match.
            if ("作品をダウンロードしています".equals(n.extras.getString(Notification.EXTRA_TITLE))
                    && text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return true;
            }
        }
        return false;
    }

    private static int percent(String row) {
        // Takes the first number followed by " %": the row "[夏の星座, 37 %, ダウンロード中, キャンセル]" gives
        // 37, and a missing row or one with no percentage gives -1.
        Matcher m = Pattern.compile("(\\d+) %").matcher(row == null ? "" : row);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    @Test
    public void twoLinksAreDownloadedWithProgressIntoTheCollection() throws Exception {
        serve(100);
        open("RJ000001");
        // A value strictly between 0 and 100 shows the row was seen part-way through, not only
        // once it had finished.
        assertTrue(host.screen(), host.waitFor(() -> {
            int p = percent(row("夏の星座"));
            return p > 0 && p < 100;
        }, 10000));
        assertTrue(notified("夏の星座"));
        // The second link is opened while the first is still running, and both must finish.
        open("RJ000002");
        assertTrue(host.screen(), host.waitFor(() -> rowShows("夏の星座", "ダウンロード完了")
                && rowShows("海辺の手紙", "ダウンロード完了"), 15000));

        screen().onBackPressed();
        host.settle();
        assertEquals(DLSTContentCollectionActivity.class, host.current().getClass());
        String collection = host.screen();
        assertTrue(collection, collection.contains("夏の星座") && collection.contains("海辺の手紙"));
        // Each record must be viewable and must get a thumbnail within 5 s.
        for (String title : new String[] {"夏の星座", "海辺の手紙"}) {
            ContentRecord work = content(title);
            assertTrue(title, work.isCanView());
            assertTrue(title, host.waitFor(() -> ContentRegistry.findThumbnail(work.getCid()) != null, 5000));
        }
    }

    @Test
    public void cancelPausesTheDownloadAndItResumesWithRange() throws Exception {
        serve(100);
        open("RJ000001");
        assertTrue(host.screen(), host.waitFor(() -> percent(row("夏の星座")) > 0, 10000));
        // Cancelling a running row pauses it: the row shows 一時停止中 and has a delete button in place
        // of cancel.
        click("夏の星座", R.id.button_cancel);
        assertTrue(host.screen(), rowShows("夏の星座", "一時停止中"));
        View paused = rowView("夏の星座");
        assertNull(paused.findViewById(R.id.button_cancel));
        assertNotNull(paused.findViewById(R.id.button_delete));

        String cid = content("夏の星座").getCid();
        File folder = new File(AppContainer.getInstance().getContentPath(cid).getPath());
        // The partial data sits in exactly one file in the work's content folder, named after the
        // download with a _temp suffix.
        File[] temp = folder.listFiles((dir, name) -> name.startsWith("RJ000001.pdf_temp"));
        assertEquals(1, temp.length);
        // A condition that never holds makes waitFor simply let 600 ms of work run.
        host.waitFor(() -> false, 600);
        long kept = temp[0].length();
        assertTrue(kept > 0 && kept < 99138);
        host.waitFor(() -> false, 600);
        assertEquals("nothing written once paused", kept, temp[0].length());

        // Resuming by cid goes straight to the app's download manager; the finished file must
        // equal the served one byte for byte, so the resumed part has to join the kept part
        // exactly.
        AppContainer.getInstance().getDownloadManager().resumeTask(cid);
        assertTrue(host.screen(), host.waitFor(() -> rowShows("夏の星座", "ダウンロード完了"), 15000));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/RJ000001.pdf")),
                Files.readAllBytes(new File(folder, "RJ000001.pdf").toPath()));
    }

    @Test
    public void failedDownloadShowsItsErrorAndIsDeletedAfterConfirmation() throws Exception {
        serve(0);
        open("RJ000003");
        assertTrue(host.screen(), host.waitFor(() -> rowShows("まだ届かない物語", "ダウンロードエラー"), 10000));

        click("まだ届かない物語", R.id.button_info);
        AlertDialog info = dialog();
        assertEquals("ダウンロードに失敗しました。 [VE_02032]", text(info, android.R.id.message));
        // The neutral button closes the info dialog.
        info.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        click("まだ届かない物語", R.id.button_delete);
        AlertDialog confirm = dialog();
        assertTrue(text(confirm, android.R.id.message).startsWith("「まだ届かない物語」をリストから削除します。"));
        // Cancelling the confirmation keeps the row.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertNotNull(row("まだ届かない物語"));

        click("まだ届かない物語", R.id.button_delete);
        // Confirming removes the row, shows the empty-history text and also deletes the content
        // record.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(host.screen(), rows().isEmpty() && host.screen().contains("ダウンロード履歴はありません"));
        assertNull(content("まだ届かない物語"));
    }

    @Test
    public void finishedDownloadOpensInTheViewer() throws Exception {
        serve(0);
        open("RJ000002");
        assertTrue(host.screen(), host.waitFor(() -> rowShows("海辺の手紙", "ダウンロード完了"), 10000));
        ListView list = screen().getListView();
        // getPositionForView gives the adapter position; the child index subtracts the first
        // visible position, because the children are only the visible rows.
        int position = list.getPositionForView(rowView("海辺の手紙"));
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        host.settle();
        assertEquals(DLSTContentViewActivity.class, host.current().getClass());
        // The viewer receives the work's cid as its "cid" extra.
        assertEquals(content("海辺の手紙").getCid(), host.current().getIntent().getStringExtra("cid"));
    }

    /** The rows with their dates dropped and a running row's percentage as "N %". */
    private List<String> shown() {
        List<String> shown = new ArrayList<>();
        for (String row : rows()) {
            // Each row drops its ", yyyy-mm-dd hh:mm" date and turns "37 %" into "N %"; a header
            // that is only a bracketed date, as under date sorting, becomes "[date]".
            shown.add(row.replaceAll(", \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d", "").replaceAll("\\d+ %", "N %")
                    .replaceAll("^\\[\\d{4}-\\d\\d-\\d\\d\\]$", "[date]"));
        }
        return shown;
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void rowsHeadersAndFiltersFollowTheStatus() throws Exception {
        serve(400);
        open("RJ000003");
        assertTrue(host.screen(), host.waitFor(() -> rowShows("まだ届かない物語", "ダウンロードエラー"), 10000));
        open("RJ000001");
        assertTrue(host.screen(), host.waitFor(() -> percent(row("夏の星座")) > 0, 10000));
        // At this point there is one failed and one paused download, and after RJ000002 one
        // finished download.
        click("夏の星座", R.id.button_cancel);
        open("RJ000002");
        assertTrue(host.screen(), host.waitFor(() -> rowShows("海辺の手紙", "ダウンロード完了"), 15000));
        // The downloading filter matches nothing yet, so the list is empty and the empty text
        // names the filter.
        choose("ダウンロード中");
        assertTrue(host.screen(), rows().isEmpty() && host.screen().contains("「ダウンロード中」のダウンロードはありません"));
        choose("すべて");
        // Opening both links again adds a running row for RJ000001 and a waiting row for RJ000002,
        // five rows in all.
        open("RJ000001");
        assertTrue(host.screen(), host.waitFor(() -> shown().contains("[夏の星座, N %, ダウンロード中, キャンセル]"), 10000));
        open("RJ000002");
        assertTrue(host.screen(), host.waitFor(() -> shown().contains("[海辺の手紙, ダウンロード待ち, キャンセル, 削除]"), 10000));

        // State order puts a header before each status group; ascending runs 完了, 一時停止, エラー,
        // ダウンロード待ち, ダウンロード中.
        choose("状態順（昇順）");
        assertEquals(List.of("[完了]", "[海辺の手紙, ダウンロード完了]",
                "[一時停止]", "[夏の星座, 一時停止中, 削除]",
                "[エラー]", "[まだ届かない物語, ダウンロードエラー, 詳細, 削除]",
                "[ダウンロード待ち]", "[海辺の手紙, ダウンロード待ち, キャンセル, 削除]",
                "[ダウンロード中]", "[夏の星座, N %, ダウンロード中, キャンセル]"), shown());
        // Descending reverses the groups: five headers and five rows put the 完了 header at index 8,
        // just before its row.
        choose("状態順（降順）");
        assertEquals("[ダウンロード中]", shown().get(0));
        assertEquals("[完了]", shown().get(8));

        // All rows fall under one date header and follow registration order, oldest first.
        choose("登録日（古い順）");
        assertEquals(List.of("[date]", "[まだ届かない物語, ダウンロードエラー, 詳細, 削除]",
                "[夏の星座, 一時停止中, 削除]", "[海辺の手紙, ダウンロード完了]",
                "[夏の星座, N %, ダウンロード中, キャンセル]", "[海辺の手紙, ダウンロード待ち, キャンセル, 削除]"), shown());
        // Newest first puts the last registered row, the waiting RJ000002, just below the date
        // header.
        choose("登録日（新しい順）");
        assertEquals("[海辺の手紙, ダウンロード待ち, キャンセル, 削除]", shown().get(1));

        // Each pair is a menu title and the text its one matching row carries; every filter leaves
        // a header and that row, two entries.
        String[][] filters = {{"完了", "ダウンロード完了"}, {"一時停止", "一時停止中"}, {"エラー", "ダウンロードエラー"},
                {"ダウンロード待ち", "ダウンロード待ち"}, {"ダウンロード中", "N %"}};
        for (String[] filter : filters) {
            choose(filter[0]);
            assertEquals(filter[0], 2, shown().size());
            assertTrue(filter[0] + ": " + shown(), shown().get(1).contains(filter[1]));
        }
    }
}
