/*
 * Wraps a native package handle opened from a FileHandle. open() creates the package, loads its
 * storage, builds a list of Page entries sorted by Page's own ordering, and builds a
 * CapsuleContent that is given the stored service info, activity, handler and retain flag before
 * it loads. getReader hands out one cached ContentReader per 1-based page, and each reader checks
 * back through isEnabled, so removing its readerCache entry (releaseReader or close) makes the
 * reader throw. getServiceInfo, getAuthInfo and checkContent each load the storage and use a
 * short-lived CapsuleContent that they release before returning.
 */
package jp.co.ralbedor.android.vallerex.capsule.pkg;

import storage.Page;

import helper.CapsuleHelper;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import log.Logger2;

import jp.co.ralbedor.android.vallerex.ValleRexError;
import jp.co.ralbedor.android.vallerex.ValleRexHandlerIF;
import jp.co.ralbedor.android.vallerex.ValleRexManager;
import jp.co.ralbedor.android.vallerex.FileHandle;
import jp.co.ralbedor.android.vallerex.capsule.CapsuleInfoForAuth;
import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;
import jp.co.ralbedor.android.vallerex.capsule.ContentFacade;
import jp.co.ralbedor.android.vallerex.capsule.cap.CapsuleContent;
import jp.co.ralbedor.android.vallerex.capsule.reader.ContentReader;
import jp.co.ralbedor.android.vallerex.capsule.util.CapsuleErrorCode;

/**
 * コンテントファイルをラップするクラス
 */
public class PackageContent implements ContentReader.ReaderCheckCallback {

	/** 内部保持の連続コンテンツ情報 */
	CapsuleServiceInfo serviceInfo = null;
	
	/** 内部保持のコンテント */
	CapsuleContent content = null;
	
	/** コンテンツのページコレクション */
	ArrayList pages = new ArrayList();
	
	/** パッケージへのハンドル */
	long packageHandle = 0;
	
	/** ハンドリング対象のアクティビティ */
	private Activity activity;

	/** エラーハンドラ */
	ValleRexHandlerIF handler;
	
	/** ファイルハンドル */
	FileHandle fileHandle;
	
	/** コンテンツの解放に関するフラグ */
	boolean retainContent;
	
	/** 連続出力する content reader のリスト */
	HashMap readerCache = new HashMap();
	
	/**
	 * Set this before open(), which hands it to the CapsuleContent it builds; getServiceInfo
	 * ignores it and fetches the info from the package instead.
	 */
	public void setServiceInfo(CapsuleServiceInfo info){
		serviceInfo = info;
	}
	
	/**
	 * A valid fileHandle builds packageHandle only when none is stored; a stored one is reused. The
	 * temporary CapsuleContent is released before returning, so only the fetched info is kept.
	 * Returns null if there is no handle or the storage fails to load.
	 */
	public CapsuleServiceInfo getServiceInfo(){
		if( packageHandle == 0 && fileHandle != null && fileHandle.isValid() ){
			packageHandle = createPackage(fileHandle.getPath(), fileHandle);
		}
		
		if( packageHandle == 0 )
			return null;
		
		// Any nonzero code is dropped and null is returned, whereas open() reports such a code to
		// the handler.
		int error = loadStrage(packageHandle);
		if( error != 0 )
			return null;
		CapsuleContent content;
		
		content = new CapsuleContent(packageHandle);

		CapsuleServiceInfo info = content.fetchServiceInfo();
		content.release();
		return info;
	}

	/**
	 * Null until open() succeeds, since content is only assigned on its success path.
	 */
	public String getContentTitle(){
		return ( content == null ) ? null :
								content.getContentIdString();
	}
	
	public String getContentName2(){
		if( packageHandle == 0 )
			return null;
		getFileName(packageHandle);
		
		return getContentName(packageHandle);
	}
	
	public void setActivity(Activity act){
		activity = act;
	}
	
	public void setHandler(ValleRexHandlerIF handler){
		this.handler = handler;
	}
	
	/**
	 * Null until open() succeeds; page is passed to getPolicyIdAt unchanged.
	 */
	public String getPageText(int page){
		return ( content == null ) ? null :
						content.getPolicyIdAt(page);
	}
	
