package ixtezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.android.internal.view.menu.MenuBuilder;
import com.ixtezo.dlsiteviewer.R;
import com.ixtezo.dlsiteviewer.activity.DLSTContentCollectionActivity;
import com.ixtezo.dlsiteviewer.activity.Screens;

import app.bookxml.BookContentStore;
import app.registry.ContentRegistry;
import app.storage.ContentDao;
import app.storage.ContentRecord;
import app.storage.DownloadDao;
import app.storage2.StoragePath;
import app.viewer.AppContainer;
import content.store.ContentDatabaseHolder;
import contentserver.ContentServer;
import host.Host;

/** Product info from the store's API: the titles of new links and the collection's "update status". */
@RunWith(RobolectricTestRunner.class)
public class ProductInfoApiTest {
    /**
     * Temp copy of the server's data. The tests rewrite catalogue.properties in it to change what
     * the store answers.
     */
    private Path data;
    private ContentServer server;
    private Host host;

    /** Serves a copy of the stand-in's data, so that the store's catalogue can change. */
    private void serve() throws Exception {
        data = Files.createTempDirectory("catalogue");
        Path source = Paths.get("stubs/server/data");
        // Try-with-resources closes the directory handles that Files.walk holds open.
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Files.walk visits each directory before its contents, and copying a directory
                // creates it empty, so every parent exists before its files are copied.
                // REPLACE_EXISTING is needed for the first entry: the source root maps to data
                // itself, which createTempDirectory has already made empty.
                Files.copy(p, data.resolve(source.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The server reads from the copy, so changes to the catalogue reach it without touching
        // the checked-in files. The contentserver.dir system property must be set, or Paths.get
        // gets null and throws.
        server = ContentServer.start(data, Paths.get(System.getProperty("contentserver.dir")), 443, 0);
        host = new Host();
        host.launch();
    }

    @After
    public void stopServer() {
        Screens.stopServer(host, server);
    }

    /** Opens the link as the browser does, waits for its download to end and goes back to the collection. */
    private DLSTContentCollectionActivity download(String id, int status) {
        DownloadDao downloads = new DownloadDao(ContentDatabaseHolder.getInstance().getHelper().getWritableDatabase());
        // The count taken before the link is opened lets the wait below spot a new record with
        // this status, ignoring records left by earlier downloads.
        int before = downloads.listByStatus(status).size();
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("dlsiteviewer://localhost/files/" + id + ".pdf")));
        // Polls for up to 10000 ms. If the download never ends, the failure message is the screen
        // dump.
        assertTrue(host.screen(), host.waitFor(() -> downloads.listByStatus(status).size() > before, 10000));
        host.current().onBackPressed();
        host.settle();
        return (DLSTContentCollectionActivity) host.current();
    }

    /**
     * Finds a work by the start of its cid. For "RJ000001.pdf" the text before the first dot gives
     * the prefix "RJ000001_C_". It returns the first match in getAll order and fails the test when
     * nothing matches.
     */
    private static ContentRecord work(String fileName) {
        ContentDao dao = new ContentDao(ContentDatabaseHolder.getInstance().getHelper().getWritableDatabase());
        for (Object record : dao.getAll()) {
            if (((ContentRecord) record).getCid().startsWith(fileName.split("\\.")[0] + "_C_")) {
                return (ContentRecord) record;
            }
        }
        throw new AssertionError("no work " + fileName);
    }

    /** The colour in the middle of a thumbnail. */
    private static int colour(String path) {
        // Reads pixel (45, 60), so the image must be at least 46 by 61 pixels. The source PNGs and
        // the stored thumbnails are both read this way, so their colours can be compared directly.
        return BitmapFactory.decodeFile(path).getPixel(45, 60);
    }

