/*
 * Singleton client for the license server. Each public request method builds an XmlRequest through
 * RequestFactory and passes it to sendRequest together with a SAX handler chosen for that response
 * type. A response marked "error" is then turned into a LicenseException by toLicenseException.
 * sendRequest POSTs the serialized request, has checkResponse screen the HTTP status, and parses
 * the body with external entities disabled. setServerUrl must run before any request, or
 * sendRequest fails with 603; the URL is the only mutable state and is shared across threads.
 */
package app.license2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.license.response.AuthUrlResponseHandler;
import app.license.response.DeviceResponseHandler;
import app.license.response.LicenseResponseHandler;
import app.license.response.ResultResponseHandler;
import app.license.response.ServiceInfoResponseHandler;
import app.license.response.ServiceResponseHandler;

import jp.co.ralbedor.android.vallerex.license.httpClient.HttpConnection;
import jp.co.ralbedor.android.vallerex.license.httpClient.HttpConnectionFailedException;
import jp.co.ralbedor.android.vallerex.license.httpClient.HttpRequest;
import jp.co.ralbedor.android.vallerex.license.httpClient.HttpResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.List;

import jp.co.ralbedor.android.vallerex.ValleRexManager;
import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.request.LicenseRequest;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.request.RequestFactory;

import log.Logger2;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;

import net.rentarex.XmlRequest;

import app.drm2.ConfigResponse;
import app.drm2.DelegatingResponse;
import app.drm2.AppResponse;
import app.drm2.FeedResponse;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.ICypherResponse;
import app.drm2.SimpleResponse;
import app.drm2.StatusResponse;

import vallerex.device.Messages;
import vallerex.device.TextUtils2;

public class LicenseServerClient implements HttpConnection.CheckStatusCallback{	
	/**
	 * Created eagerly when the class loads and handed out by getInstance; the private constructor
	 * prevents other instances.
	 */
	private static LicenseServerClient instance = new LicenseServerClient();
	/**
	 * Declared volatile so a URL written by setServerUrl or cleared by clearServerUrl on one
	 * thread is seen by requests on another; null means no server is configured.
	 */
	private volatile String serverUrl = null;
	
	private LicenseServerClient() {}
	
	/**
	 * Performs one synchronous round trip and returns whatever the handler built while parsing,
	 * cast to ICypherResponse. Every failure surfaces as a LicenseException: transport and
	 * encoding problems become 603 and unparsable XML becomes 640.
	 */
	private ICypherResponse sendRequest(XmlRequest request, CypherXmlParser handler) throws LicenseException {
		// Read once into a local variable so that a concurrent clearServerUrl cannot null the URL
		// between the check and its use.
		String urlStr = getServerUrl();
		if (null == urlStr) throw new LicenseException(603,
				Messages.getMessage("LI_LICSVR_INET_ERROR"));
		
		try {
			HttpRequest httpRequest = new HttpRequest();
			httpRequest.setUrlStr(urlStr);
			httpRequest.setHttpMethodType("POST");
			httpRequest.setContentType("application/x-www-form-urlencoded");
			// The first five characters of the serialized request are dropped before URL-encoding,
			// and the result is sent as the single form field data, encoded as UTF-8.
			httpRequest.setRequestEntity("data=" + TextUtils2.urlEncode(request.serialize().substring(5)), "UTF-8");
			
			// Passes this as the HttpConnection.CheckStatusCallback, whose onCheckStatus runs
			// checkResponse on the HTTP response.
			HttpResponse httpResponse = HttpConnection.synchronousCall(httpRequest, this);
			
			ByteArrayInputStream bais = new ByteArrayInputStream(httpResponse.getResData());
			XMLReader reader = XMLReaderFactory.createXMLReader();
			// Must run before parse, so the reader does not resolve external entities referenced
			// in the server's XML.
			disableExternalEntities(reader);
			reader.setContentHandler(handler);
			// The handler builds its result as a side effect of parsing, which is why the same
			// handler object is read after the try block.
			reader.parse(new InputSource(bais));
		} catch (LicenseException lex) {
			// LicenseException is rewrapped with its own
			// error code kept rather than mapped to 603.
			throw new LicenseException(lex.getErrorCode(), lex.getMessage(), lex);
		} catch(HttpConnectionFailedException httpEx) {
			throw new LicenseException(603,
					Messages.getMessage("LI_LICSVR_INET_ERROR"), httpEx);
		} catch(UnsupportedEncodingException uEx) {
			throw new LicenseException(603,
					Messages.getMessage("LI_LICSVR_INET_ERROR"), uEx);
		} catch(SAXException saxEx) {
			// A parse failure counts as an internal error (640) rather than a connection error,
			// because the response was already received.
			throw new LicenseException(640, 
					Messages.getMessage("LI_INTERNAL_ERROR"), saxEx);
		} catch(IOException ioEx) {
			throw new LicenseException(603,
					Messages.getMessage("LI_LICSVR_INET_ERROR"), ioEx);
		}	
		
		// A null parse result is passed through; the public callers return it unchanged, except
		// requestLicenseData, which throws 503.
		return (ICypherResponse) handler.getParseResult();
	}
	
