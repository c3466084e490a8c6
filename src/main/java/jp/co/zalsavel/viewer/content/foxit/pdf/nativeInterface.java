package jp.co.zalsavel.viewer.content.foxit.pdf;

import android.graphics.Bitmap;

import jp.co.ralbedor.android.vallerex.capsule.reader.ContentReader;
import jp.co.zalsavel.viewer.content.foxit.pdf.exception.errorException;
import jp.co.zalsavel.viewer.content.foxit.pdf.exception.fileAccessException;
import jp.co.zalsavel.viewer.content.foxit.pdf.exception.formatException;
import jp.co.zalsavel.viewer.content.foxit.pdf.exception.passwordException;
import jp.co.zalsavel.viewer.scopedstorage.UriReader;

/**
 * Static bridge to the native PDF library; it has no instance state. Static synchronized methods
 * lock this class, so those calls run one at a time across all open documents. CountPages and
 * GetInfoStringFromDocument take no lock.
 */
abstract class nativeInterface {

	/**
	 * Load the pdf document through file path.
	 * @param file_path pdf file path
	 * @param password pdf password
	 * @return long document handle
	 * @throws errorException
	 */
	public static synchronized native long LoadDocument(String file_path, String password, long offset) throws errorException, fileAccessException, formatException, passwordException;

	/**
	 * Load the pdf document through ContentReader.
	 * @param csr ContentReader
	 * @param password pdf password
	 * @return long document handle
	 * @throws errorException
	 */
	public static synchronized native long LoadDocumentForDRMReader(ContentReader csr, String password, long reserved) throws errorException, fileAccessException, formatException, passwordException;

	/**
	 * Load the pdf document through UriReader.
	 * @param ur UriReader
	 * @param password pdf password
	 * @return long document handle
	 * @throws errorException
	 */
	public static synchronized native long LoadDocumentForUriReader(UriReader ur, String password, long reserved) throws errorException, fileAccessException, formatException, passwordException;

	/**
	 * get the total page count of the pdf document
	 * @param documentHandle pdf document handle
	 * @return int page count
	 */
	public static native int CountPages(long documentHandle);

	/**
	 * load page
	 * @param documentHandle pdf document handle
	 * @param page_index page index
	 * @return long page handle
	 * @throws errorException
	 */
	public static synchronized native long LoadPage(long documentHandle, int page_index)  throws errorException;

	/**
	 * Get pdf page width
	 * @param pageHandle  pdf page handle
	 * @return int page width
	 * @throws errorException
	 */
	public static synchronized native int GetPageSizeX(long pageHandle)  throws errorException;

	/**
	 * Get pdf page height
	 * @param pageHandle  pdf page handle
	 * @return int page height
	 * @throws errorException
	 */
	public static synchronized native int GetPageSizeY(long pageHandle)  throws errorException;

	/**
	 * Render one page to bitmap
	 * @param bitmap  bitmap
	 * @param pageHandle  page handle
	 * @param width  width
	 * @param height  height
	 */
	public static synchronized native void RenderPageToBitmap(Bitmap bitmap, long pageHandle, int width, int height, float scale, float offset) throws errorException;

	/**
	 * Close the page
	 * @param pageHandle  page handle
	 * @throws errorException
	 */
	public static synchronized native void ClosePage(long pageHandle) throws errorException;

	/**
	 * close the pdf document
	 * @param documentHandle  pdf document handle
	 * @throws errorException
	 */
	public static synchronized native void CloseDocument(long reserved, long documentHandle) throws errorException;

	/**
	 * Get the document info string
	 * @param documentHandle  pdf document handle
	 * @param tagName  the tag name
	 */
	public static native String GetInfoStringFromDocument(long documentHandle, String tagName);
}