	/**
	 * Read by open (passed to setKeepOpen) and by closeIfNotRetained, so set it before open for
	 * both to see it.
	 */
	public void setRetainContent(boolean keep){
		retainContent = keep;
	}
	
	/**
	 * Pages are 1-based: page 1 maps to pages.get(0), whose native index may differ from its list
	 * position after the sort in open. Only a page with a cached reader is unloaded, and removing
	 * its cache entry makes that ContentReader throw IllegalStateException on any later call.
	 */
	public void releaseReader(int page){
		if( packageHandle == 0 || page < 1 || page > getPageCount(packageHandle))
			return;
		
		if( !readerCache.containsKey(page))
			return;
		
		Page target = (Page)pages.get(page - 1);

		unloadContentReader(packageHandle, target.getIndex());
		
		readerCache.remove(page);
	}
	
	/**
	 * Only stores the handle; nothing native is created until open, checkContent, getServiceInfo
	 * or getAuthInfo runs.
	 */
	public PackageContent(FileHandle fileHandle) {
		this.fileHandle = fileHandle;
	}
	
	/**
	 * 各種情報の Getter 群
	 */
	public ContentFacade.DataType getContentType(){
		return ( packageHandle == 0 ) ? null :
										CapsuleHelper.toDataType(getDataType(packageHandle));
	}
	
	public int getPageTotal(){
		return ( packageHandle == 0 ) ? 0 :
										getPageCount(packageHandle);
	}
	
	/**
	 * Uses the same lazy create, load and temporary-content steps as getServiceInfo, but returns
	 * the auth info; null when there is no handle or loading fails.
	 */
	public CapsuleInfoForAuth getAuthInfo(){
		if( packageHandle == 0 && fileHandle != null && fileHandle.isValid() ){
			packageHandle = createPackage(fileHandle.getPath(), fileHandle);
		}
		
		if( packageHandle == 0 )
			return null;
		
		int error = loadStrage(packageHandle);
		if( error != 0 )
			return null;
		CapsuleContent content;
		
		content = new CapsuleContent(packageHandle);

		CapsuleInfoForAuth auth = content.getCapsuleInfoForAuth();
		content.release();
		
		return auth;
	}
	
	/**
	 * Releases every page's cached reader before close() unloads the package; the finally block
	 * makes this run even if super.finalize() throws.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			super.finalize();
		} finally {
			// content reader をすべて解放
			for(int i = 1; i <= pages.size(); ++i){
				releaseReader(i);
			}
			close();
		}
	}

	/**
	 * Creates a package whenever the file handle is valid. A zero handle is reported as
	 * CA_FILE_OPEN_FAIL. A nonzero load code is reported as-is after closeIfNotRetained, so a
	 * retained package stays open even though loading failed.
	 */
	public void open(){
		
		if( fileHandle != null && fileHandle.isValid() ){
			packageHandle = createPackage(fileHandle.getPath(), fileHandle);
		}
		
		if( packageHandle == 0 ){
			if( handler != null ){
				// CApsuleHelper をつかってなんとかする
				handler.handle(new ValleRexError(ValleRexError.CA_FILE_OPEN_FAIL, CapsuleHelper.getErrorMessage(ValleRexError.CA_FILE_OPEN_FAIL)), null);
			}
			return;
		}
		
		int error = loadStrage(packageHandle);
		if( error == 0 ){
			// 合格
			int pageTotal = getPageCount(packageHandle);
			// Storage index i becomes Page(itemPath, i); after sorting, list position may differ
			// from i, which is why readers look up Page.getIndex().
			for( int i = 0; i < pageTotal; i++ ){
				String itemPath = getStorageFileName(packageHandle, i);
				
				pages.add(new Page(itemPath, i));
			}
			
			// ソートしておこう
			Collections.sort(pages);
		
			// The setters run before load() so the content already has service info, activity,
			// handler and keep-open flag while loading.
			content = new CapsuleContent(packageHandle);
			
			// サービス情報をセットし
			content.setServiceInfo(serviceInfo);
			
			// activity をセットする
			content.setActivity(activity);
			
			// handler もせっとしとく
			content.setHandler(handler);
			
			// 閉じない設定
			content.setKeepOpen(retainContent);
			
			// ロード操作！
			content.load();
		}else{
			// 不合格！
			// パッケージを閉じる
			closeIfNotRetained();
			
			if( handler != null ){
				// CapsuleHelper をつかってなんとかする
				handler.handle(new ValleRexError(error, CapsuleHelper.getErrorMessage(error)), null);
			}
			return;
		}
	}