	/**
	 * Each feature is set separately and a SAXException from either is ignored, so a parser
	 * lacking one feature still gets the other disabled and parsing goes ahead.
	 */
	private static void disableExternalEntities(XMLReader reader) {
		// 外部エンティティを解決しない（未対応のパーサではそのまま続行）
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (SAXException ignored) {
		}
		try {
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException ignored) {
		}
	}
		
	public static LicenseServerClient getInstance() {
		return instance;
	}	
	
	/**
	 * A null response becomes 601, and any status from 400 to 599 becomes 604 with the status in
	 * its message, except 407, which is reported as 511; all other statuses pass without error.
	 */
	private void checkResponse(HttpResponse response) throws LicenseException {
		// HTTPエラー処理
		if (null == response) {
			String msg = Messages.getMessage("LI_LICSVR_CANNOT_CONNECT");
			throw new LicenseException(601, msg);
		} 
		
		int status = response.getStatusCode();	
		if (400 <= status && status <= 599) {
			if (status == 407) {
				String msg = Messages.getMessage("LI_COMM_PROXY_AUTH_FAILED");
				throw new LicenseException(511, msg);
			}
			
			String msg = Messages.getMessage("LI_LICSVR_BAD_HTTP_STATUS", String.valueOf(status));
			throw new LicenseException(604, msg);
		}
	}

	@Override
	public void onCheckStatus(HttpResponse response) throws LicenseException {
		checkResponse(response);
		
		return;
	}

