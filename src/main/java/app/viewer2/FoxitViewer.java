/*
 * Shows a PDF content item through a PdfDocument. display opens the item through the container's
 * DocumentOpener, then creates the PdfDocument and raises notifications reporting the outcome;
 * layout and direction come from the document's info strings and are cached in fields.
 * getPageLayout, getPageCount and getPageDirection read the document, so display must have created
 * it first.
 */
package app.viewer2;

import android.Manifest;
import android.app.Activity;
import android.text.TextUtils;

import app.error.ContentException;
import app.document.BaseDocument;
import app.document.DocumentOpener;
import app.document.PageRenderer;
import app.storage2.StoragePath;
import app.viewer.AppContainer;
import app.viewer.ErrorResult;
import app.viewer.LicenseResult;
import app.viewer.ResourceReader;
import com.ixtezo.dlsiteviewer.R;
import jp.co.zalsavel.viewer.content.foxit.pdf.PdfDocument;
import util.PermissionHelper;

public class FoxitViewer extends BaseDocument {
	protected PdfDocument document = null;
	protected int pageDirection;
	protected int pageLayout = 0;

	public FoxitViewer(StoragePath locator) {
		super(locator);
	}

	@Override
	public int getPageLayout() throws ContentException {
		// Values above zero are cached, so the info string is read once; e.g. "TwoPageRight" gives
		// 2 on the first call and later calls return 2 at once. Other info values keep the
		// resource default.
		if (pageLayout > 0) {
			return pageLayout;
		}
		pageLayout = ResourceReader.getInstance().getIntResource(R.string.default_page_layout, 1);
		String val = document.getInfoString("PageLayout");
		if (!TextUtils.isEmpty(val))
		{
			if (val.equals("TwoColumnRight") || val.equals("TwoPageRight"))
			{
				pageLayout = 2;
			}
			else if (val.equals("TwoColumnLeft") || val.equals("TwoPageLeft"))
			{
				pageLayout = 1;	
			}
		}
		return pageLayout;
	}

	@Override
	public void display(Activity activity, boolean suppressDisplay, boolean block) throws ContentException {
		/* nothing to do when the document is already loaded */
		if (document == null) {
			notifyDocumentClosed();
		} else {
			return;
		}
		// With no opener the method goes straight to creating the document. On legacy storage
		// without write permission it returns with no document and no further notice.
		DocumentOpener reloadFile = AppContainer.getInstance().getDocumentOpener(this);
		if (reloadFile != null) {
			if (PermissionHelper.isLegacyStorage(AppContainer.getInstance().getContext()))
			{
				PermissionHelper.getInstance();
				if (!PermissionHelper.hasPermission(AppContainer.getInstance().getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					return;
				}
			}
			ErrorResult result = reloadFile.openDocument(this, block, activity);
			if (result != LicenseResult.SUCCESS) {

				// A canceled open is reported as loaded and any other failure as an info change
				// carrying the result text and code; either way no document is created.
				if (result == LicenseResult.CANCELED) {
					notifyDocumentLoaded();
					return;
				} else {

					notifyInfoChanged(result.toString(), result.getResultCode());
					return;
				}
			}
		}
		createDocument(activity);

		// notifyDocumentRendered is raised when creation yielded no document; otherwise
		// notifyDocumentModified and then notifyPasswordRequired.
		if (document == null) {
			notifyDocumentRendered();
		} else {
			notifyDocumentModified();
			notifyPasswordRequired();
		}
	}

	@Override
	public void close() throws ContentException {
		// The field stays set after closing, so a later display call returns at once without
		// reopening.
		if (document != null) {
			document.close();
		}
	}
	@Override
	public int getPageCount() {
		return document.getPageCount();
	}

	@Override
	public PageRenderer getPage(int index) {
		// A new wrapper is made on each call; PdfPage subtracts 1, so the index here is 1-based.
		return new PdfPage(this, index);
	}

	/**
	 * Get pages drawing direction: 2 for R2L, 1 for L2R. Taken from the
	 * document's Direction info, then its PageDirection info, otherwise
	 * from the resource default.
	 */
	@Override
	public int getPageDirection() throws ContentException {
		// Same caching as getPageLayout. Direction decides when it is R2L or L2R. PageDirection is
		// read only otherwise, and any other value keeps the resource default.
		if (pageDirection > 0) {
			return pageDirection;
		}
		pageDirection = ResourceReader.getInstance().getIntResource(R.string.default_page_direction, 1);
		String val = document.getInfoString("Direction");

		if (!TextUtils.isEmpty(val) && val.equals("R2L")) {
			pageDirection = 2;
		} else if (!TextUtils.isEmpty(val) && val.equals("L2R")) {
			pageDirection = 1;
		} else {
			/* Finally check PageDirection */
			val = document.getInfoString("PageDirection");
			if (!TextUtils.isEmpty(val) && val.equals("R2L")) {
				pageDirection = 2;
			} else if (!TextUtils.isEmpty(val) && val.equals("L2R")) {
				pageDirection = 1;
			}
		}
		return pageDirection;
	}



	protected void createDocument(Activity activity) {
		document = new PdfDocument(info);
	}

}
