/*
 * Opens a PDF through a native layer and keeps the returned document handle, either directly by
 * path or content-URI reader, or through a ContentFacade whose load callback supplies a
 * ContentReader. The page count, read right after opening, sizes an array of page handles, and
 * pages are loaded into that array on first need for size queries or rendering. A zero slot means
 * the page is not open, and close releases open pages, then the document, then any facade. Native
 * failures are recorded to Crashlytics and rethrown as ContentException with an error code per
 * operation and failure type.
 */
package jp.co.zalsavel.viewer.content.foxit.pdf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.error.ErrorCode;
import app.error.ContentException;
import app.storage2.FileOps;
import app.storage2.StoragePath;

import java.io.File;

import jp.co.ralbedor.android.vallerex.ValleRexError;
import jp.co.ralbedor.android.vallerex.ValleRexHandlerIF;
import jp.co.ralbedor.android.vallerex.ValleRexLicenseInfo;
import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;
import jp.co.ralbedor.android.vallerex.capsule.ContentFacade;
import jp.co.ralbedor.android.vallerex.capsule.ContentFacadeFactory;
import jp.co.ralbedor.android.vallerex.capsule.reader.ContentReader;
import jp.co.zalsavel.viewer.content.foxit.pdf.exception.errorException;
import jp.co.zalsavel.viewer.content.foxit.pdf.exception.fileAccessException;
import jp.co.zalsavel.viewer.content.foxit.pdf.exception.formatException;
import jp.co.zalsavel.viewer.content.foxit.pdf.exception.passwordException;
import jp.co.zalsavel.viewer.scopedstorage.UriReader;

public class PdfDocument {

	/**
	 * Set true only at the end of a successful constructor and cleared by close, so finalize
	 * closes only documents that are still open.
	 */
	private boolean loaded = false;
	/**
	 * Zero means no open document, which getPageCount and getInfoString check before calling
	 * native code.
	 */
	private long documentHandle = 0;
	/**
	 * Cached count, where zero means not yet read, so getPageCount queries native code again while
	 * it is zero.
	 */
	private int pageCount = 0;
	/**
	 * One handle per page, zero for pages not loaded; stays null until getPageCount allocates it.
	 */
	private long[] pageHandles;

	private ContentFacade contentFacade = null;
	private ContentReader contentReader = null;
	private UriReader uriReader = null;

	public PdfDocument(StoragePath filePath) throws ContentException {
		// Runs before any native call, so an empty file or one over Integer.MAX_VALUE bytes fails
		// with EI_01006 and never reaches the loader.
		checkFileSize(filePath);
		try {
			if (filePath.isContentUri()) {
				uriReader = new UriReader(filePath);
				// Passes a null password and zero for the last argument, as do the other loaders.
				this.documentHandle = nativeInterface.LoadDocumentForUriReader(uriReader, null, 0);
			} else {
				this.documentHandle = nativeInterface.LoadDocument(filePath.getPath(), null, 0);
			}
		} catch (errorException e) {
			// Each native exception type gets its own code with the path attached, while the final
			// generic catch uses EI_01018 without the path.
			ContentException ce = new ContentException(e, ErrorCode.EI_01004, filePath.getPath());
			FirebaseCrashlytics.getInstance().log("filePath=" + filePath);
			FirebaseCrashlytics.getInstance().recordException(ce);
			documentHandle = 0;
			throw ce;
		} catch (fileAccessException e) {
			ContentException ce = new ContentException(e, ErrorCode.EI_01005, filePath.getPath());
			FirebaseCrashlytics.getInstance().log("filePath=" + filePath);
			FirebaseCrashlytics.getInstance().recordException(ce);
			documentHandle = 0;
			throw ce;
		} catch (formatException e) {
			ContentException ce = new ContentException(e, ErrorCode.EI_01006, filePath.getPath());
			FirebaseCrashlytics.getInstance().log("filePath=" + filePath);
			FirebaseCrashlytics.getInstance().recordException(ce);
			documentHandle = 0;
			throw ce;
		} catch (passwordException e) {
			ContentException ce = new ContentException(e, ErrorCode.EI_01008, filePath.getPath());
			FirebaseCrashlytics.getInstance().log("filePath=" + filePath);
			FirebaseCrashlytics.getInstance().recordException(ce);
			documentHandle = 0;
			throw ce;
		} catch (Exception e) {
			ContentException ce = new ContentException(e, ErrorCode.EI_01018);
			FirebaseCrashlytics.getInstance().log("filePath=" + filePath);
			FirebaseCrashlytics.getInstance().recordException(ce);
			documentHandle = 0;
			throw ce;
		}
		// Called for its side effect of allocating pageHandles; without it loadPage and the page
		// queries would index a null array.
		getPageCount();
		loaded = true;
	}