	/**
	 * Translates a server status into a client LicenseException that is returned rather than
	 * thrown, so callers write throw toLicenseException(...). Codes not listed fall to the default
	 * branch: there type 0x1000 or 0x2000 picks 622, 623 or 624 by seg, and any other type logs
	 * the raw status and yields 627.
	 */
	public LicenseException toLicenseException(int status) {
		// code keeps the type bits, so the listed cases, all below 0x1000, match only when bits 12
		// to 15 are zero, and bits above 15 are ignored. For example, status 0x10064 gives code
		// 100 and error 614, but 0x1001 gives code 4097, matches no case, has type 0x1000 and seg
		// 1, and so yields 622.
		int code = status & 0x0000ffff;  // ライセンスサーバのエラーコード
		int type = status & 0x0000f000;  // エラーの種別
		int seg = status & 0x00000fff;   // 処理区分
		int errorCode;
		String msg = null;
		switch (code) {
		case 100:
			errorCode = 614;
			msg = Messages.getMessage("LI_LICSVR_MAX_PC");
			break;
		case 101:
			errorCode = 615;
			msg = Messages.getMessage("LI_LICSVR_MAX_ISSUE_CREDITS");
			break;
		case 110:
			errorCode = 616;	
			msg = Messages.getMessage("LI_LICSVR_ISSUE_BEFORE_START");
			break;
		case 111:
			errorCode = 617;	
			msg = Messages.getMessage("LI_LICSVR_ISSUE_AFTER_END");
			break;
		case 310:
			errorCode = 607;	
			msg = Messages.getMessage("LI_LICSVR_NON_EXISTENT_USERID");
			break;
		case 389:
			errorCode = 622;	
			msg = Messages.getMessage("LI_AUTHSVR_AUTH_FAILED");
			break;
		case 385:	
			errorCode = 622;
			msg = Messages.getMessage("LI_AUTHSVR_AUTH_FAILED");	
			break;
		case 386:
			errorCode = 622;
			msg = Messages.getMessage("LI_AUTHSVR_AUTH_FAILED");
			break;
		case 390:
			errorCode = 605;	
			msg = Messages.getMessage("LI_LICSVR_NON_EXISTENT_LICENSEID");
			break;
		case 913:
			errorCode = 100;
			// The application name fills both placeholders of the update message.
			String appName = ValleRexManager.getApplicationName();
			msg = Messages.getMessage("CA_ERROR_REQUIRED_TO_UPDATE", appName, appName);
			break;
		case 373:
		case 514:
			errorCode = 618;
			msg = Messages.getMessage("LI_LICSVR_COMMODITYINFO_NOT_FOUND");
			break;
		case 398:
			errorCode = 620;
			msg = Messages.getMessage("LI_LICSVR_FOR_OTHER_CONTENT");
			break;
		case 392:
			errorCode = 623;
			msg = Messages.getMessage("LI_AUTHSVR_NOT_PURCHASE");	
			break;
		case 904:
			errorCode = 625;
			msg = Messages.getMessage("LI_AUTHSVR_CONNECTION_FAILED");
			break;
		case 905:
			errorCode = 626;
			msg = Messages.getMessage("LI_AUTHSVR_BAD_RESPONSE");
			break;
		case 910:
			errorCode = 643;
			msg = Messages.getMessage("LI_LICSVR_FORBIDDEN_PLATFORM", ValleRexManager.getApplicationName());
			break;
		case 907:
			errorCode = 639;
			msg = Messages.getMessage("LI_LICSVR_OUT_OF_TERM");
			break;
		case 692:
			errorCode = 642;
			msg = Messages.getMessage("LI_LICSVR_RETURNED_ERROR", ValleRexManager.getApplicationName());
			break;
		case 434:
			errorCode = 641;
			msg = Messages.getMessage("LI_LICSVR_RETURNED_ERROR", ValleRexManager.getApplicationName());
			break;
		default:
			if (type == 0x00001000 || type == 0x00002000) {
				if (seg == 0x00000001) {
					errorCode = 622;
					msg = Messages.getMessage("LI_AUTHSVR_AUTH_FAILED");
				} else if (seg == 0x00000002) {
					errorCode = 623;
					msg = Messages.getMessage("LI_AUTHSVR_NOT_PURCHASE");
				} else {
					errorCode = 624;
					msg = Messages.getMessage("LI_AUTHSVR_ERROR");
				}
			} else { 
				Logger2.warn(this.getClass().getName(), String.format("description[%d]", status));
				errorCode = 627;
				msg = Messages.getMessage("LI_LICSVR_ERROR");
			}
			break;
		}

		// Every message ends with seg and the mapped code, so status 100 yields a message ending
		// in "\n[100:614]".
		msg += String.format("\n[%d:%d]", seg, errorCode);
		return new LicenseException(errorCode, msg);
	}
	
	/**
	 * 端末情報を指定した要求をライセンスサーバへ送信する。
	 * 
	 * @param manifest アプリケーションのマニフェスト
	 * @param clientCert クライアント証明書
	 * @param devInfo 端末情報
	 * @param reqType リクエスト種別
	 * @return ライセンスサーバの応答
	 * @throws LicenseException CypherDRMで発生した例外
	 */
	public AppResponse requestLicenseCheck(String manifest, byte[] clientCert, DeviceInfo devInfo, 
			LicenseRequest.RequestType reqType) throws LicenseException {
		XmlRequest xmlRequest = RequestFactory.createDeviceIdRequest(manifest, clientCert, devInfo, reqType);  // XMLリクエストの構築
		if (xmlRequest == null) throw new LicenseException(211, 
				Messages.getMessage("LI_INTERNAL_XML_CREATION_FAILED"));  // XMLリクエストの構築に失敗

		// devInfo.getScheme() is called here, so devInfo must not be null; the handler also
		// receives the client certificate.
		AppResponse appResponse = (AppResponse)sendRequest(xmlRequest, 
				new DeviceResponseHandler(clientCert, devInfo.getScheme()));  // ライセンスサーバへ送信
		
		if (appResponse != null && "error".equals(appResponse.getXml())) {
			// validateでのエラー329、inquiryでのエラー334は例外にせず応答を返す
			if (!(reqType.equals(LicenseRequest.RequestType.validate) && appResponse.getStatus() > 0 
					&& 329 == (appResponse.getStatus() & 0x0000ffff))
					&& !(reqType.equals(LicenseRequest.RequestType.inquiry) && appResponse.getStatus() > 0 
							&& 334 == (appResponse.getStatus() & 0x0000ffff))) {
				// For example, a validate request answered with status 329 returns the error
				// response to its caller, but status 329 on an inquiry, or a status of 0 or below,
				// is converted and thrown.
				throw toLicenseException(appResponse.getStatus());  // 例外の変換
			}
		}
		
		return appResponse;
	}
	
