/*
 * Defines the numeric result codes the library reports, plus a small holder pairing one code with
 * a message. Constants are grouped by prefix and numeric band: COMMON and DS in single digits,
 * INIT from 10 to 14, LI from 1 up to 1500, CA from 10001 to 10099, and AR from 20001. Every
 * constant has a distinct value, so a code maps back to exactly one name; any new constant must
 * keep that property.
 */
package jp.co.ralbedor.android.vallerex;

/**
 * Instances simply pair an int with a message; the constructor does not check the int against the
 * constants below, so getErrCode may return any value, and the message may be null.
 */
public class ValleRexError {
    /**
     * Zero is taken only by this constant; no other code here uses it.
     */
    public static final int COMMON_SUCCESS = 0;  // 正常終了
    
    /**
     * Deprecated constants stay public and keep their values so callers that still compare against
     * them compile; reusing 2 or 6 for a new code would make those old comparisons match it.
     */
    @Deprecated
    public static final int DS_ERROR_DIGITAL_SIGUNATURE = 2;
    @Deprecated
    public static final int DS_ERROR_APP_NAME = 6;

    /**
     * The DS codes run from 2 to 6, with 3, 4 and 5 still current.
     */
    public static final int DS_ERROR_DEBUG_LICENSE = 3;  // deviceIDがデバッグライセンスとして登録されていない
    public static final int DS_ERROR_LICENSE = 4;  // ライセンス認証エラー
    public static final int DS_ERROR_FILE_SIZE = 5;  // コンテンツファイルのファイルサイズ不正

    /**
     * INIT codes occupy 10 to 14 consecutively, above the single-digit band and below
     * LI_COMMON_REQUIRED_TO_UPDATE at 100.
     */
    public static final int INIT_ERROR_NO_ACCESS_CODE = 10;
    public static final int INIT_ERROR_NO_CONTEXT = 11;
    public static final int INIT_ERROR_FILE_NOT_FOUND = 12;
    public static final int INIT_ERROR_APK_FILE_NOT_FOUND = 13;
    public static final int INIT_ERROR_NOT_SUPPORT_ABI = 14;
    

    /**
     * CA codes use 100xx values where the tens digit picks the area: 0 for file open, 1 for
     * package, 2 for storage, 3 for auth, 4 for capsule footer, 5 for capsule file info, 6 for
     * capsule service info and 7 for content, with 99 for internal; the units digit numbers errors
     * inside each area.
     */
    public static final int CA_FILE_OPEN_FAIL = 10001; // ファイルオープン失敗
    public static final int CA_PACKAGE_ID_MISMATCH = 10011; // パッカージID不一致
    public static final int CA_PACKAGE_BAD_FORMAT = 10012; // パッケージファイルフォーマット不正
    public static final int CA_STORAGE_ID_MISMATCH = 10021; // ストレージID不一致
    public static final int CA_STORAGE_CRC_FAIL = 10022; // Storage CRCチェックエラー
    public static final int CA_STORAGE_BAD_VERSION = 10023; // Storage バージョン不一致
    public static final int CA_STORAGE_BAD_FORMAT = 10024; // ストレージフォーマット不正
    public static final int CA_AUTH_CANCELED = 10031; // auth キャンセルユーザの操作でキャンセル
    public static final int CA_AUTH_OR_FORMAT_FAILED = 10032; // auth フォーマットエラーまたは認証失敗
    public static final int CA_CAPSULE_FOOTER_BAD_VERSION = 10041; // カプセルフッター バージョン不一致
    public static final int CA_CAPSULE_FOOTER_BAD_FORMAT = 10042; // カプセルフッター フォーマット不正
    /**
     * Service info (1006x) is listed before file info (1005x); source order carries no meaning,
     * only the values do.
     */
    public static final int CA_CAPSULE_SERV_INFO_BAD_VERSION = 10061; // カプセルサービス情報 バージョン不一致
    public static final int CA_CAPSULE_SERV_INFO_BAD_FORMAT = 10062; // カプセルサービス情報 フォーマット不正
    public static final int CA_CAPSULE_FILE_INFO_BAD_VERSION = 10051; // カプセルファイル情報 バージョン不一致
    public static final int CA_CAPSULE_FILE_INFO_BAD_FORMAT = 10052; // カプセルファイル情報 フォーマット不正
    public static final int CA_CONTENT_MMAP_FAIL = 10071; // ファイルマッピングエラー
    public static final int CA_CONTENT_DECOMPRESS_FAIL = 10072; // 展開エラー
    public static final int CA_CONTENT_CRYPTO_FAIL = 10073; // 暗号化エラー
    public static final int CA_CONTENT_CRC_FAIL = 10074; // コンテンツCRCチェックエラー
    /**
     * 10075 is deprecated but still reserved within the content band.
     */
    @Deprecated
    public static final int CA_FAILED_CREATE_CONTENT_READER = 10075; // CypherContentReaderの生成失敗
    /**
     * 10099 sits at the top of the CA band as the catch-all instead of following 10075.
     */
    public static final int CA_INTERNAL_ERROR = 10099; // CypherAccessライブラリ内部エラー


