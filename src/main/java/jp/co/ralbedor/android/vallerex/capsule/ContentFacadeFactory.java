/*
 * Chooses a ContentFacade for a local file or URI. Both public overloads funnel into one method
 * that wraps the source in a LocalFileHandle, checks the handle is valid, and asks two native
 * probes whether it is a capsule or a package. The result is null when JNI is switched off, the
 * input is null, the handle is invalid, or neither probe matches.
 */
package jp.co.ralbedor.android.vallerex.capsule;

import pkg.PackageFacade;

import android.net.Uri;

import log.Logger2;

import java.io.File;

import jp.co.ralbedor.android.vallerex.ValleRexManager;
import jp.co.ralbedor.android.vallerex.FileHandle;
import jp.co.ralbedor.android.vallerex.LocalFileHandle;
import jp.co.ralbedor.android.vallerex.capsule.cap.CapsuleFacade;

/**
 * ContentFacadeのインスタンスを作成するファクトリークラス。Conversion Capsule and Package.<br>
 */
public class ContentFacadeFactory {

	/**
	 * ファイルから、カプセル/パッケージを検知してContentFacadeのインスタンスを返却する。<br>
	 *
	 * @param sourceFile 読み込み元ファイル
	 * @return 対応するContentFacade。対応しない場合はnull
	 */
	public static ContentFacade createContentFacade(File sourceFile) {
		return createFacadeFromObject(sourceFile);
	}

	/**
	 * URIから、カプセル/パッケージを検知してContentFacadeのインスタンスを返却する。<br>
	 *
	 * @param sourceUrl 読み込み元URI
	 * @return 対応するContentFacade。対応しない場合はnull
	 */
	public static ContentFacade createContentFacade(Uri sourceUrl) {
		return createFacadeFromObject(sourceUrl);
	}

	private ContentFacadeFactory() {
	}

	private static ContentFacade createFacadeFromObject(Object obj) {
		// JNI を利用しない場合は null を返却する。
		Logger2.debug("createContentFacade: isUse[" + ValleRexManager.isUseJni() + "]");
		if (!ValleRexManager.isUseJni() || obj == null) {
			return null;
		}

		FileHandle fh;
		// 受け入れファイル情報からファイルハンドルを生成する
		if (obj instanceof File) {
			fh = new LocalFileHandle((File) obj);
		} else if (obj instanceof Uri) {
			fh = new LocalFileHandle((Uri) obj);
		} else {
			return null;
		}
		
		// ファイルハンドルが有効である事を確認
		if (!fh.isValid()) {
			return null;
		}
		
		// The capsule probe runs first, so a file that both probes would accept becomes a
		// CapsuleFacade. The package probe also receives the handle's path.
		if (isCapsuleContent(fh)) {
			// カプセルの機能のインスタンスを返す
			return new CapsuleFacade(fh);
		}
		
		if (isPackageContent(fh.getPath(), fh)) {
			// パッケージの機能のインスタンスを返す
			return new PackageFacade(fh);
		}
		
		return null;
	}
	
	private static native boolean isCapsuleContent(FileHandle fileHandle);
	
	private static native boolean isPackageContent(String path, FileHandle fileHandle);

}