	/**
	 * ライセンス発行要求をライセンスサーバへ送信する。
	 * 
	 * @param manifest アプリケーションのマニフェスト
	 * @param clientCert クライアント証明書
	 * @param sessionId セッションＩＤ
	 * @param commodities 商品情報
	 * @param issue ライセンス有効期間（開始日時）
	 * @param salt ソルト
	 * @return ライセンスサーバの応答
	 * @throws LicenseException CypherDRMで発生した例外
	 */
	public StatusResponse requestIssuance(String manifest, byte[] clientCert, String sessionId,
			List commodities, Date issue, String salt) throws LicenseException {
		XmlRequest xmlRequest = RequestFactory.createConfirmRequest(manifest, clientCert, sessionId, commodities, issue, salt);  // XMLリクエストの構築
		if (xmlRequest == null) throw new LicenseException(211, 
				Messages.getMessage("LI_INTERNAL_XML_CREATION_FAILED"));  // XMLリクエストの構築に失敗
		
		StatusResponse statusResponse = (StatusResponse) sendRequest(xmlRequest, new ResultResponseHandler());  // ライセンスサーバへ送信
		
		// Every error response throws here; no status is let through as it is in
		// requestLicenseCheck.
		if (statusResponse != null && "error".equals(statusResponse.getXml())) {
			throw toLicenseException(statusResponse.getStatus());  // 例外の変換
		}
		
		return statusResponse;
	}
	
	/**
	 * ライセンス取得要求をライセンスサーバへ送信する。
	 * 
	 * @param manifest アプリケーションのマニフェスト
	 * @param clientCert クライアント証明書
	 * @param userId ユーザＩＤ
	 * @param scheme スキーム
	 * @param commodities 商品情報
	 * @param issue ライセンス有効期間（開始日時）
	 * @param chkDeviceId デバイスＩＤチェックの有無
	 * @param salt ソルト
	 * @return ライセンスサーバの応答
	 * @throws LicenseException CypherDRMで発生した例外
	 */
	public FeedResponse requestPurchase(String manifest, byte[] clientCert, String userId, String scheme,
			List commodities, Date issue, boolean chkDeviceId, String salt) throws LicenseException {
		XmlRequest xmlRequest = RequestFactory.createIssueRequest(manifest, clientCert, userId, scheme, commodities,
				issue, chkDeviceId, salt);  // XMLリクエストの構築
		if (xmlRequest == null) throw new LicenseException(211, 
				Messages.getMessage("LI_INTERNAL_XML_CREATION_FAILED"));  // XMLリクエストの構築に失敗
		
		FeedResponse feedResponse = (FeedResponse) sendRequest(xmlRequest, new LicenseResponseHandler(clientCert));  // ライセンスサーバへ送信
		
		if (feedResponse != null && "error".equals(feedResponse.getXml())) {
			// An error FeedResponse is mapped from its getCount value, which takes the place that
			// getStatus has for the other response types.
			throw toLicenseException(feedResponse.getCount());  // 例外の変換
		}
		
		return feedResponse;
	}
	
	/**
	 * ユーザ情報取得要求をライセンスサーバへ送信する。
	 * 
	 * @param manifest アプリケーションのマニフェスト
	 * @param clientCert クライアント証明書
	 * @return ライセンスサーバの応答
	 * @throws LicenseException CypherDRMで発生した例外
	 */
	public DelegatingResponse requestUserInfo(String  manifest, byte[] clientCert) throws LicenseException {
		XmlRequest xmlRequest = RequestFactory.createServiceRequest(manifest, clientCert);  // XMLリクエストの構築
		if (xmlRequest == null) throw new LicenseException(211, 
				Messages.getMessage("LI_INTERNAL_XML_CREATION_FAILED"));  // XMLリクエストの構築に失敗

		DelegatingResponse dresponse = (DelegatingResponse)sendRequest(xmlRequest, 
				new ServiceResponseHandler(clientCert));  // ライセンスサーバへ送信
		
		if (dresponse != null && "error".equals(dresponse.getXml())) {
			throw toLicenseException(dresponse.getStatus());  // 例外の変換
		}
		
		return dresponse;
	}

