package jp.co.ralbedor.android.vallerex.capsule;

import android.app.Activity;

import jp.co.ralbedor.android.vallerex.ValleRexHandlerIF;
import jp.co.ralbedor.android.vallerex.capsule.reader.ContentReader;

/**
 * コンテンツオブジェクトに対するインターフェースを定義するクラス Coversion Capsule and Package.
 * ValleRex SDKではファイルに応じた対応クラスを{@link ContentFacadeFactory}から取り出し処理すること。<br>
 */

public interface ContentFacade {

	/**
	 * データタイプ。
	 */
	public enum DataType {
		/** PDF。 */
		DataTypePDF,
		/** Movie。 */
		DataTypeMovie,
		/** HTML。 */
		DataTypeHTML,
		/**
		 * Implementations such as CapsuleFacade return null rather than DataTypeError when no
		 * content is loaded. Callers of getDataType() must handle both.
		 */
		DataTypeCTOP,
		/** エラー */
		DataTypeError
	};

	/**
	 * 認証に必要なカプセル情報を解析する。
	 * @return 認証に利用する情報。解析できない場合はnull
	 */
	CapsuleInfoForAuth extractCapsuleInfoForAuth();

	/**
	 * サービス情報を解析する。
	 * @return サービス情報。エラー発生時はnull
	 */
	CapsuleServiceInfo extractServiceInfo();
	
	/**
	 * コンテンツのID
	 * @return コンテンツID文字列
	 */
	String getContentId();

	/**
	 * コンテンツのタイトル
	 * @return タイトル文字列
	 */
	String getContentName();
	
	/**
	 * コンテンツを表示するためのReaderを返す。
	 * @param page ページindex
	 * @return 対象ページのReader
	 */
	ContentReader getContentReaderOnPage(int page);
	
	/**
	 * コンテンツのデータタイプ
	 * @return 対応するデータタイプ
	 */
	DataType getDataType();

	/**
	 * ページ数。有効となるコンテンツにおいて、コンテンツ内のページ数
	 * @return ページ数
	 */
	int getPageCount();
	
	/** コンテンツに含まれるポリシーの内、最初のポリシーを返却する
	 * @return ポリシーID/未保持の場合は、null **/
	String getPrimaryPolicyId();
	
	/**
	 * コンテンツロード.
	 * カプセルファイルを解析しコンテンツに必要な項目をロードする。
	 * 不要になった場合には unload() を呼び出す必要がある。
	 * @param serviceInfo サービス情報
	 * @param eventAcceptableActivity コンテンツのUI操作を行うタイミングで処理するActivity。
	 * @param resultHandler 処理結果を通知するハンドラ。nullの場合は通知しない
	 */
	void load(CapsuleServiceInfo serviceInfo, Activity eventAcceptableActivity, ValleRexHandlerIF resultHandler);
	
	/**
	 * ライセンス削除
	 */
	void removeLicense();

	/**
	 * load()実行時のエラーで、コンテンツの情報を破棄しないかを設定する。
	 * @param enabled true:エラー時に破棄しない
	 */
	void setPreserveFileInfoOnLoadError(boolean enabled);
	
	/**
	 * コンテンツのアンロード
	 * 内部で取得しているデータの破棄処理を行う。
	 */
	void unload();
	
	/**
	 * 指定ページ上のコンテンツのアンロード
	 * 内部で取得しているデータの破棄処理を行う。
	 *
	 * @param page ページindex
	 */
	void unloadContentReaderOnPage(int page);
}