    private static int storedColour(String fileName) {
        StoragePath cover = ContentRegistry.findThumbnail(work(fileName).getCid());
        // Gives 0 while no thumbnail is registered for the work, so the waitFor polls keep failing
        // until one is stored.
        return cover == null ? 0 : colour(cover.getPath());
    }

    private void choose(DLSTContentCollectionActivity collection, int id) {
        // An internal MenuBuilder lets the activity inflate its menu without an action bar being
        // shown.
        Menu menu = new MenuBuilder(collection);
        collection.onCreateOptionsMenu(menu);
        // Prepare runs before the selection, so items that prepare hides or changes are in their
        // live state; findItem gives null for an item that is absent.
        collection.onPrepareOptionsMenu(menu);
        collection.onOptionsItemSelected(menu.findItem(id));
        host.settle();
    }

    /** The colours of the thumbnails the rack shows. */
    private static Set<Integer> shownColours(View view) {
        Set<Integer> colours = new HashSet<>();
        // Walks the view tree depth-first and takes only visible listThumbnail views that have a
        // drawable. The cast assumes a BitmapDrawable, and the centre pixel of that bitmap is
        // taken. The set collapses duplicate colours.
        if (view.getId() == R.id.listThumbnail && view.getVisibility() == View.VISIBLE
                && ((ImageView) view).getDrawable() != null) {
            Bitmap b = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            colours.add(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                colours.addAll(shownColours(((ViewGroup) view).getChildAt(i)));
            }
        }
        return colours;
    }

    /** Checks the works at these rows, then runs "update status" from the selection's action bar. */
    private void updateStatus(DLSTContentCollectionActivity collection, int... rows) {
        choose(collection, R.id.menu_item_select);
        // listView and actionMode are private fields of the activity, read by name. A rename there
        // breaks these lookups.
        ListView list = ReflectionHelpers.getField(collection, "listView");
        for (int row : rows) {
            // getChildAt indexes the visible children, so a row number matches a list position
            // only while the list is not scrolled.
            list.performItemClick(list.getChildAt(row), row, 0);
        }
        host.settle();
        ActionMode mode = ReflectionHelpers.getField(collection, "actionMode");
        // actionMode exists only once selection mode is on and a row is checked; otherwise this
        // dereferences null.
        mode.getMenu().performIdentifierAction(R.id.ctx_menu_status_update, 0);
        host.settle();
    }

    @Test
    public void updateStatusRefreshesTitlesAndThumbnailsFromTheStore() throws Exception {
        serve();
        download("RJ000001", 1);
        // Two downloads, so the list has one row per work, in the order the collection shows them.
        DLSTContentCollectionActivity collection = download("RJ000002", 1);
        String shown = host.screen();
        assertTrue(shown, shown.contains("夏の星座") && shown.contains("海辺の手紙"));
        int first = colour(data.resolve("thumbnails/RJ000001.png").toString());
        // The stored cover of RJ000001 must first match its own source PNG before the catalogue
        // changes.
        assertTrue(host.waitFor(() -> storedColour("RJ000001.pdf") == first, 5000));

        // New titles, and thumbnails moved: RJ000001 now points at RJ000003.png and RJ000002 at
        // RJ000001.png. Each stored cover then changes colour, so an update can be told from the
        // old state.
        Files.write(data.resolve("catalogue.properties"), String.join("\n",
                "RJ000001.title=夏の星座 新装版", "RJ000001.author=サークル北斗", "RJ000001.thumbnail=RJ000003.png",
                "RJ000002.title=海辺の手紙 完全版", "RJ000002.author=青空工房", "RJ000002.thumbnail=RJ000001.png")
                .getBytes(StandardCharsets.UTF_8));
        updateStatus(collection, 0, 1);

        assertEquals("夏の星座 新装版", work("RJ000001.pdf").getTitle());
        assertEquals("海辺の手紙 完全版", work("RJ000002.pdf").getTitle());
        // Only the latest toast is checked, and it names RJ000001's new title.
        assertEquals("「夏の星座 新装版」の情報を更新しました", ShadowToast.getTextOfLatestToast());
        shown = host.screen();
        assertTrue(shown, shown.contains("夏の星座 新装版") && shown.contains("海辺の手紙 完全版"));
        int third = colour(data.resolve("thumbnails/RJ000003.png").toString());
        // After the update RJ000001 holds the third image's colour and RJ000002 holds the colour
        // RJ000001 first had.
        assertTrue(host.waitFor(() -> storedColour("RJ000001.pdf") == third && storedColour("RJ000002.pdf") == first, 5000));

        // the rack shows the new thumbnails once it is drawn again (back from the download manager)
        choose(collection, R.id.menu_sub_item_opens);
        host.current().onBackPressed();
        host.settle();
        // Both new colours are drawn, and no other colour is.
        assertEquals(new HashSet<>(List.of(third, first)), shownColours(collection.getWindow().getDecorView()));
    }

