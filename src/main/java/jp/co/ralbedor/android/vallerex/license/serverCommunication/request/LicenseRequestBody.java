package jp.co.ralbedor.android.vallerex.license.serverCommunication.request;

import android.text.TextUtils;

import app.license2.LicenseRequestParams;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.co.ralbedor.android.vallerex.ValleRexManager;

import jp.co.ralbedor.android.vallerex.license.UserAgent;

import vallerex.device.DateFormats;
import vallerex.device.TextUtils2;

import log.Logger2;

/**
 * ライセンス要求をシリアライズするクラスです。
 */
public class LicenseRequestBody extends ServiceRequestBody {
	
	/** ライセンス要求種別 */
	public enum RequestType { issue, confirm, authurl }
	
	/** ライセンス要求パラメータのリスト */
	private List licenses;
	/** 一意のマシンID */
	private String uniqueMachineId;
	/** 現在のリビジョン */
	private String deviceIdRevision;
	/** 日付 */
	private Date date;
	/** Google Play Device ID */
	private String googlePlayDeviceId;
	/** Client Specific Info GET ID */
	private String clientSpecInfoGetId;
	/** ライセンス要求種別 */
	private RequestType type;
	/** 事前に認証するか */
	private boolean authBeforeIssue;
	/** オフライン認証モード */
	private boolean offlineAuth;
	
	
	/**
	 * コンストラクタ
	 * 
	 * @param licenseRequestType ライセンス要求種別
	 */
	public LicenseRequestBody(RequestType licenseRequestType) {
		// The type is fixed at construction. It selects the reqtype text and which elements
		// serialize writes.
		type = licenseRequestType;
		authBeforeIssue = false;
		offlineAuth = false;
	}
	
	
	/**
	 * 次の形式のXML文字列を生成する。
	 * <pre>
	 * &lt;name&gt;アプリケーション名&lt;/name&gt;
	 * &lt;versionname&gt;バージョン名&lt;/versionname&gt;
	 * &lt;versionnumber&gt;バージョン番号&lt;/versionnumber&gt;
	 * </pre>
	 * 
	 * @return XML文字列
	 */
	private static String buildAppInfo() {
		// アプリケーションに関するXMLを構築する。
		StringBuilder builder = new StringBuilder();
		
		// アプリケーション名を追加する。
		builder.append(TextUtils2.toXmlElement("name", UserAgent.getCdataAppName()));
		// バージョン名を追加する。
		builder.append(TextUtils2.toXmlElement("versionname", UserAgent.getCdataAppVersionName()));
		// バージョン番号を追加する。
		builder.append(TextUtils2.toXmlElement("versionnumber", Integer.toString(UserAgent.getAppVersionNumber())));
		
		// XMLを返す。
		return builder.toString();
	}
	
	
	/**
	 * リクエスト種別に応じた文字列を返す。
	 * 
	 * @return リクエスト種別の文字列
	 */
	private String getRequestTypeName() {
		// authurl goes on the wire as "get", not under its enum name.
		if (type == RequestType.issue) {
			return "issue";
		} else if (type == RequestType.confirm) {
			return "confirm";
		} else if (type == RequestType.authurl) {
			return "get";
		} else {
			return null;
		}
	}
	
	
	/**
	 * ライブラリ情報を保持したXML文字列を生成する。
	 * <pre>
	 * 次の形式のXML文字列を生成する。
	 * &lt;name&gt;ライブラリ名&lt;/name&gt;
	 * &lt;version&gt;バージョン&lt;/version&gt;
	 * </pre>
	 * 
	 * @return ライブラリ情報XML文字列
	 */
	private static String buildLibraryInfo() {
		// ライブラリに関するXMLを構築する。
		StringBuilder builder = new StringBuilder();
		
		// ライブラリ名を追加する。
		builder.append(TextUtils2.toXmlElement("name", "CypherGuard SDK"));
		// バージョンを追加する。
		builder.append(TextUtils2.toXmlElement("version", ValleRexManager.getVersion()));
				
		// XMLを返す。
		return builder.toString();
	}

	
	/**
	 * ネイティブライブラリメソッド。
	 * 
	 * @param model 端末のモデル名
	 * @return 送信するモデル名
	 */
	private native String getExtraModel(String model);
	
	
	/**
	 * 次の形式のXML文字列を生成する。
	 * <pre>
	 * &lt;license&gt;
	 *   &lt;contentid&gt;コンテンツID 1&lt;/contentid&gt;
	 *   &lt;licenseid&gt;ライセンスID 1&lt;/licenseid&gt;
	 * &lt;/license&gt;
	 * &lt;license&gt;
	 *   &lt;contentid&gt;コンテンツID 2&lt;/contentid&gt;
	 *   &lt;licenseid&gt;ライセンスID 2&lt;/licenseid&gt;
	 * &lt;/license&gt;
	 * </pre>
	 * 
	 * @return ライセンスXML文字列
	 */
	private String buildConfirmLicenses() {
		// ライセンス情報のXMLを構築する。
		StringBuilder builder = new StringBuilder();
		
		// Confirm tests only for null, so an empty content or license ID is still written as an
		// empty element. Issue skips empty values as well.
		for (Iterator iterator = licenses.iterator(); iterator.hasNext(); ) {
			// 各ライセンスのXMLの開始を追加する。
			builder.append("<license>");
			// 引数のライセンス情報を取得する。
			LicenseRequestParams params = (LicenseRequestParams)iterator.next();
			// コンテンツIDがセットされている場合、
			if (params.getUserId() != null) {
				// コンテンツIDを追加する。
				builder.append(TextUtils2.toXmlElement("contentid", params.getUserId()));
			}
			// ライセンスIDがセットされている場合、
			if (params.getDeviceId() != null) {
				// ライセンスIDを追加する。
				builder.append(TextUtils2.toXmlElement("licenseid", params.getDeviceId()));
			}
			// 各ライセンスのXMLの終わりを追加する。
			builder.append("</license>");
		}
		
		return builder.toString();
	}
	
	
	/**
	 * 次の形式のXML文字列を生成する。
	 * <pre>
	 * &lt;license&gt;
	 *   &lt;contentid&gt;コンテンツID 1&lt;/contentid&gt;
	 *   &lt;policyid&gt;ポリシーID 1&lt;/policyid&gt;
	 *   &lt;authbeforeissue/&gt;
	 * &lt;/license&gt;
	 * &lt;license&gt;
	 *   &lt;contentid&gt;コンテンツID 2&lt;/contentid&gt;
	 *   &lt;licenseid&gt;ライセンスID 2&lt;/licenseid&gt;
	 *   &lt;authbeforeissue/&gt;
	 * &lt;/license&gt;
	 * </pre>
	 * 
	 * @return ライセンスXML文字列
	 */
	private String buildIssueLicenses() {
		// ライセンス情報のXMLを構築する。
		StringBuilder builder = new StringBuilder();
		
		// Each list entry becomes one license element, and the same authbeforeissue flag is added
		// to every one of them.
		for (Iterator iterator = licenses.iterator(); iterator.hasNext(); ) {
			// 各ライセンスのXMLの開始を追加する。
			builder.append("<license>");
			// 引数のライセンス情報を取得する。
			LicenseRequestParams params = (LicenseRequestParams)iterator.next();
			// コンテンツIDがセットされている場合、
			if (!TextUtils.isEmpty(params.getUserId())) {
				// コンテンツIDを追加する。
				builder.append(TextUtils2.toXmlElement("contentid", params.getUserId()));
			}
			// ポリシーIDがセットされている場合、
			if (!TextUtils.isEmpty(params.getCommodityId())) {
				// ポリシーIDを追加する。
				builder.append(TextUtils2.toXmlElement("policyid", params.getCommodityId()));
			}
			// ライセンスIDをセットされている場合、
			if (!TextUtils.isEmpty(params.getDeviceId())) {
				// ライセンスIDを追加する。
				builder.append(TextUtils2.toXmlElement("licenseid", params.getDeviceId()));
				// A license ID takes precedence: userid and password are sent only when it is
				// empty.
				Logger2.debug("LicenseRequestBody", "LicSvrRequestParams LicenseId:\"" + params.getDeviceId() + "\"");
			} else if (!TextUtils.isEmpty(params.getProductName())) {
				// ライセンスIDが無い場合は、ユーザIDがセットされていればユーザIDを追加する。
				builder.append(TextUtils2.toXmlElement("userid", TextUtils2.escapeXml(params.getProductName())));
				Logger2.debug("LicenseRequestBody", "LicSvrRequestParams UserId:\"" + TextUtils2.escapeXml(params.getProductName() + "\""));
				// パスワードがセットされている場合、パスワードを追加する。
				if (!TextUtils.isEmpty(params.getScheme())) {
					// A password is only sent together with a user ID. userid and password pass
					// through escapeXml before toXmlElement; other values are passed unchanged.
					builder.append(TextUtils2.toXmlElement("password", TextUtils2.escapeXml(params.getScheme())));
					// パスワードの値はログに出力しない。
					Logger2.debug("LicenseRequestBody", "LicSvrRequestParams Password:\"****\"");
				}
			}
			// 事前認証がセットされている場合、
			if (authBeforeIssue) {
				// 事前認証を追加する。
				builder.append("<authbeforeissue/>");
			}
			// 各ライセンスのXMLの終わりを追加する。
			builder.append("</license>");
		}
		
		return builder.toString();
	}
	
	
	@Override
	public String serialize() {
		// シリアライズした文字列を保存する。
		StringBuilder builder = new StringBuilder();
		
		// This override writes the whole body itself instead of calling super.serialize, so the
		// service ID ends up wrapped in serviceinfo.
		builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		
		// ヘッダとしての <reqbody> を追加する。
		builder.append("<reqbody>");
		// 認証IDとサービス情報を追加する。
		builder.append(TextUtils2.toXmlElement("authid", "YOUR_AUTH_ID"));
		builder.append(TextUtils2.toXmlElement("serviceinfo", super.buildServiceInfo()));
		// ライセンス要求種別を追加する。
		builder.append(TextUtils2.toXmlElement("reqtype", getRequestTypeName()));
		
		// authurl carries only the first entry's content ID, with no machine ID or date. The list
		// must hold at least one entry, or get(0) throws IndexOutOfBoundsException. The other
		// types send the date in GMT as yyyy/MM/dd HH:mm:ss.
		if (type == RequestType.authurl) {
			// URLリクエスト用コンテンツIDを取得して、
			String contentid = ((LicenseRequestParams)licenses.get(0)).getUserId();
			// URLリクエスト用コンテンツIDを追加する。
			builder.append(TextUtils2.toXmlElement("authurl", TextUtils2.toXmlElement("contentid", contentid)));
		} else {
			// 一意のマシンIDを追加する。	
			builder.append(TextUtils2.toXmlElement("uniquemachineid", uniqueMachineId));
			// 日付を追加する。
			builder.append(TextUtils2.toXmlElement("currentdate", DateFormats.formatGmt("yyyy/MM/dd HH:mm:ss", date)));
			
			// Only issue adds the revision and the user agent. When authBeforeIssue is set and the
			// first entry's getLibraryName is non-empty, it also adds a publickeypin built from
			// that first entry alone.
			if (type == RequestType.issue) {
				// 現在のリビジョンを追加する。
				builder.append(TextUtils2.toXmlElement("deviceidrevision", deviceIdRevision));
				// Google Play Device IDを追加する。
				if (googlePlayDeviceId != null) {
					// Omitted only when null; an empty string is still written as an empty
					// element.
					builder.append(TextUtils2.toXmlElement("googleplaydeviceid", googlePlayDeviceId));
				}
				// オフライン認証を追加する。
				if (offlineAuth) {
					builder.append("<offlineauth/>");
				}
				// ライセンス情報を追加する。
				builder.append(TextUtils2.toXmlElement("licenses", buildIssueLicenses()));
				
				// アプリライブラリ情報を追加する。
				builder.append(TextUtils2.toXmlElement("useragent", buildUserAgent()));

				// リクエストタイプがISSUEの場合、公開鍵のPIN情報を追加する。
				LicenseRequestParams params = (LicenseRequestParams)licenses.get(0);
				// 事前認証フラグが真で、SPKI値が空でない場合、
				if (authBeforeIssue && !TextUtils2.isEmptyOrZero(params.getLibraryName())) {
					// <publickeypin> タグ
					builder.append("<publickeypin>");
					// 使用するアルゴリズム
					builder.append(TextUtils2.toXmlElement("algorithm", params.getLibraryVersion()));
					// pinのSPKI情報
					builder.append(TextUtils2.toXmlElement("spki", params.getLibraryName()));
					// </publickeypin> タグ
					builder.append("</publickeypin>");
				}
			} else if (type == RequestType.confirm) {
				// ライセンス情報を追加する。
				builder.append(TextUtils2.toXmlElement("licenses", buildConfirmLicenses()));
				// Client Specific Info IDを追加する。
				if (clientSpecInfoGetId != null) {
					// As with googleplaydeviceid, the element is omitted only when the value is
					// null.
					builder.append(TextUtils2.toXmlElement("clientspecinfogetid", clientSpecInfoGetId));
				}
			}
		}	
		
		// ヘッダとしての <reqbody> を終える。
		builder.append("</reqbody>");
		
		// 生成したXML文字列を返す。
		return builder.toString();
	}
	
	
	/**
	 * デバイスIDのリビジョンに値を設定する。
	 * 
	 * @param id デバイスIDのリビジョン
	 */
	public void setDeviceIdRevision(String id) {
		deviceIdRevision = id;
	}
	
	
	/**
	 * 一意のマシンIDに値を設定する。
	 * 
	 * @param id 一意のマシンID
	 */
	public void setUniqueMachineId(String id) {
		uniqueMachineId = id;
	}
	
	
	/**
	 * ライセンス要求パラメータのリストを設定する。
	 * 
	 * @param licenses ライセンス要求パラメータのリスト
	 */
	public void setLicenses(List licenses) {
		// The list is stored by reference and read as LicenseRequestParams when serialize runs, so
		// later changes to the list show up in the request.
		this.licenses = licenses;
	}
	
	
	/**
	 * 日付に値を設定する。
	 * 
	 * @param date 日付
	 */
	public void setDate(Date date) {
		this.date = date;
	}
	
	
	/**
	 * 事前に認証するかに値を設定する。
	 * 
	 * @param authBeforeIssue true ならば事前に認証する。
	 */
	public void setAuthBeforeIssue(boolean authBeforeIssue) {
		this.authBeforeIssue = authBeforeIssue;
	}
	
	
	/**
	 * Google Play Device IDを設定する。
	 * 
	 * @param gpdid Google Play Device ID
	 */
	public void setGooglePlayDeviceId(String gpdid) {
		googlePlayDeviceId = gpdid;
	}
	
	
	/**
	 * Client Specific Info IDを設定する。
	 * 
	 * @param csiid Client Specific Info ID
	 */
	public void setClientSpecInfoGetId(String csiid) {
		clientSpecInfoGetId = csiid;
	}
	
	
	/**
	 * User-Agent文字列を生成する。
	 * 
	 * @return User-Agent文字列。発行要求以外は null
	 */
	/*
	 * <useragent>
	 * 		<app>
	 * 			<name>{アプリ名}</name>
	 * 			<versionname>{アプリバージョン}</versionname>
	 * 			<versionnumber>{アプリバージョン番号}</versionnumber>
	 * 		</app>
	 * 		<library>
	 * 			<name>{ライブラリ名}</name>
	 * 			<version>{ライブラリバージョン}</version>
	 * 	</library>
	 * 		<platform>{OS種別}</platform> (例)Android
	 * 		<os>{OSのバージョン}</os>
	 * 		<model>{端末情報}</model>
	 * 		<lang>{言語}</lang>
	 * </useragent>
	 */
	public String buildUserAgent() {
		// Stays null for confirm and authurl. serialize calls this only on the issue path.
		String useragent = null;
		
		// User-Agentはライセンス発行要求の場合のみ生成する。
		if (type == RequestType.issue) {
			StringBuilder builder = new StringBuilder();
			
			// アプリ情報を追加する。
			builder.append(TextUtils2.toXmlElement("app", buildAppInfo()));
			// ライブラリ情報を追加する。
			builder.append(TextUtils2.toXmlElement("library", buildLibraryInfo()));
			// OS種別を追加する。
			builder.append(TextUtils2.toXmlElement("platform", "Android"));
			// OSのバージョンを追加する。
			builder.append(TextUtils2.toXmlElement("os", UserAgent.getCdataOs()));
			// デバイスモデルを追加する。
			builder.append(TextUtils2.toXmlElement("model", this.getExtraModel(UserAgent.getCdataModel())));
			// 言語を追加する。
			builder.append(TextUtils2.toXmlElement("lang", Locale.getDefault().getLanguage()));
			
			// model is whatever the native getExtraModel returns for the platform model. lang is
			// the default locale's language code, for example "ja".
			useragent = builder.toString();
		}
		
		return useragent;
	}
	
	
}
