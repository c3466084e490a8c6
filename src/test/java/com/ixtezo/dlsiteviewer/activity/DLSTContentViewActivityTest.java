/*
 * Drives the reading screen end to end under Robolectric. Each test stores a generated PDF as a
 * work through Screens.addWork and opens it by clicking its rack item in the collection. It then
 * checks which pages the PageFlipView shows after swipes, seek-bar touches, rotation, auto play or
 * reopening. open waits until every spread is rendered; shown is called after that, since it idles
 * the main looper one second and reads the spread at the current scroll position. Each test
 * instance has one Host, whose settle and waitFor let queued work run.
 */
package com.ixtezo.dlsiteviewer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.ixtezo.dlsiteviewer.R;

import host.Host;
import jp.co.zalsavel.viewer.view.PageFlipView;
import jp.co.zalsavel.viewer.view.PageSpreadView;
import jp.co.zalsavel.viewer.view.RackItemView;

/** Reading a work: opened from the collection, pages turned, spreads, auto play, resume. */
@RunWith(RobolectricTestRunner.class)
public class DLSTContentViewActivityTest {
    private final Host host = new Host();

    /** A PDF of the given pages (600 x 800 pt); catalogue entries such as "/PageLayout /TwoPageRight" may be added. */
    static String pdf(int pages, String catalog) {
        // Object 1 is the catalogue and object 2 the page tree; the catalog text goes inside the
        // catalogue dictionary, so pdf(6, "/PageLayout /TwoPageRight") sets the layout the spread
        // test relies on.
        StringBuilder b = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R " + catalog
                + " >> endobj\n2 0 obj << /Type /Pages /MediaBox [0 0 600 800] /Count " + pages + " /Kids [");
        // Page objects are numbered from 3, so pdf(5, "") lists kids 3 0 R through 7 0 R under a
        // count of 5.
        for (int i = 0; i < pages; i++) {
            b.append(3 + i).append(" 0 R ");
        }
        b.append("] >> endobj\n");
        // No page has its own MediaBox, so each takes the 600 x 800 box from its parent, as PDF
        // page trees allow.
        for (int i = 0; i < pages; i++) {
            b.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R >> endobj\n");
        }
        return b.append("trailer << /Root 1 0 R >>\n%%EOF\n").toString();
    }

    private void addWork(String cid, String content) throws Exception {
        // ISO-8859-1 maps each char up to U+00FF to one byte, so the generated text and the
        // plain-text file of the format test are stored byte for byte.
        Screens.addWork(host, cid, ".pdf", content.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Taps the work on the collection's rack and waits until its pages are drawn. */
    private DLSTContentViewActivity open(String cid) {
        // Every rack item whose content has this cid is clicked; items without content are
        // skipped.
        for (RackItemView item : Screens.views(host.current().getWindow().getDecorView(), RackItemView.class, new java.util.ArrayList<>())) {
            if (item.getContent() != null && cid.equals(item.getContent().getCid())) {
                item.performClick();
            }
        }
        // settle runs the pending work so the viewer is the current activity before the cast
        // below.
        host.settle();
        DLSTContentViewActivity viewer = (DLSTContentViewActivity) host.current();
        // Waiting ends after 10 s or as soon as a dialog shows, so a file that fails to load
        // returns the viewer with its error dialog; callers that need pages check rendered
        // themselves.
        host.waitFor(() -> rendered(viewer) || ShadowDialog.getLatestDialog() != null, 10000);
        return viewer;
    }

    private static boolean rendered(Activity viewer) {
        PageFlipView flip = viewer.findViewById(R.id.page_flip_view);
        // A hidden flip view or one with no spreads yet counts as not rendered, which keeps
        // waitFor polling.
        if (flip.getVisibility() != View.VISIBLE || flip.getChildCount() == 0) {
            return false;
        }
        // The view counts as rendered only when every spread child reports isRendered.
        for (int i = 0; i < flip.getChildCount(); i++) {
            if (!((PageSpreadView) flip.getChildAt(i)).isRendered()) {
                return false;
            }
        }
        return true;
    }

    /** The pages of the spread the reader sees, once the page-turn animation has run. */
    private static int[] shown(Activity viewer) {
        PageFlipView flip = viewer.findViewById(R.id.page_flip_view);
        // The one-second idle lets the page-turn scroll finish, and computeScroll then applies its
        // final position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        flip.computeScroll();
        // The scroll offset picks the child: with one spread per width, a scrollX of twice the
        // width reads child 2.
        return ((PageSpreadView) flip.getChildAt(flip.getScrollX() / flip.getWidth())).getPages();
    }

    private void swipe(View view, float fromX, float toX) {
        // The gesture runs from down to up over 1.2 s with one move at the midpoint; from 0.9 to
        // 0.1 of the width, as the tests use, it is a leftward drag of 80 % of the width.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, toX, y, 0));
        host.settle();
    }

    @Test
    public void opensFromTheCollectionAndTurnsPagesBySwipeAndSeekBar() throws Exception {
        addWork("RJ900001", pdf(5, ""));
        DLSTContentViewActivity viewer = open("RJ900001");
        assertTrue(host.screen(), rendered(viewer));
        assertArrayEquals(new int[] {1}, shown(viewer));
        PageFlipView flip = viewer.findViewById(R.id.page_flip_view);
        SeekBar seekBar = viewer.findViewById(R.id.page_seek_bar);
        // Five pages give progress 0 to 4, so progress is the page number minus one, as the check
        // after the swipe shows.
        assertEquals(4, seekBar.getMax());
        // a page fills the screen the viewer has, not more
        assertEquals(flip.getHeight(), flip.getChildAt(0).getHeight());

        // left to right reading: a drag to the left past half the width turns forward
        swipe(flip, flip.getWidth() * 0.9f, flip.getWidth() * 0.1f);
        assertArrayEquals(new int[] {2}, shown(viewer));
        assertEquals(1, seekBar.getProgress());

        // the seek bar's end jumps to the last page
        long t = SystemClock.uptimeMillis();
        // Touching one pixel inside the right end sets the bar to its maximum, 4, which is page 5.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, seekBar.getWidth() - 1, 10, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, seekBar.getWidth() - 1, 10, 0));
        // The jump brings up a spread that has not been drawn yet, so the test waits for it to
        // render before reading it.
        host.waitFor(() -> rendered(viewer), 5000);
        assertArrayEquals(new int[] {5}, shown(viewer));
    }

    @Test
    public void landscapeShowsTwoPageSpreads() throws Exception {
        addWork("RJ900002", pdf(5, ""));
        DLSTContentViewActivity viewer = open("RJ900002");
        // Rotation lays the pages out as pairs: five pages give spreads 1-2, 3-4 and 5, and each
        // swipe moves one spread.
        host.rotate("+land");
        PageFlipView flip = viewer.findViewById(R.id.page_flip_view);
        host.waitFor(() -> rendered(viewer), 5000);
        assertArrayEquals(new int[] {1, 2}, shown(viewer));
        swipe(flip, flip.getWidth() * 0.9f, flip.getWidth() * 0.1f);
        host.waitFor(() -> rendered(viewer), 5000);
        assertArrayEquals(new int[] {3, 4}, shown(viewer));
        swipe(flip, flip.getWidth() * 0.9f, flip.getWidth() * 0.1f);
        host.waitFor(() -> rendered(viewer), 5000);
        assertArrayEquals(new int[] {5}, shown(viewer));
    }

    /** Picks an entry of the auto-play drawer's list preference (row), as the user does in its dialog. */
    private void choose(Activity viewer, int row, String entry) {
        // Only the first ListView inside the drawer's settings is used; clicking a row opens that
        // preference's choice dialog.
        ListView list = Screens.views(viewer.findViewById(R.id.autoplay_settings), ListView.class, new java.util.ArrayList<>()).get(0);
        list.performItemClick(list.getChildAt(row), row, row);
        host.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            // Entries match by their displayed text, so entry must equal a dialog item exactly; if
            // none matches, nothing is clicked.
            if (entry.equals(choices.getItemAtPosition(i).toString())) {
                choices.performItemClick(choices.getChildAt(i), i, i);
            }
        }
        host.settle();
    }

    @Test
    public void autoPlayTurnsPagesWithTheChosenModeAndDelay() throws Exception {
        addWork("RJ900003", pdf(5, ""));
        DLSTContentViewActivity viewer = open("RJ900003");
        // settings: auto flip keeps on after the last page (here: the first, playing backwards)
        android.preference.PreferenceManager.getDefaultSharedPreferences(viewer).edit()
                .putBoolean(viewer.getString(R.string.autoFlip_keepon_setting), true).commit();
        Menu menu = shadowOf(viewer).getOptionsMenu();
        // Item 0 of the options menu opens the auto-play drawer, as the visibility check shows.
        viewer.onOptionsItemSelected(menu.getItem(0));
        host.settle();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.autoplay_drawer).getVisibility());
        // Row 0 takes the mode and row 1 the delay; with the keep-on setting above, playing from
        // page 1 in 逆方向 goes on to page 5.
        choose(viewer, 0, "逆方向");
        choose(viewer, 1, "3秒");
        viewer.findViewById(R.id.autoplay_start).performClick();
        // The times below are measured from this start.
        long started = SystemClock.uptimeMillis();
        host.settle();
        assertEquals(View.GONE, viewer.findViewById(R.id.autoplay_drawer).getVisibility());
        host.waitFor(() -> rendered(viewer), 2000);

        // shown() lets one more second pass: 2.5 s after the start the page is still 1
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(started + 1500 - SystemClock.uptimeMillis()));
        assertArrayEquals(new int[] {1}, shown(viewer));
        // This second call reads at 3.5 s, after the first turn.
        assertArrayEquals(new int[] {5}, shown(viewer));
        host.waitFor(() -> rendered(viewer), 2000);
        // Idling until 5.5 s, plus shown's second, reads at 6.5 s, after a second 3 s delay, so
        // the page is 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(started + 5500 - SystemClock.uptimeMillis()));
        assertArrayEquals(new int[] {4}, shown(viewer));
    }

    /** Random order on a two-page work, kept on: the one other page comes next, without a crash. */
    @Test
    public void randomAutoPlayOnATwoPageWorkTurnsToTheOtherPage() throws Exception {
        addWork("RJ900008", pdf(2, ""));
        DLSTContentViewActivity viewer = open("RJ900008");
        android.preference.PreferenceManager.getDefaultSharedPreferences(viewer).edit()
                .putBoolean(viewer.getString(R.string.autoFlip_keepon_setting), true).commit();
        viewer.onOptionsItemSelected(shadowOf(viewer).getOptionsMenu().getItem(0));
        host.settle();
        choose(viewer, 0, "ランダム");
        choose(viewer, 1, "3秒");
        viewer.findViewById(R.id.autoplay_start).performClick();
        host.settle();
        host.waitFor(() -> rendered(viewer), 2000);
        // Three seconds here and the one in shown read the page 4 s after the start, past one 3 s
        // delay; with two pages, page 2 is the only other page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertArrayEquals(new int[] {2}, shown(viewer));
    }

    @Test
    public void reopeningResumesAtTheSavedPage() throws Exception {
        addWork("RJ900004", pdf(5, ""));
        DLSTContentViewActivity viewer = open("RJ900004");
        PageFlipView flip = viewer.findViewById(R.id.page_flip_view);
        swipe(flip, flip.getWidth() * 0.9f, flip.getWidth() * 0.1f);
        host.waitFor(() -> rendered(viewer), 5000);
        // shown is read without waitFor here, because its idle finishes the turn.
        swipe(flip, flip.getWidth() * 0.9f, flip.getWidth() * 0.1f);
        assertArrayEquals(new int[] {3}, shown(viewer));
        // Leaving through back returns to the collection, and page 3 must still be there on the
        // next open.
        viewer.onBackPressed();
        host.settle();
        assertEquals(DLSTContentCollectionActivity.class, host.current().getClass());

        DLSTContentViewActivity again = open("RJ900004");
        // A new viewer instance, so the page comes from what was stored and not from the old
        // activity.
        assertTrue(again != viewer);
        assertArrayEquals(new int[] {3}, shown(again));
        // Page 3 is progress 2.
        assertEquals(2, ((SeekBar) again.findViewById(R.id.page_seek_bar)).getProgress());
    }

    @Test
    public void aFileThatIsNotAPdfShowsTheFormatError() throws Exception {
        addWork("RJ900005", "plain text, saved under a .pdf name\n");
        // open returns as soon as the error dialog shows, and the bracketed code must appear on
        // screen.
        open("RJ900005");
        String screen = host.screen();
        assertTrue(screen, screen.contains("[EI_01006]"));
    }

    /** Landscape spreads: layout 2 (a right-bound two-page layout) shows page 1 alone, then 2-3, 4-5; layout 1 pairs 1-2, 3-4; a last page without partner stands alone. */
    @Test
    public void spreadsPairPagesByTheDocumentsLayout() throws Exception {
        addWork("RJ900006", pdf(6, "/PageLayout /TwoPageRight"));
        addWork("RJ900007", pdf(5, ""));
        // Rotating before both opens makes each viewer start in landscape.
        host.rotate("+land");
        DLSTContentViewActivity viewer = open("RJ900006");
        PageFlipView flip = viewer.findViewById(R.id.page_flip_view);
        // Entry i-1 is the spread shown while page i is current: with TwoPageRight, page 1 stands
        // alone and later pages pair even with odd, so page 3 shows 2-3.
        int[][] expected = {{1}, {2, 3}, {2, 3}, {4, 5}, {4, 5}, {6}};
        for (int page = 1; page <= 6; page++) {
            // setCurrentPage jumps without a swipe; the idle in shown lets the move finish.
            flip.setCurrentPage(page);
            assertArrayEquals("page " + page, expected[page - 1], shown(viewer));
        }
        viewer.onBackPressed();
        host.settle();
        viewer = open("RJ900007");
        flip = viewer.findViewById(R.id.page_flip_view);
        // Without a layout entry, pages pair from 1, so page 2 shows 1-2 and the odd fifth page
        // stands alone.
        expected = new int[][] {{1, 2}, {1, 2}, {3, 4}, {3, 4}, {5}};
        for (int page = 1; page <= 5; page++) {
            flip.setCurrentPage(page);
            assertArrayEquals("page " + page, expected[page - 1], shown(viewer));
        }
    }
}
