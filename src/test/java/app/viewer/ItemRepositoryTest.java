package app.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ixtezo.dlsiteviewer.activity.Screens;

import app.storage.ContentDao;
import app.storage.ContentRecord;
import content.store.ContentDatabaseHolder;
import host.Host;

/** The recovery's sync between the works' folders in storage and the collection's rows. */
@RunWith(RobolectricTestRunner.class)
public class ItemRepositoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File root = new File(ContentStorage.getStoragePath(context).getPath());

    /**
     * Quick recovery lists each complete work once: with the details its download kept, else
     * under its file name; unfinished downloads and folders without a work stay out.
     */
    @Test
    public void quickSyncListsEachCompleteWorkOnce() throws Exception {
        new Host();
        Screens.putWork("RJ000001", "夏の星座", false);
        copy("RJ000002", "RJ000002.pdf");
        copy("RJ000003", "RJ000003.pdf_temp");
        new File(root, "notes").mkdirs();
        Files.write(new File(root, "notes/readme.txt").toPath(), new byte[] {1});

        assertEquals(1, ItemRepository.getInstance().sync(2));
        assertEquals(1, ItemRepository.getInstance().sync(2));

        List<?> rows = dao().getAll();
        assertEquals(2, rows.size());
        assertEquals("夏の星座", dao().findByCid("RJ000001").getTitle());
        assertEquals("RJ000002.pdf", dao().findByCid("RJ000002").getTitle());
        assertNull(dao().findByCid("RJ000003"));
    }

    /** Removal keeps rows whose work is there (or whose download is still waiting) and drops the rest. */
    @Test
    public void staleRemovalDropsRowsWhoseWorkIsGone() throws Exception {
        new Host();
        Screens.putWork("RJ000001", "夏の星座", true);
        new File(Screens.putWork("RJ000002", "海辺の手紙", true), "RJ000002.pdf").delete();
        ContentRecord waiting = new ContentRecord();
        waiting.setCid("RJ000003");
        waiting.setFileName("RJ000003.pdf");
        waiting.setCanView(false);
        dao().insert(waiting);
        new File(root, "RJ000003").mkdirs();

        assertEquals(1, ItemRepository.getInstance().sync(3));

        assertNotNull(dao().findByCid("RJ000001"));
        assertNull(dao().findByCid("RJ000002"));
        assertNotNull(dao().findByCid("RJ000003"));
    }

    private void copy(String cid, String name) throws Exception {
        new File(root, cid).mkdirs();
        Files.copy(Paths.get("stubs/server/data/files/RJ000002.pdf"), new File(root, cid + "/" + name).toPath());
    }

    private static ContentDao dao() {
        return new ContentDao(ContentDatabaseHolder.getInstance().getHelper().getWritableDatabase());
    }
}