    /**
     * AR codes count up from 20001 with no gaps, well apart from the CA band.
     */
    public static final int AR_DEBUGGER_ATTACHED = 20001;  // デバッガー接続エラー
    public static final int AR_MODIFIED_DETECTED = 20002;  // SOファイル改ざん検知エラー
    public static final int AR_ROOTED_DETECTED = 20003;  // ルート化検知エラー
    public static final int AR_EMULATOR_DETECTED = 20004;  // エミュレータ検知エラー
    public static final int AR_REVERSE_ENGINEER_TOOL_DETECTED = 20005;  // リバースエンジニア検知エラー


    /**
     * This code takes 1, so among the low numbers 0 through 14 the prefix cannot be inferred from
     * range alone; look values up by exact match.
     */
    @Deprecated
    public static final int LI_COMMON_NOT_ENOUGH_MEMORY           = 1;  // メモリ不足
    public static final int LI_COMMON_REQUIRED_TO_UPDATE          = 100;  // ライブラリアップデートが必要


    /**
     * 550 to 555 are deprecated; 556 to 559 are the current authorization failures, one per check
     * kind: service ID, content ID, commodity ID and auth type.
     */
    @Deprecated
    public static final int LI_SERVICE_NOT_READY                  = 550;    // サービス準備エラー
    @Deprecated
    public static final int LI_SERVICE_STARTING_FAILED            = 551;    // サービス開始エラー
    @Deprecated
    public static final int LI_SERVICE_ERROR                      = 552;    // サービスエラー
    @Deprecated
    public static final int LI_SERVICE_COMM_ERROR                 = 553;    // サービス通信エラー
    @Deprecated
    public static final int LI_SERVICE_SUPPORT_PROGRAM_ERROR      = 554;    // サービス補助プログラムエラー
    @Deprecated
    public static final int LI_SERVICE_SUPPORT_PROGRAM_COMM_ERROR = 555;    // サービス補助プログラム通信エラー
    public static final int LI_AUTH_ERROR_SERVICE_ID              = 556;    // サービスIDユーザによるサービスの使用が許可されていない
    public static final int LI_AUTH_ERROR_CONTENT_ID              = 557;    // コンテントIDコンテンツの使用が許可されていない
    public static final int LI_AUTH_ERROR_COMMODITY_ID            = 558;    // コマーシャルIDユーザによるコンテンツの使用が許可されていない
    public static final int LI_AUTH_ERROR_AUTH_TYPE               = 559;    // 認証種別認証種別の使用が許可されていない


    /**
     * File codes 400 to 406 are all deprecated; in source 401 is listed ahead of 400.
     */
    @Deprecated
    public static final int LI_FILE_BAD_PATH                      = 401;    // 不正パス
    @Deprecated
    public static final int LI_FILE_NOT_FOUND                     = 400;    // ファイルなし
    @Deprecated
    public static final int LI_FILE_ACCESS_DENIED                 = 402;    // アクセス不許可
    @Deprecated
    public static final int LI_FILE_SHARING_VIOLATION             = 403;    // 共有違反
    @Deprecated
    public static final int LI_FILE_LOCK_VIOLATION                = 404;    // ロック違反
    @Deprecated
    public static final int LI_FILE_DISK_FULL                     = 405;    // ディスク容量不足
    @Deprecated
    public static final int LI_FILE_HARD_IO                       = 406;    // 入出力エラー

