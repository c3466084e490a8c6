/*
 * Wraps one page of a FoxitViewer's PdfDocument, stored as a 1-based index and passed to the
 * document minus one. The last rendered bitmap is kept and recycled before the next render, on
 * dispose and in finalize; the page's methods lock on the page object.
 */
package app.viewer2;

import android.graphics.Bitmap;

import app.error.ContentException;
import app.document.BaseDocumentDelegate;
import app.document.Document;

public class PdfPage extends BaseDocumentDelegate {
	Bitmap bitmap;
	int pageIndex;
	
	public PdfPage(Document document, int index) {
		super(document);
		pageIndex=index;
	}

	/**
	 * Closes the page in the document and releases its bitmap
	 */
	@Override
	public void dispose() throws ContentException {
		synchronized (this) {
			getViewer().document.closePage(pageIndex - 1, false);
			if (bitmap != null) {
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
				bitmap = null;
			}
		}
		super.dispose();
	}

	@Override
	public int getPageHeight() throws ContentException {
		synchronized (this) {
			// Document sizes are divided by 100 with integer division, e.g. 59550 becomes 595.
			return getViewer().document.getPageHeight(pageIndex - 1) / 100;
		}
	}

	@Override
	public Bitmap renderPage(float scale) throws ContentException {
		synchronized (this) {
			if (bitmap != null) {
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
				bitmap = null;

			}
			// Target pixels are the page size times scale, truncated: a 595-wide page at scale 1.5
			// renders 892 wide.
			bitmap = getViewer().document.renderPage(pageIndex - 1, (int) (getPageWidth() * scale), (int) (getPageHeight() * scale), 1.0F, 1.0F);
			return bitmap;
		}
	}

	@Override
	public Bitmap renderThumbnail(float scale) throws ContentException {
		// Thumbnails share the page bitmap, so rendering one recycles a bitmap that an earlier
		// renderPage returned.
		return renderPage(scale);
	}

	@Override
	public int getPageWidth() throws ContentException {
		synchronized (this) {
			return getViewer().document.getPageWidth(pageIndex - 1) / 100;
		}
	}

	/**
	 * Convert document to our FoxitViewer. If document is not FoxitViewer
	 * throw a class cast exception
	 */
	protected FoxitViewer getViewer() {
		return (FoxitViewer) document;
	}

	@Override
	public void finalize() {
		if (bitmap != null) {
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
			bitmap = null;
		}

	}
}
