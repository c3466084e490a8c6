/*
 * Opens a DRM capsule document through a ContentFacade, reports license outcomes to the document's
 * listeners and hands out per-page renderers. display runs the opener's license check, creates the
 * facade, starts its load with a LicenseHandler and can poll the volatile ready flag until the
 * handler sets it. getPage needs display to have set the facade first and wraps each page in a
 * PageImage, which can be kept in a soft-reference cache. The capsule header is parsed straight
 * from the file on the first call to getPageDirection or getContentId. close unloads the facade
 * and evicts the page sizes cached under the content id.
 */
package app.drm;

import app.document.BaseDocument;
import app.document.DocumentOpener;
import app.document.PageRenderer;
import app.error.ContentException;
import app.error.ErrorCode;
import app.storage2.StoragePath;
import app.viewer.AppContainer;
import app.viewer.DrmManager;
import app.viewer.ErrorResult;
import app.viewer.LicenseResult;
import util.PermissionHelper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.ralbedor.android.vallerex.ValleRexError;
import jp.co.ralbedor.android.vallerex.ValleRexHandlerIF;
import jp.co.ralbedor.android.vallerex.ValleRexLicenseInfo;
import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;
import jp.co.ralbedor.android.vallerex.capsule.ContentFacade;
import jp.co.ralbedor.android.vallerex.capsule.ContentFacadeFactory;

/**
 * DRMファイル
 */
public class DrmFile extends BaseDocument {

	/**
	 * Set by display once the opener's licensing succeeds and cleared by close; getPage returns
	 * null and getPageCount cannot be used while it is null.
	 */
	private ContentFacade facade;

	/**
	 * Maps a page index to a SoftReference of its PageImage, so pages can be reclaimed under
	 * memory pressure and rebuilt later.
	 */
	private Map pageCache = Collections.synchronizedMap(new WeakHashMap());

	/**
	 * Read lazily from the file by getPageDirection or getContentId and kept afterwards. close uses it
	 * to tell whether page sizes were cached.
	 */
	private CapsuleHeader header;

	/**
	 * コンストラクタ
	 *
	 * @param storagePath StoragePath
	 */
	public DrmFile(final StoragePath storagePath, final boolean cached) {
		super(storagePath);
		// With cached false the map is dropped, and getPage then builds a new PageImage on every
		// call.
		if (!cached) {
			this.pageCache = null;
		}
	}

	// 本ファイルをOpen完了したか
	private volatile boolean ready;
	/**
	 * Static setter used by the inner LicenseHandler; the field is volatile so a thread polling in
	 * display sees the write.
	 */
	static void setReady(DrmFile drmFile, boolean ready) {
		drmFile.ready = ready;
	}

	/**
	 * Drm content header
	 */
	static class CapsuleHeader {
		int pageInfo;// 1:header is including 1page, else:header is including 2page
		String capsulizeDate;// cerate capsule date
		String contentId;
		String version;
	}

	/**
	 * ライセンスハンドラ
	 */
	class LicenseHandler implements ValleRexHandlerIF {

		/**
		 * Checked by display after the load call and thrown if set.
		 */
		ContentException error = null;

		// ライセンス読み込み完了リスナー
		@Override
		public void handle(ValleRexError error, ValleRexLicenseInfo info) {
			// A non-null error with a nonzero code is a failure; every failure path still sets
			// ready before returning, so a waiting display stops polling.
			if (error != null && error.getErrCode() != 0) {
				// Code 10031 is reported to listeners as a plain loaded event rather than as an
				// error message.
				if (error.getErrCode() == 10031) {
					try {
						DrmFile.this.notifyDocumentLoaded();
					} catch (ContentException ce) {
						Log.e("DLSTFile", ce.getLocalizedMessage(), ce.getCause());
					}
				} else {
					int code = error.getErrCode();
					try {
						// Codes 20001 to 20005 and 4 are all reported under the single error
						// EI_01039, with the raw code as its argument; any other code is passed
						// through with the library's own message followed by the code.
						if (code == 20001 ||
								code == 20002 ||
								code == 20003 ||
								code == 20004 ||
								code == 20005 ||
								code == 4) {
							ContentException ce = new ContentException(ErrorCode.EI_01039, String.valueOf(code));
							DrmFile.this.notifyInfoChanged("" + ce.getErrorCode(), ce.getMessage());
						} else {
							DrmFile.this.notifyInfoChanged("" + code, error.getErrMessage() + " " + code);
						}
					} catch (ContentException ce) {
						Log.e("DLSTFile", ce.getLocalizedMessage(), ce.getCause());
						// If notifying listeners fails, a loaded event is sent instead so they are
						// not left waiting; a second failure is swallowed.
						try {
							DrmFile.this.notifyDocumentLoaded();
						} catch (ContentException ignored) {
							// nothing
						}
					}
				}
				DrmFile.setReady(DrmFile.this, true);
				return;
			}
			// ライセンス読み込み成功
			try {
				// On success, listeners are told the document changed and then asked for a
				// password, in that order.
				DrmFile.this.notifyDocumentModified();
				DrmFile.this.notifyPasswordRequired();
			} catch (ContentException ce) {
				try {
					DrmFile.this.notifyInfoChanged(ce.getErrorCode().toString(), ce.getLocalizedMessage());
				} catch (ContentException ce1) {
					ce1.printStackTrace();
				}
			}
			DrmFile.setReady(DrmFile.this, true);
		}
	}

