/*
 * Adapts CapsuleContent to ContentFacade for a single capsule file. extractCapsuleInfoForAuth,
 * extractServiceInfo and removeLicense each open a temporary CapsuleContent and release it at
 * once. load keeps its CapsuleContent in content for the query, reader and unload methods, which
 * return null or do nothing before load. The preserve flag must be set before load to take effect.
 */
package jp.co.ralbedor.android.vallerex.capsule.cap;

import helper.CapsuleHelper;

import android.app.Activity;

import jp.co.ralbedor.android.vallerex.ValleRexError;
import jp.co.ralbedor.android.vallerex.ValleRexHandlerIF;
import jp.co.ralbedor.android.vallerex.ValleRexManager;
import jp.co.ralbedor.android.vallerex.FileHandle;
import jp.co.ralbedor.android.vallerex.capsule.CapsuleInfoForAuth;
import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;
import jp.co.ralbedor.android.vallerex.capsule.ContentFacade;
import jp.co.ralbedor.android.vallerex.capsule.reader.ContentReader;

/**
 * カプセルコンテンツに対する ContentFacade の実装
 */
public class CapsuleFacade implements ContentFacade {
    /** コンテンツ機能 */
    CapsuleContent content = null;

    private FileHandle fileHandle;
    
    public CapsuleFacade(FileHandle fileHandle) {
    	this.fileHandle = fileHandle;
    }

	public CapsuleInfoForAuth extractCapsuleInfoForAuth() {
		// No handler is set on the temporary instance, so nothing is notified, and its capsule is
		// released as soon as the info is read.
		CapsuleContent info = new CapsuleContent(fileHandle);
		CapsuleInfoForAuth capsuleInfoForAuth = info.getCapsuleInfoForAuth();
		info.release();
		return capsuleInfoForAuth;
	}

	public CapsuleServiceInfo extractServiceInfo() {
		CapsuleContent info = new CapsuleContent(fileHandle);
		CapsuleServiceInfo capsuleServiceInfo = info.fetchServiceInfo();
		info.release();
		return capsuleServiceInfo;
	}

	@Override
	public String getContentId() {
		if (content == null) {
			return null;
		}
		return content.getContentIdString();
	}

	@Override
	public String getContentName() {
		if (content == null) {
			return null;
		}
		return content.fetchContentName();
	}

	/**
	 * The page is ignored; since getPageCount is always 1, every index returns the same cached
	 * reader.
	 */
	public synchronized ContentReader getContentReaderOnPage(int page) {
		if (content == null) {
			return null;
		}

		return content.openContentReader();
	}

	@Override
	public DataType getDataType() {
		if (content == null) {
			return null;
		}

		return content.resolveDataType();
	}

	@Override
	public int getPageCount() {
		return 1;
	}

	@Override
	public String getPrimaryPolicyId() {
		if (content == null) {
			return null;
		}

		return content.getPolicyIdAt(0);
	}
    
	@Override
    public void load(CapsuleServiceInfo serviceInfo, Activity eventAcceptableActivity, ValleRexHandlerIF resultHandler) {
		// JNI を利用しない場合はエラーを通知する
		if (!ValleRexManager.isUseJni()) {
			if (resultHandler != null) {
				resultHandler.handle(new ValleRexError(4, CapsuleHelper
						.getErrorMessage(4)), null);
			}
			return;
		}
    	
    	content = new CapsuleContent(fileHandle);
    	// An empty CapsuleServiceInfo replaces null so that prepareContent can read info string 4
    	// from it. keepOpen is copied at this point, so changing the preserve flag later does not
    	// affect this load.
    	content.setServiceInfo(serviceInfo != null ? serviceInfo : new CapsuleServiceInfo());
    	content.setActivity(eventAcceptableActivity);
    	content.setHandler(resultHandler);
        content.setKeepOpen(preserveFileInfoOnError);
        content.load();
    }
	
	public void removeLicense() {
		CapsuleContent capsuleContent = new CapsuleContent(fileHandle);
		capsuleContent.removeLicense();
		capsuleContent.release();
	}
	
    boolean preserveFileInfoOnError;
    
	public void setPreserveFileInfoOnLoadError(boolean preserveFileInfoOnError) {
		this.preserveFileInfoOnError = preserveFileInfoOnError;
	}
	
	/**
	 * The content reference stays, but with capsulePtr cleared, its getters return null and no
	 * reader can be opened.
	 */
	public void unload() {
		if (content != null) {
			content.release();
		}
	}
	
	public synchronized void unloadContentReaderOnPage(int page) {
		if (content != null) {
			content.closeContentReader();
		}
	}
}
