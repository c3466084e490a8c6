package app.protection;

import android.app.Activity;

import app.storage2.StoragePath;
import app.viewer2.FoxitViewer;
import jp.co.zalsavel.viewer.content.foxit.pdf.PdfDocument;

/**
 * A protected PDF (".cpd"): shown like a PDF, opened through the DRM content facade after the
 * licence check of the {@link app.document.DocumentOpener} registered for this class.
 */
public class ProtectedDocument extends FoxitViewer {

	public ProtectedDocument(StoragePath locator) {
		super(locator);
	}

	@Override
	protected void createDocument(Activity activity) {
		document = new PdfDocument(info, activity);
	}
}