	public PdfDocument(StoragePath filePath, Activity act) throws ContentException {
		checkFileSize(filePath);

		CapsuleServiceInfo info = new CapsuleServiceInfo();
		if (filePath.isContentUri()) {
			this.contentFacade = ContentFacadeFactory.createContentFacade(Uri.parse(filePath.getPath()));
		} else {
			this.contentFacade = ContentFacadeFactory.createContentFacade(new File(filePath.getPath()));
		}
		DrmLicenseCallback callback = new DrmLicenseCallback();
		// The check below treats a still-null contentReader as failure and reports the callback's
		// last error code, which stays 0 if handle was never called.
		this.contentFacade.load(info, null, callback);
		if (this.contentReader == null) {
			releaseDrmContent();
			throw new ContentException(ErrorCode.EI_01039,
					String.valueOf(callback.getErrorCode()));
		}
		try {
			this.documentHandle = nativeInterface.LoadDocumentForDRMReader(this.contentReader, null, 0);
		} catch (errorException e) {
			ContentException ce = new ContentException(e, ErrorCode.EI_01012, filePath.getPath());
			FirebaseCrashlytics.getInstance().log("filePath=" + filePath);
			FirebaseCrashlytics.getInstance().recordException(ce);
			documentHandle = 0;
			// Every failure path unloads the facade and reader before throwing, because close, the
			// usual release point, is never reached for a failed constructor.
			releaseDrmContent();
			throw ce;
		} catch (fileAccessException e) {
			ContentException ce = new ContentException(e, ErrorCode.EI_01013, filePath.getPath());
			FirebaseCrashlytics.getInstance().log("filePath=" + filePath);
			FirebaseCrashlytics.getInstance().recordException(ce);
			documentHandle = 0;
			releaseDrmContent();
			throw ce;
		} catch (formatException e){
			ContentException ce = new ContentException(e, ErrorCode.EI_01014, filePath.getPath());
			FirebaseCrashlytics.getInstance().log("filePath=" + filePath);
			FirebaseCrashlytics.getInstance().recordException(ce);
			documentHandle = 0;
			releaseDrmContent();
			throw ce;
		} catch (passwordException e) {
			ContentException ce = new ContentException(e, ErrorCode.EI_01016, filePath.getPath());
			FirebaseCrashlytics.getInstance().log("filePath=" + filePath);
			FirebaseCrashlytics.getInstance().recordException(ce);
			documentHandle = 0;
			releaseDrmContent();
			throw ce;
		} catch (Exception e) {
			ContentException ce = new ContentException(e, ErrorCode.EI_01018);
			FirebaseCrashlytics.getInstance().log("filePath=" + filePath);
			FirebaseCrashlytics.getInstance().recordException(ce);
			documentHandle = 0;
			releaseDrmContent();
			throw ce;
		}
		getPageCount();
		loaded = true;
	}

	/**
	 * Receives the result of ContentFacade.load and, on success, stores the page 1 reader into the
	 * enclosing document.
	 */
	class DrmLicenseCallback implements ValleRexHandlerIF {
		private int errorCode = 0;

		public int getErrorCode() {
			return this.errorCode;
		}