	/**
	 * 要求をライセンスサーバへ送信し、応答に含まれる値を返す。
	 * 
	 * @param manifest アプリケーションのマニフェスト
	 * @param clientCert クライアント証明書
	 * @param reqParams 要求パラメータ
	 * @return 応答に含まれる値
	 * @throws LicenseException CypherDRMで発生した例外
	 */
  public String requestLicenseData(String manifest, byte[] clientCert, 
      LicenseRequestParams reqParams) throws LicenseException {
    XmlRequest xmlRequest = RequestFactory.createAuthUrlRequest(manifest, clientCert, reqParams);
    if (xmlRequest == null) throw new LicenseException(211, 
        Messages.getMessage("LI_INTERNAL_XML_CREATION_FAILED")); // XMLリクエストの構築に失敗
    
    SimpleResponse simpleResponse 
      = (SimpleResponse)sendRequest(xmlRequest, new AuthUrlResponseHandler(clientCert));
    // A missing response is an error here (503), because the method returns a field of the
    // response rather than the response itself.
    if (simpleResponse == null) {
      throw new LicenseException(503, 
          Messages.getMessage("LI_COMM_RECEIVE_ERROR"));
    }
    else if ("error".equals(simpleResponse.getXml())) {
      throw toLicenseException(simpleResponse.getStatus());
    }
    return simpleResponse.getHeaderName();
  }

	/**
	 * ライセンスサーバURLをクリアする。
	 */
	public void clearServerUrl() {
		// After this call sendRequest fails with 603 until setServerUrl stores a new URL.
		serverUrl = null;
	}

	/**
	 * ライセンスサーバURLを設定する。
	 * Android 9以降の端末でアプリのtargetSdkVersionが28以上の場合は、
	 * httpsに変換して設定する。
	 * @param url URL
	 */
	public void setServerUrl(String url) {
		// A null URL is ignored and any previous URL stays in place, so unsetting the URL requires
		// clearServerUrl.
		if (url == null) return;
    if (Build.VERSION.SDK_INT < 28) {
  	    serverUrl = url;
  	    return;
    }
		Context context = ValleRexManager.getApplicationContext();
		// Without an application context, or when the package lookup or the https conversion
		// fails, the original URL is stored unconverted, so every path past the null check stores
		// a URL.
		if (context == null) {
			serverUrl = url;
			return;
		}
		PackageManager packageManager = context.getPackageManager();
		try {
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
			if (applicationInfo != null) {
				int targetSdkVer = applicationInfo.targetSdkVersion;
				// For example, on API level 28 or later with targetSdkVersion 28 the URL goes
				// through TextUtils2.toHttps, while with targetSdkVersion 27 it is kept as given.
				if (targetSdkVer >= 28) {
					url = TextUtils2.toHttps(url);
				}
			}
	        serverUrl = url;
		} catch (PackageManager.NameNotFoundException nex) {
			serverUrl = url;
			Logger2.debug(getClass().getName(), "Fail to get ApplicationInfo");
		} catch (MalformedURLException muex) {
			serverUrl = url;
			Logger2.debug(getClass().getName(), "Fail to convert to https");
		}
	}

	/**
	 * @return サーバのＵＲＬ
	 */
	public String getServerUrl() {
		return this.serverUrl;
	}	
	
	/**
	 * サービス情報取得要求を送信する。
	 * @throws LicenseException ライセンスサーバ からのエラーレスポンス
	 * @return サービス情報取得要求の送信結果
	 */
	public ConfigResponse requestServerInfo() throws LicenseException {
		XmlRequest xmlRequest = RequestFactory.createDefaultRequest();		
		ConfigResponse configResponse = (ConfigResponse)sendRequest(xmlRequest, new ServiceInfoResponseHandler());
		// This response type signals an error through getRegion equal to "error" and carries its
		// status in getCode.
		if (configResponse != null && "error".equals(configResponse.getRegion())) 
			throw toLicenseException(configResponse.getCode());

		return configResponse;
	}
}
