/*
 * Builds tiny one-page PDFs as text, writes them to the cache folder and opens them through
 * PageFactory. It checks how three entries set the document's page direction and layout: the
 * catalogue's PageLayout, the ViewerPreferences Direction, and the info dictionary's
 * PageDirection. Each case spells out the expected value and the default of 1.
 */
package app.viewer2;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.document.Document;
import app.storage2.StoragePath;

/** Reading direction (getPageDirection) and spread layout (getPageLayout) from a PDF's catalogue and info. */
@RunWith(RobolectricTestRunner.class)
public class FoxitViewerTest {
    private Document open(String catalog, String info) throws Exception {
        // Object 1 is the catalogue with the case's entries spliced in and object 4 is the info
        // dictionary; the trailer points Root and Info at them, and no cross-reference table is
        // written.
        String pdf = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R " + catalog + " >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 600 800] >> endobj\n"
                + "4 0 obj << " + info + " >> endobj\ntrailer << /Root 1 0 R /Info 4 0 R >>\n%%EOF\n";
        File file = File.createTempFile("work", ".pdf", RuntimeEnvironment.getApplication().getCacheDir());
        // ISO-8859-1 writes each character as one byte, so the PDF text reaches the file
        // unchanged.
        Files.write(file.toPath(), pdf.getBytes(StandardCharsets.ISO_8859_1));
        Document doc = new PageFactory(StoragePath.fromPath(file.getPath())).createDocument();
        // Displayed before returning, so every getter below is read on an opened document.
        doc.display(null, true, false);
        return doc;
    }

    @Test
    public void directionAndLayoutComeFromTheDocumentElseTheDefaults() throws Exception {
        Document plain = open("", "");
        assertEquals(1, plain.getPageDirection());
        assertEquals(1, plain.getPageLayout());
        assertEquals(1, plain.getPageCount());

        Document right = open("/PageLayout /TwoColumnRight /ViewerPreferences << /Direction /R2L >>", "");
        assertEquals(2, right.getPageDirection());
        assertEquals(2, right.getPageLayout());
        // Only the right-hand two-page layouts give 2; TwoPageLeft and SinglePage give 1, the same
        // as having no entry.
        assertEquals(2, open("/PageLayout /TwoPageRight", "").getPageLayout());
        assertEquals(1, open("/PageLayout /TwoPageLeft", "").getPageLayout());
        assertEquals(1, open("/PageLayout /SinglePage", "").getPageLayout());

        // PageDirection is read only when Direction names neither way
        assertEquals(2, open("", "/PageDirection (R2L)").getPageDirection());
        assertEquals(1, open("/ViewerPreferences << /Direction /L2R >>", "/PageDirection (R2L)").getPageDirection());
        // An unrecognised Direction counts as naming neither way, so the info's PageDirection
        // decides and gives 2.
        assertEquals(2, open("/ViewerPreferences << /Direction /Other >>", "/PageDirection (R2L)").getPageDirection());
    }
}