	/**
	 * Returns the first capture group of the first match; a missing field throws
	 * IllegalStateException, which readHeader does not convert to ContentException.
	 */
	private static String matchField(String patternStr, String str) {
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(str);
		if (matcher.find()) {
			return matcher.group(1);
		} else {
			throw new IllegalStateException("No match found.");
		}
	}
	/**
	 * Reads the header without the facade: a 20-byte prefix whose fields give the header length,
	 * followed by that many bytes of UTF-16LE text holding key=value lines ended by CRLF.
	 */
	private static CapsuleHeader readHeader(StoragePath storagePath) throws ContentException {
		CapsuleHeader ret = new CapsuleHeader();
		BufferedInputStream bis = null;
		ParcelFileDescriptor parcel = null;
		DataInputStream din = null;
		try {
			// Open the file.
			long fileLength;
			// Content URIs are opened through the content resolver, whose descriptor also supplies
			// the size; plain paths use File.length.
			if (storagePath.isContentUri()) {
				Context context = AppContainer.getInstance().getContext();
				parcel = context.getContentResolver().openFileDescriptor(storagePath.getUri(), "r");
				fileLength = parcel.getStatSize();
				bis = new BufferedInputStream(new FileInputStream(parcel.getFileDescriptor()));
			} else {
				File file = new File(storagePath.getPath());
				fileLength = file.length();
				bis = new BufferedInputStream(new FileInputStream(file));
			}
			// Header
			din = new DataInputStream(bis);

			// PDL START
			long pdlStart = din.readLong();
			long versionId = din.readShort();
			long flags = din.readShort();
			long pdlFullsize = din.readLong();

			// Reinterpret the PDL info as little endian to get the header length.
			ByteBuffer buffer = ByteBuffer.allocate(20);
			// DataInputStream read these big-endian, so writing them back in the same order
			// restores the raw 20 bytes, and the little-endian reads at offsets 0, 8, 10 and 12
			// then match the file's layout.
			buffer.putLong(pdlStart);
			buffer.putShort((short) versionId);
			buffer.putShort((short) flags);
			buffer.putLong(pdlFullsize);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			pdlStart = buffer.getLong(0);
			versionId = buffer.getShort(8);
			flags = buffer.getShort(10);
			pdlFullsize = buffer.getLong(12);
			// For example, pdlStart 1020 and pdlFullsize 20 give a 1000-byte header.
			long headerSize = pdlStart - pdlFullsize;
			if (headerSize <= 0) {// No header
				throw new ContentException(ErrorCode.DE_01019);// No header.
			}
			// A non-positive file length skips this check; otherwise the header must fit after the
			// 20-byte prefix.
			if (fileLength > 0 && headerSize > fileLength - 20) {// Header exceeds the file
				throw new ContentException(ErrorCode.DE_01019);
			}
			// Bounded to int so it can size a byte array; a failed allocation is reported as the
			// same error.
			if (headerSize > Integer.MAX_VALUE) {
				throw new ContentException(ErrorCode.DE_01020);
			}
			int headerLength = (int) headerSize;
			byte[] headerBytes = null;
			try {
				headerBytes = new byte[headerLength];
			} catch (OutOfMemoryError e) {
				throw new ContentException(ErrorCode.DE_01020);//attempt to get the P cst file header fail,out memery
			}
			// If the file ends early, readFully throws EOFException, an IOException mapped to
			// DE_01008.
			din.readFully(headerBytes);
			String header = new String(headerBytes, "UTF-16LE");
			// Each value runs up to the CRLF ending its line; page_info must parse as an integer
			// or NumberFormatException escapes.
			ret.pageInfo = Integer.parseInt(matchField("page_info=(.+)\r\n", header));
			ret.capsulizeDate = matchField("capsulize_date=(.+)\r\n", header);
			ret.contentId = matchField("content_id=(.+)\r\n", header);
			ret.version = matchField("version=(.+)\r\n", header);
			// The content id is required because PageImage keys its page-size cache by it.
			if (TextUtils.isEmpty(ret.contentId)) {
				throw new ContentException(ErrorCode.DE_01021);
			}
		} catch (FileNotFoundException e) {
			throw new ContentException(e, ErrorCode.DE_01006, storagePath.getPath());
		} catch (UnsupportedEncodingException e) {
			throw new ContentException(e, ErrorCode.DE_01007);
		} catch (IOException e) {
			throw new ContentException(e, ErrorCode.DE_01008);
		} finally {
			// An error while closing either stream or the descriptor is raised as DE_01009,
			// replacing any exception already thrown.
			try {
				if (bis != null) {
					bis.close();
				}
				if (din != null) {
					din.close();
				}
			} catch (IOException e) {
				throw new ContentException(e, ErrorCode.DE_01009);
			}
			try {
				if (parcel != null)
					parcel.close();
			} catch (IOException e) {
				throw new ContentException(e, ErrorCode.DE_01009);
			}
		}
		return ret;
	}