    /**
     * Communication codes use 500 to 511 with gaps; only 508 and 511 remain current.
     */
    @Deprecated
    public static final int LI_COMM_OFFLINE_MODE                  = 500;    // オフラインモード
    public static final int LI_COMM_PROXY_AUTH_FAILED             = 511;   // プロキシ認証エラー
    public static final int LI_COMM_INVALID_SERVER_RESPONSE       = 508;   // サーバ証明書検証失敗
    @Deprecated
    public static final int LI_COMM_BAD_PROXY_SETTINGS            = 504;   // プロキシ設定不正
    @Deprecated
    public static final int LI_COMM_RECEIVE_ERROR                 = 503;    // 受信エラー
    @Deprecated
    public static final int LI_COMM_REQUEST_ERROR                 = 502;    // リクエストエラー


    /**
     * Internal codes use 200 as the general case and 210 to 213 for specific failures.
     */
    public static final int LI_INTERNAL_ERROR                     = 200;    // 内部エラー
    public static final int LI_INTERNAL_CRYPTO_FAILED             = 210;    // 暗号化エラー
    public static final int LI_INTERNAL_XML_CREATION_FAILED       = 211;    // XML生成エラー
    public static final int LI_INTERNAL_INVALID_HELLO_VERSION     = 212;
    public static final int LI_INTERNAL_HELLO_VERYFY_FAILED       = 213;


    /**
     * Content file codes span 1214 to 1219 and are listed out of numeric order; 1217, 1218 and
     * 1219 are deprecated.
     */
    public static final int LI_FILE_CONTENT_CREATION_FAILED       = 1214;    // コンテントファイル生成失敗
    public static final int LI_FILE_CONTENT_OPEN_FAILED           = 1215;   // コンテントファイルオープン失敗
    @Deprecated
    public static final int LI_FILE_CONTENT_FILE_OPERATION_FAILED = 1217;   // コンテントファイル操作失敗
    @Deprecated
    public static final int LI_FILE_CONTENT_BROKEN                = 1218;    // コンテントファイルデータ破損
    public static final int LI_FILE_CONTENT_NOT_FOUND = 1216;    // コンテントファイル無し
    @Deprecated
    public static final int LI_FILE_CONTENT_OPERATION_FAILED      = 1219;   // コンテントファイル操作エラー

    /**
     * License file codes span 1226 to 1246, with 1235 and 1245 unassigned; this first group covers
     * open, create, missing, broken and operation failures.
     */
    public static final int LI_FILE_LICENSE_OPEN_FAILED              = 1228;   // ライセンスファイルオープン失敗
    public static final int LI_FILE_LICENSE_CREATION_FAILED          = 1226;   // ライセンスファイル生成失敗
    public static final int LI_FILE_LICENSE_NOT_FOUND                = 1229;   // ライセンスファイル無し
    public static final int LI_FILE_LICENSE_BROKEN                   = 1231;   // ライセンスファイルデータ破損
    public static final int LI_FILE_LICENSE_FILE_OPERATION_FAILED    = 1230;    // ライセンスファイル操作エラー
    public static final int LI_FILE_LICENSE_OPERATION_FAILED         = 1232;   // ライセンスファイル操作エラー
    @Deprecated
    public static final int LI_FILE_LICENSE_FULL                     = 1233;   // ライセンスファイル容量不足
    @Deprecated
    public static final int LI_FILE_LICENSE_ALREDY_EXISTS            = 1234;   // ライセンスオブジェクト重複エラー

    /**
     * 1227 and 1236 to 1238 are deprecated and kept only as reserved values.
     */
    @Deprecated
    public static final int LI_FILE_LICENSE_UPDATE_FAILED            = 1227;   // ライセンス更新失敗
    @Deprecated
    public static final int LI_FILE_LICENSE_USE_FAILED               = 1236;   // ライセンス使用失敗
    @Deprecated
    public static final int LI_FILE_LICENSE_CANCEL_FAILED            = 1237;   // ライセンスキャンセル失敗
    @Deprecated
    public static final int LI_FILE_LICENSE_DELETE_FAILED            = 1238;  // ライセンス削除失敗

