package ixtezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The two forms of a dlsiteviewer:// link the download manager accepts. */
@RunWith(RobolectricTestRunner.class)
public class ViewerLinkTest {
    @Test
    public void aLinkNamesTheWorkByItsFileOrByItsQuery() {
        ViewerLink byPath = new ViewerLink(Uri.parse("dlsiteviewer://localhost/files/RJ000001.pdf"));
        assertEquals("RJ000001.pdf", byPath.getFileName());
        // The id is the file's base name, then "_C_", then 32 upper-case hex digits.
        assertTrue(byPath.getUniqueId().matches("RJ000001_C_[0-9A-F]{32}"));
        assertEquals("https://localhost/files/RJ000001.pdf", byPath.getUri().toString());
        // Two links to the same file give different ids, so the id does not come from the link
        // alone.
        assertNotEquals(byPath.getUniqueId(),
                new ViewerLink(Uri.parse("dlsiteviewer://localhost/files/RJ000001.pdf")).getUniqueId());

        ViewerLink byQuery = new ViewerLink(Uri.parse(
                "dlsiteviewer://localhost/files/get?product_id=RJ000002&extension=pdf&filename=umibe"));
        assertEquals("RJ000002.pdf", byQuery.getFileName());
        assertTrue(byQuery.getUniqueId().startsWith("RJ000002_C_"));

        // A link that does not use the dlsiteviewer scheme has no original URI.
        assertNull(new ViewerLink(Uri.parse("https://localhost/files/RJ000001.pdf")).getOriginalUri());
    }
}
