package app.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.error.ContentException;
import app.error.ErrorCode;
import app.storage2.StoragePath;
import drm.login.DrmLicenseLoaderTest;

/** The header DrmFile reads from a .dlst file: the 20-byte prefix and the UTF-16LE lines. */
@RunWith(RobolectricTestRunner.class)
public class DrmFileTest {
    private int file = 0;

    private DrmFile drmFile(byte[] bytes) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "w" + (file++) + ".dlst");
        Files.write(f.toPath(), bytes);
        return new DrmFile(StoragePath.fromPath(f.getPath()), true);
    }

    private static String header(int pageInfo, String contentId) {
        return "page_info=" + pageInfo + "\r\ncapsulize_date=2020/01/01 10:00:00\r\ncontent_id=" + contentId
                + "\r\nversion=2\r\n";
    }

    private void assertFails(ErrorCode code, DrmFile drm) {
        try {
            drm.getPageDirection();
            fail("no " + code);
        } catch (ContentException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void readsTheHeaderAndRejectsBrokenOnes() throws Exception {
        DrmFile single = drmFile(DrmLicenseLoaderTest.dlst(header(1, "RJ123456")));
        assertEquals("RJ123456", single.getContentId());
        assertEquals(1, single.getPageDirection());
        // any other page_info is a two-page header
        assertEquals(2, drmFile(DrmLicenseLoaderTest.dlst(header(2, "RJ1"))).getPageDirection());

        // the header length is the prefix's start minus its full size: zero means no header
        byte[] noHeader = DrmLicenseLoaderTest.dlst(header(1, "RJ1"));
        Arrays.fill(noHeader, 0, 8, (byte) 0);
        noHeader[0] = (byte) 0xE8;
        noHeader[1] = 0x03;
        assertFails(ErrorCode.DE_01019, drmFile(noHeader));
        // a header longer than the file
        byte[] full = DrmLicenseLoaderTest.dlst(header(1, "RJ1"));
        assertFails(ErrorCode.DE_01019, drmFile(Arrays.copyOf(full, 60)));
        // a missing file
        assertFails(ErrorCode.DE_01006, new DrmFile(StoragePath.fromPath("/nonexistent/x.dlst"), true));
    }
}