    /**
     * Current license state codes run 1239 to 1244, with 1239 listed after 1243 in source.
     */
    public static final int LI_FILE_LICENSE_NOT_EFFECTIVE            = 1240;   // ライセンス有効期限到達
    public static final int LI_FILE_LICENSE_EXPIRED                  = 1241;   // ライセンス期限切れ
    public static final int LI_FILE_LICENSE_NOT_ACTIVE               = 1242;   // ライセンスが無効
    public static final int LI_FILE_LICENSE_BAD_CURRENT_TIME         = 1243;    // ライセンスロールトランケートエラー
    public static final int LI_FILE_LICENSE_NO_CREDITS               = 1239;  // ライセンス使用回数無し
    public static final int LI_FILE_LICENSE_NOT_LICENSED_USER        = 1244;   // ライセンス所有者以外によるアクセス失敗
    @Deprecated
    public static final int LI_FILE_LICENSE_UNAVAILABLE_AUTHTYPE     = 1246;  // 認証種類に対して無効なライセンス


    /**
     * Policy file codes use 1220 to 1225, between the content and license file bands; the last
     * three are deprecated.
     */
    public static final int LI_FILE_POLICY_CREATION_FAILED        = 1220;    // ポリシーファイル生成失敗
    public static final int LI_FILE_POLICY_OPEN_FAILED            = 1221;   // ポリシーファイルオープン失敗
    public static final int LI_FILE_POLICY_NOT_FOUND              = 1222;   // ポリシーファイル無し
    @Deprecated
    public static final int LI_FILE_POLICY_FILE_OPERATION_FAILED  = 1223;   // ポリシーファイル操作エラー
    @Deprecated
    public static final int LI_FILE_POLICY_BROKEN                 = 1224;    // ポリシーファイルデータ破損
    @Deprecated
    public static final int LI_FILE_POLICY_OPERATION_FAILED       = 1225;   // ポリシーオペレーションエラー


    /**
     * Service file codes use 1207 to 1212, the lowest of the twelve-hundreds; 1213 is unassigned.
     */
    public static final int LI_FILE_SERVICE_CREATION_FAILED       = 1207;    // サービスファイル生成失敗
    public static final int LI_FILE_SERVICE_OPEN_FAILED           = 1208;   // サービスファイルオープン失敗
    public static final int LI_FILE_SERVICE_NOT_FOUND             = 1209;    // サービスファイル無し
    public static final int LI_FILE_SERVICE_FILE_OPERATION_FAILED = 1210;    // サービスファイル操作エラー
    @Deprecated
    public static final int LI_FILE_SERVICE_BROKEN                = 1211;    // サービスファイルデータ破損
    @Deprecated
    public static final int LI_FILE_SERVICE_OPERATION_FAILED      = 1212;    // サービスオペレーションエラー

    
    /**
     * HUK and HIF file codes use 1300 to 1303, alternating creation and open.
     */
    public static final int LI_HUK_FILE_CREATION_FAILED           = 1300;  // HUKファイル書き込み失敗
    public static final int LI_HUK_FILE_OPEN_FAILED               = 1301;  // HUKファイルオープン失敗
    public static final int LI_HIF_FILE_CREATION_FAILED           = 1302;  // HIFファイル生成失敗
    public static final int LI_HIF_FILE_OPEN_FAILED               = 1303;  // HIFファイルオープン失敗

    
    /**
     * Device file codes use 1400 to 1402.
     */
    public static final int LI_FILE_DEVICE_CREATION_FAILED        = 1400;    // deviceファイル生成失敗
    public static final int LI_FILE_DEVICE_OPEN_FAILED            = 1401;   // deviceファイルオープン失敗
    public static final int LI_FILE_DEVICE_NOT_FOUND              = 1402;  // deviceファイル無し

    
    /**
     * 1500 stands alone in its band.
     */
    public static final int LI_FILE_UNRECOVERABLE_KEY             = 1500;   // 復号失敗（キーエラー）

 
    /**
     * Auth server codes use 623 to 629, directly after the license server run ending at 621; 627
     * carries the LICSVR prefix despite sitting in this run.
     */
    public static final int LI_AUTHSVR_NOT_PURCHASE               = 623;   // エンドユーザーはコンテント使用権を購入していない
    public static final int LI_AUTHSVR_ERROR                      = 624;   // サーバ内部エラー
    public static final int LI_AUTHSVR_CONNECTION_FAILED          = 625;   // 認証サーバ接続エラー
    public static final int LI_AUTHSVR_BAD_RESPONSE               = 626;   // 認証サーバからの応答形式不正
    public static final int LI_LICSVR_ERROR                       = 627;   // サーバ内部エラー(ライセンス発見エラー)
    public static final int LI_AUTHSVR_UNSUPPORTED_STATUS_CODE    = 628;   // 認証サーバの未サポートステータスコード
    public static final int LI_AUTHSVR_BAD_HTTP_STATUS            = 629;   // ライセンスサーバの500・2xx以外ステータスコード応答

    
    /**
     * License server codes use 600 to 621 plus 639 and 643, skipping 608 to 612; they are listed
     * out of numeric order, so check the whole 600s for a free value before adding one.
     */
    public static final int LI_LICSVR_NAME_NOT_RESOLVED           = 602;   // ライセンスサーバ名解決エラー
    public static final int LI_LICSVR_PARSING_FAILED              = 606; // 契約者の購入したライセンスとリクエストとの間で一致しない項目が存在します
    public static final int LI_LICSVR_NON_EXISTENT_USERID         = 607;   // 契約者IDが存在しない
    public static final int LI_LICSVR_MAX_PC                      = 614;   // 最大PC台数上限に達した
    public static final int LI_LICSVR_MAX_ISSUE_CREDITS           = 615;   // 最大累計発行数上限に達した
    public static final int LI_LICSVR_ISSUE_BEFORE_START          = 616;   // 発行可能期限内ではない(期限前)
    public static final int LI_LICSVR_ISSUE_AFTER_END             = 617;   // 発行可能期限内ではない(期限後)
    public static final int LI_LICSVR_COMMODITYINFO_NOT_FOUND     = 618;
    