		@Override
		public void handle(ValleRexError e, ValleRexLicenseInfo info) {
			// Stored before the check, so getErrorCode returns 0 after a success and the nonzero
			// code after a failure.
			this.errorCode = e.getErrCode();
			if (e.getErrCode() != 0) {
				e.getErrCode();
				return;
			}
			// Runs only for error code 0; releaseDrmContent later unloads this same page 1.
			PdfDocument.this.contentReader = PdfDocument.this.contentFacade.getContentReaderOnPage(1);
		}
	}

	/**
	 * Unloads the page 1 reader before the facade and nulls both, so a second call does nothing;
	 * close also calls it for documents opened without a facade, where contentFacade is null.
	 */
	private void releaseDrmContent() {
		if (this.contentFacade != null) {
			if (this.contentReader != null) {
				this.contentFacade.unloadContentReaderOnPage(1);
				this.contentReader = null;
			}
			this.contentFacade.unload();
			this.contentFacade = null;
		}
	}

	/**
	 * Callers check the slot for zero first, so this only opens a page that is not open yet.
	 */
	private synchronized void loadPage(int pageIndex) throws ContentException {
		try {
			this.pageHandles[pageIndex] = nativeInterface.LoadPage(this.documentHandle, pageIndex);
		} catch (errorException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			throw new ContentException(e, ErrorCode.EI_01018);
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			throw new ContentException(e, ErrorCode.EI_01020);
		}
	}