	/**
	 * Unlike getServiceInfo, this creates a package whenever the file handle is valid, even if a
	 * handle is already held. Returns false on a zero handle or a load error.
	 */
	public boolean checkContent(){

		if( fileHandle != null && fileHandle.isValid() ){
			packageHandle = createPackage(fileHandle.getPath(), fileHandle);
		}
		
		if( packageHandle == 0 )
			return false;
		
		int error = loadStrage(packageHandle);
		if( error != 0 )
			return false;
		
		CapsuleContent content;
		
		content = new CapsuleContent(packageHandle);

		boolean result = content.removeLicense();
		
		content.release();

		return result;
	}
	
	/**
	 * A second call returns early because the handle is zeroed. The license store is released
	 * before the package is unloaded, and clearing readerCache makes every outstanding
	 * ContentReader throw.
	 */
	public void close(){
		if( packageHandle == 0 )
			return;

		//閉じた通知を流す
		if( content != null ){
			content.releaseLicenseStore();
		}
		
		unloadPackage(packageHandle);
		packageHandle = 0;
		
		//連続出力したリーダーをすべてクリアーする
		readerCache.clear();
	}
	
	public void closeIfNotRetained(){
		// コンテントを保持しない設定であれば close する
		if( !retainContent ){
			close();
		}
	}
	
	/**
	 * JNI のインポート
	 */
	private native int loadStrage(long packageHandle);
	private native String getStorageFileName(long packageHandle, int index);
	private native int getPageCount(long packageHandle);
	private native void unloadPackage(long packageHandle);
	private native String getDataType(long packageHandle);
	private native String getFileName(long packageHandle);
	private native String getContentName(long packageHandle);
	private native long createPackage(String key, FileHandle fileHandle);
	/**
	 * Reports failure through errorCode, not the return value, which is why getReader checks the
	 * code.
	 */
	private native long getContentReader(long packageHandle, int contentIndex, int memorySize, CapsuleErrorCode errorCode);
	private native void unloadContentReader(long packageHandle, int index);

	/**
	 * Synchronized on this object. Valid pages run from 1 to getPageCount; with 3 pages,
	 * getReader(2) uses pages.get(1).getIndex(). Repeat calls return the cached instance, so all
	 * callers share one read position.
	 */
	public synchronized ContentReader getReader(int page){
		if( packageHandle == 0 )
			return null;

		if( page < 1 || page > getPageCount(packageHandle))
			return null;
		
		if( readerCache.containsKey(page)){
			// キャッシュを返す
			return (ContentReader)readerCache.get(page);
		}
		
		Page target = (Page)pages.get(page - 1);
		
		CapsuleErrorCode errorCode = new CapsuleErrorCode();
		// On a nonzero error code the failure is logged and null is returned without caching, so a
		// later call tries again.
		long contentReader = getContentReader(packageHandle, target.getIndex(), ValleRexManager.getDRMMemorySize(), errorCode);
		if( errorCode.getCode() != 0 ){
			Logger2.log( "CapsuleJava", "PackageContent#getContentReader return ERROR!!!![" + errorCode.getCode() + "]" );
			return null;
		}
		
		// Passing this as the callback ties the reader's validity to its readerCache entry.
		ContentReader reader = new ContentReader(contentReader, page, this);
		
		// 連続出力をセットする
		readerCache.put(page, reader);
		
		return reader;
	}

	/**
	 * Keyed by 1-based page; true only while getReader's cache entry exists.
	 */
	@Override
	public boolean isEnabled(int page){
		return readerCache.containsKey(page);
	}

}