    public static final int LI_LICSVR_NOT_PURCHASE                = 619;  // エンドユーザによる購入前のライセンス要求
    public static final int LI_LICSVR_FOR_OTHER_CONTENT           = 620;  // 所持ライセンスとコンテント購入済みライセンスが異なる(要Policyファイル再作成)
    public static final int LI_LICSVR_NON_EXISTENT_LICENSEID      = 605;  // 使用中の両ライセンス不存在による再取得
    public static final int LI_LICSVR_UNALLOWABLE_TIMELAG         = 621;  // ライセンス取得→コンテント使用権レスポンス送信までの時間差が許容範囲外
    public static final int LI_LICSVR_LICENSE_NOT_AVAILABLE       = 613;   // ライセンス確認対象である内容のライセンスID等がライセンスサーバーから返却されていない
    public static final int LI_LICSVR_OUT_OF_TERM                 = 639;   // ライセンス契約期間外
    public static final int LI_LICSVR_BAD_HTTP_STATUS             = 604;    // ライセンスサーバの200以外ステータスコード応答
    public static final int LI_LICSVR_INET_ERROR                  = 603;    // ライセンスサーバ接続エラー（タイムアウト以外）
    public static final int LI_LICSVR_TIMEOUT                     = 600;    // ライセンスサーバタイムアウトエラー
    public static final int LI_LICSVR_CANNOT_CONNECT              = 601;    // ライセンスサーバに接続できない
    public static final int LI_LICSVR_FORBIDDEN_PLATFORM          = 643;   // 未サポートの端末からコンテント使用国が行われたことを表現
    
    /**
     * Direct auth server codes form the contiguous run 701 to 707.
     */
    public static final int LI_AUTHSVR_DIRECT_BAD_PARAMETER       = 701;   // パラメータ不正
    public static final int LI_AUTHSVR_DIRECT_NOT_PURCHASE        = 702;   // エンドユーザーはコンテント使用権を購入していない
    public static final int LI_AUTHSVR_DIRECT_MAX_ISSUE_CREDITS   = 703;   // 発行可能累得数が上限に達した
    public static final int LI_AUTHSVR_DIRECT_MAX_PC              = 704;   // 最大PC台数上限に達した
    public static final int LI_AUTHSVR_DIRECT_ISSUE_BEFORE_START  = 705;   // 発行可能期限内ではない(期限前)
    public static final int LI_AUTHSVR_DIRECT_ISSUE_AFTER_END     = 706;   // 発行可能期限内ではない(期限後)
    public static final int LI_AUTHSVR_DIRECT_ERROR              = 707;   // サーバ内部エラー

	/**
	 * Set once in the constructor and never changed, since the class has no setters.
	 */
	private int errCode;
	private String errMessage;


	/**
	 * Stores both arguments exactly as given, without validation.
	 */
	public ValleRexError(int errCode, String errMessage) {
		this.errCode = errCode;
		this.errMessage = errMessage;
	}
	
	
	public int getErrCode() {
		return errCode;
	}


	public String getErrMessage() {
		return errMessage;
	}

}