	/**
	 * On errorException the render is retried once after System.gc(); a second failure maps to
	 * EI_01025, while other first-attempt exceptions map to EI_01026.
	 */
	private synchronized void drawPageToBitmap(int pageIndex, Bitmap bitmap, int left, int top, float scale, float offset) throws ContentException {
		try {
			nativeInterface.RenderPageToBitmap(bitmap, this.pageHandles[pageIndex], left, top, scale, offset);
		} catch (errorException e) {
			// Free memory once and retry the render
			System.gc();
			try {
				nativeInterface.RenderPageToBitmap(bitmap, this.pageHandles[pageIndex], left, top, scale, offset);
			} catch (errorException e2) {
				FirebaseCrashlytics.getInstance().recordException(e2);
				throw new ContentException(e2, ErrorCode.EI_01025);
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			throw new ContentException(e, ErrorCode.EI_01026);
		}
	}

	/**
	 * A size of 0 fails, 2,147,483,647 bytes passes, and 2,147,483,648 bytes fails.
	 */
	private static boolean isWithinSizeLimit(StoragePath filePath) {
		long fileSizeInBytes = FileOps.length(filePath);
		return fileSizeInBytes > 0 && fileSizeInBytes <= Integer.MAX_VALUE;
	}

	private void checkFileSize(StoragePath filePath) throws ContentException {
		if (!isWithinSizeLimit(filePath)) {
			// The length is read again here only to build the message.
			long fileSizeInBytes = FileOps.length(filePath);
			IllegalArgumentException e = new IllegalArgumentException(
					"This file exceeds 2GiB. size=" + fileSizeInBytes + " path=" + filePath);
			FirebaseCrashlytics.getInstance().recordException(e);
			throw new ContentException(e, ErrorCode.EI_01006, filePath.getPath());
		}
	}

	/**
	 * pageHandles must already be allocated and pageIndex in range; the slot is zeroed only after
	 * the native close succeeds, so a failed close leaves the handle in place.
	 */
	public void closePage(int pageIndex, boolean force) throws ContentException {
		long pageHandle = this.pageHandles[pageIndex];
		/* If a page is already closed, do nothing. */
		if (pageHandle == 0) {
			return;
		}

		try {
			nativeInterface.ClosePage(pageHandle);
		} catch (errorException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			throw new ContentException(e, ErrorCode.EI_01023);
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			throw new ContentException(e, ErrorCode.EI_01020);
		}

		this.pageHandles[pageIndex] = 0;
	}

	/**
	 * Returns the cached count once nonzero and returns 0 when no document is open.
	 */
	public int getPageCount() {
		if (this.pageCount != 0) {
			return this.pageCount;
		}

		if (this.documentHandle != 0) {
			this.pageCount = nativeInterface.CountPages(this.documentHandle);
			// Reallocating would drop loaded page handles, which the nonzero cache above prevents
			// once pages exist.
			this.pageHandles = new long[this.pageCount];
			return this.pageCount;
		}

		return 0;

	}

	/**
	 * Loads the page if needed, then reads its width from the page handle; a load failure
	 * propagates with loadPage's code.
	 */
	public synchronized int getPageWidth(int pageIndex) throws ContentException {
		if (this.pageHandles[pageIndex] == 0) {
			loadPage(pageIndex);
		}

		try {
			return nativeInterface.GetPageSizeX(this.pageHandles[pageIndex]);
		} catch (errorException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			throw new ContentException(e, ErrorCode.EI_01028);
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			throw new ContentException(e, ErrorCode.EI_01020);
		}
	}

	/**
	 * Same flow as getPageWidth, with EI_01029 for a native height failure.
	 */
	public synchronized int getPageHeight(int pageIndex) throws ContentException {
		if (this.pageHandles[pageIndex] == 0) {
			loadPage(pageIndex);
		}

		try {
			return nativeInterface.GetPageSizeY(this.pageHandles[pageIndex]);
		} catch (errorException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			throw new ContentException(e, ErrorCode.EI_01029);
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			throw new ContentException(e, ErrorCode.EI_01020);
		}
	}

	/**
	 * Skips documents already closed or never fully opened, and records close failures instead of
	 * throwing them.
	 */
	@Override
	protected void finalize() {
		if (this.loaded) {
			try {
				close();
			} catch (ContentException e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}
	}

	/**
	 * Keeps going past failures so that every open page and the document get a close attempt, and
	 * throws only the last failure as EI_01027 after all cleanup is done.
	 */
	public void close() throws ContentException {
		errorException exception = null;

		if (this.pageHandles != null) {
			for (int i = 0; i < this.pageHandles.length; i++) {
				long pageHandle = this.pageHandles[i];
				if (pageHandle != 0) {
					try {
						nativeInterface.ClosePage(pageHandle);
						// Zeroed only on success, so a page that failed to close keeps its handle.
						this.pageHandles[i] = 0;
					} catch (errorException e) {
						FirebaseCrashlytics.getInstance().recordException(e);
						exception = e;
					}
					// no exception is thrown to finish the loop.
				}
			}
		}

		try {
			// The document handle is cleared only if the native close succeeds, but loaded and the
			// facade are reset whatever the outcome.
			nativeInterface.CloseDocument(0, this.documentHandle);
			this.documentHandle = 0;
		} catch (errorException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			exception = e;
		}

		this.loaded = false;

		releaseDrmContent();

		if (exception != null) {
			FirebaseCrashlytics.getInstance().recordException(exception);
			throw new ContentException(exception, ErrorCode.EI_01027);
		}
	}

	/**
	 * Returns null without a native call when no document is open, and passes key as the tag name.
	 */
	public String getInfoString(String key) throws ContentException {
		if (this.documentHandle == 0) {
			return null;
		}
		String value = null;

		try {
			value = nativeInterface.GetInfoStringFromDocument(this.documentHandle, key);
		} catch (Exception e) {
			throw new ContentException(e, ErrorCode.EI_01031);
		}

		return value;
	}

	public synchronized Bitmap renderPage(int pageIndex, int width, int height, float scale, float offset) throws ContentException {
		if (this.pageHandles[pageIndex] == 0) {
			loadPage(pageIndex);
		}

		try {
			// An ARGB_8888 bitmap uses 4 bytes per pixel, so 1000×1400 needs 5,600,000 bytes; a
			// non-positive width or height makes createBitmap throw IllegalArgumentException,
			// reported as EI_01030.
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// Draws at origin 0,0, so the page fills the bitmap from its top-left corner at the
			// given scale and offset.
			drawPageToBitmap(pageIndex, bitmap, 0, 0, scale, offset);
			return bitmap;
		} catch (IllegalArgumentException e){
			FirebaseCrashlytics.getInstance().recordException(e);
			throw new ContentException(e, ErrorCode.EI_01030);
		}
	}
}
