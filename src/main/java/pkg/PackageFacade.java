/*
 * Adapts one package file to the ContentFacade calls. load opens a PackageContent that the id,
 * name, type, page and reader getters then read; until load has created one they return null or 0.
 * The auth-info, service-info and licence-removal calls each make their own short-lived
 * PackageContent on the same file and close it before returning, so they need no load and leave
 * the loaded content alone. unload and unloadContentReaderOnPage act only on the loaded content.
 */
package pkg;

import android.app.Activity;

import helper.CapsuleHelper;

import jp.co.ralbedor.android.vallerex.FileHandle;
import jp.co.ralbedor.android.vallerex.ValleRexError;
import jp.co.ralbedor.android.vallerex.ValleRexHandlerIF;
import jp.co.ralbedor.android.vallerex.ValleRexManager;
import jp.co.ralbedor.android.vallerex.capsule.CapsuleInfoForAuth;
import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;
import jp.co.ralbedor.android.vallerex.capsule.ContentFacade;
import jp.co.ralbedor.android.vallerex.capsule.pkg.PackageContent;
import jp.co.ralbedor.android.vallerex.capsule.reader.ContentReader;

/**
 * パッケージコンテンツに対する ContentFacade の実装 (PackageContent を包む)。
 * Pages are 1-based, as PackageContent counts them.
 */
public class PackageFacade implements ContentFacade {

	private final FileHandle fileHandle;

	/** load() で開いたパッケージ */
	private PackageContent content;

	/**
	 * Copied into the PackageContent during load, so it must be set before load to take effect.
	 */
	private boolean preserveFileInfoOnError;

	public PackageFacade(FileHandle fileHandle) {
		this.fileHandle = fileHandle;
	}

	@Override
	public CapsuleInfoForAuth extractCapsuleInfoForAuth() {
		PackageContent info = new PackageContent(fileHandle);
		CapsuleInfoForAuth auth = info.getAuthInfo();
		info.close();
		return auth;
	}

	@Override
	public CapsuleServiceInfo extractServiceInfo() {
		PackageContent info = new PackageContent(fileHandle);
		CapsuleServiceInfo serviceInfo = info.getServiceInfo();
		info.close();
		return serviceInfo;
	}

	@Override
	public String getContentId() {
		return content == null ? null : content.getContentTitle();
	}

	@Override
	public String getContentName() {
		return content == null ? null : content.getContentName2();
	}

	@Override
	public synchronized ContentReader getContentReaderOnPage(int page) {
		return content == null ? null : content.getReader(page);
	}

	@Override
	public DataType getDataType() {
		return content == null ? null : content.getContentType();
	}

	@Override
	public int getPageCount() {
		return content == null ? 0 : content.getPageTotal();
	}

	@Override
	public String getPrimaryPolicyId() {
		return content == null ? null : content.getPageText(0);
	}

	@Override
	public void load(CapsuleServiceInfo serviceInfo, Activity eventAcceptableActivity, ValleRexHandlerIF resultHandler) {
		// JNI を利用しない場合はエラーを通知する
		if (!ValleRexManager.isUseJni()) {
			if (resultHandler != null) {
				resultHandler.handle(new ValleRexError(4, CapsuleHelper.getErrorMessage(4)), null);
			}
			return;
		}
		content = new PackageContent(fileHandle);
		// A null service info is replaced by an empty one, so PackageContent always receives an
		// object.
		content.setServiceInfo(serviceInfo != null ? serviceInfo : new CapsuleServiceInfo());
		content.setActivity(eventAcceptableActivity);
		content.setHandler(resultHandler);
		content.setRetainContent(preserveFileInfoOnError);
		// Every setting above is applied before open() runs.
		content.open();
	}

	@Override
	public void removeLicense() {
		PackageContent packageContent = new PackageContent(fileHandle);
		packageContent.checkContent();
		packageContent.close();
	}

	@Override
	public void setPreserveFileInfoOnLoadError(boolean enabled) {
		this.preserveFileInfoOnError = enabled;
	}

	@Override
	public void unload() {
		if (content != null) {
			content.close();
		}
	}

	@Override
	public synchronized void unloadContentReaderOnPage(int page) {
		if (content != null) {
			content.releaseReader(page);
		}
	}
}