    /** A shorter title from the store rewrites the work's details file whole, so that it still reads. */
    @Test
    public void aShorterTitleRewritesTheWorksDetailsWhole() throws Exception {
        serve();
        DLSTContentCollectionActivity collection = download("RJ000001", 1);
        Files.write(data.resolve("catalogue.properties"), String.join("\n",
                "RJ000001.title=星座", "RJ000001.author=北斗", "RJ000001.thumbnail=RJ000001.png")
                .getBytes(StandardCharsets.UTF_8));
        // The new title is shorter than the one stored when the work was downloaded.
        updateStatus(collection, 0);

        StoragePath folder = AppContainer.getInstance().getContentPath(work("RJ000001.pdf").getCid());
        // The details file is read back from the work's content folder and must parse with the
        // short title.
        assertEquals("星座", BookContentStore.getInstance().readFromFileEntry(folder).getTitle());
    }

    @Test
    public void aWorkTheStoreDoesNotKnowShowsTheStoresError() throws Exception {
        serve();
        download("RJ000001", 1);
        // A product the store does not know downloads with status 3, is not viewable and keeps its
        // file name as its title.
        DLSTContentCollectionActivity collection = download("RJ000009", 3);
        assertEquals("RJ000009.pdf", work("RJ000009.pdf").getTitle());
        assertFalse(work("RJ000009.pdf").isCanView());

        // Row 1 is RJ000009, the second work downloaded.
        updateStatus(collection, 1);
        String shown = host.screen();
        assertTrue(shown, shown.contains("dialog: [エラー, 作品が見つかりません (RJ000009)"));
        // The store's error leaves the stored title unchanged.
        assertEquals("RJ000009.pdf", work("RJ000009.pdf").getTitle());
        Screens.press(host, DialogInterface.BUTTON_POSITIVE);

        // still selecting: the removal asks its own question, and a later error shows its own text
        ListView list = ReflectionHelpers.getField(collection, "listView");
        // Checks row 0, which is RJ000001.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ((ActionMode) ReflectionHelpers.getField(collection, "actionMode")).getMenu()
                .performIdentifierAction(R.id.ctx_menu_remove_download, 0);
        host.settle();
        shown = host.screen();
        assertTrue(shown, shown.contains("dialog: [確認, 選択したコンテンツを削除します。よろしいですか？"));
        Screens.press(host, DialogInterface.BUTTON_POSITIVE);
        // One record is left, and the next line finds RJ000009 in it. So only the row clicked just
        // now was removed, and the check left on row 1 from the update did not carry over.
        assertEquals(1, new ContentDao(ContentDatabaseHolder.getInstance().getHelper().getWritableDatabase()).getAll().size());
        work("RJ000009.pdf");
        // RJ000009 is now the only work, so it sits at row 0.
        updateStatus(collection, 0);
        shown = host.screen();
        assertTrue(shown, shown.contains("dialog: [エラー, 作品が見つかりません (RJ000009)"));
    }
}