	@Override
	public int getPageLayout() {
		return 1;
	}

	@Override
	public void display(final Activity caller, boolean wait, boolean onlyLicense) throws ContentException {
		// Listeners always get a closed event first; once the facade exists, a later call does
		// nothing more.
		notifyDocumentClosed();
		if (null == this.facade) {
			if (caller == null) {
				throw new ContentException(ErrorCode.DE_01014);
			}
			DocumentOpener opener = AppContainer.getInstance().getDocumentOpener(this);
			if (opener == null) {
				throw new ContentException(ErrorCode.DE_01016);
			}
			ErrorResult result = opener.openDocument(this, onlyLicense, caller);
			// On legacy storage without write permission the method returns after the opener ran,
			// leaving facade null so a later call retries.
			if (PermissionHelper.isLegacyStorage(AppContainer.getInstance().getContext())
					&& !PermissionHelper.getInstance().hasPermission(AppContainer.getInstance().getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) { // 未定义存储空间读写权限
				return;	// Ignore this process.
			}
			if (result != LicenseResult.SUCCESS) {
				// Cancelling is reported as loaded, and any other non-success result as an info
				// change carrying its message.
				if (result == LicenseResult.CANCELED) {
					this.notifyDocumentLoaded();
					return;
				}
				this.notifyInfoChanged(result.toString(), result.getMessage());
				return;
			}

			// Reset before load so the wait loop cannot see a value left over from an earlier
			// load.
			ready = false;
			this.facade = this.info.isContentUri() ? ContentFacadeFactory.createContentFacade(this.info.getUri()) : ContentFacadeFactory.createContentFacade(new File(this.info.getPath()));
			CapsuleServiceInfo drmInfo = DrmManager.newServiceInfo();
			LicenseHandler handler = new LicenseHandler();
			// load reports through handler.handle, which sets ready on every path.
			this.facade.load(drmInfo, null, handler);
			if (wait) {
				// With wait, the calling thread polls every 50 ms until ready is set; interrupts
				// are ignored and polling continues.
				while (!ready) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						//nothing
					}
				}
			}
			if (handler.error != null) {
				throw handler.error;
			}
		}
	}

	@Override
	public void close() throws ContentException {
		if (null != this.facade) {
			this.facade.unload();
			this.facade = null;
		}
		// Page sizes are evicted only if the header was already read, so closing never opens and
		// parses the file just to learn the content id.
		if (header != null) {
			PageImage.evict(getContentId());
		}
		if (null != this.pageCache) {
			this.pageCache.clear();
		}
	}

	@Override
	public int getPageCount() {
		return facade.getPageCount();
	}

	@Override
	public PageRenderer getPage(int index) throws ContentException {
		if (null == this.facade) {
			return null;
		}
		PageImage page = null;
		if (null != this.pageCache) {
			// A cached page may have been reclaimed; it is then rebuilt and its reference
			// replaced.
			SoftReference pageRef = (SoftReference) this.pageCache.get(index);
			if (null != pageRef) {
				page = (PageImage) pageRef.get();
			}
		}
		if (page == null) {
			page = new PageImage(this.facade, this, index);
			if (null != this.pageCache) {
				this.pageCache.put(index, new SoftReference(page));
			}
		}
		return page;
	}

	@Override
	public int getPageDirection() throws ContentException {
		if (header == null) {
			header = readHeader(this.info);
		}
		// pageInfo 1 gives direction 1; any other value gives 2.
		return header.pageInfo == 1 ? 1 : 2;
	}

	/**
	 * Get the content id from the capsule header
	 *
	 * @return content id
	 * @throws ContentException
	 */
	public String getContentId() throws ContentException {
		if (header == null) {
			header = readHeader(this.info);
		}
		return header.contentId;
	}
}
