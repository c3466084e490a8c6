/*
 * Talks to the license authentication server. authenticateIssue builds a form-encoded request, and
 * communicate POSTs it and parses the XML reply with a SAX parser. checkStatus, reached through
 * the onCheckStatus callback handed to HttpConnection, turns bad HTTP statuses into coded errors.
 * The server URL is instance state: a 307 or 308 with a Location header replaces it and the
 * request is resent, so later calls on the same object go to the new address. One SpkiLoader is
 * attached to each request and read after a successful issue to put its SPKI on the response.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import log.Logger2;
import jp.co.ralbedor.android.vallerex.ValleRexManager;
import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.license.httpClient.HttpConnection;
import jp.co.ralbedor.android.vallerex.license.httpClient.HttpConnectionFailedException;
import jp.co.ralbedor.android.vallerex.license.httpClient.HttpRequest;
import jp.co.ralbedor.android.vallerex.license.httpClient.HttpResponse;
import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.AuthenticateServerResponse;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.ICypherResponse;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.xml.AuthenticateServerParser;
import jp.co.ralbedor.android.vallerex.license.util.LicenseUtil;
import jp.co.ralbedor.android.vallerex.license.util.PropertiesUtil;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class AuthenticationServerCommunication implements HttpConnection.CheckStatusCallback
{
	private static final String TAG = "AuthenticationServerCommunication";
	private static final String CONTENT_TYPE = "application/x-www-form-urlencoded";
	private String _urlString;
	private SpkiLoader spkiLoader;

	/**
	 * The URL given here may be replaced by a redirect; one SpkiLoader serves every request from
	 * this instance.
	 */
	public AuthenticationServerCommunication(String urlString)
	{
		_urlString = urlString;
		spkiLoader = new SpkiLoader();
	}

	/**
	 * レスポンスのステータスコードをチェックします
	 * 
	 * @param response : HTTPレスポンス
	 * @throws AuthenticationServerException 
	 */
	private void checkStatus(HttpResponse response) throws AuthenticationServerException
	{
		// No response at all is reported as a connection failure, code 625.
		if (null == response)
		{
			String message = PropertiesUtil.getString("LI_AUTHSVR_CONNECTION_FAILED");
			throw new AuthenticationServerException(625, message);
		}

		int status = response.getStatusCode();

		// Mapping: 407 gives 511, any other 400-599 gives 629 with the status in the message, and
		// 300-399 except 307 and 308 gives 628. Everything else passes, e.g. 302 gives 628 while
		// 200 passes.
		if (400 <= status && status <= 599)
		{
			if (status == 407)
			{
				String message = PropertiesUtil.getString("LI_COMM_PROXY_AUTH_FAILED");
				throw new AuthenticationServerException(511, message);
			}
			else
			{
				String message = PropertiesUtil.getString("LI_AUTHSVR_BAD_HTTP_STATUS", String.valueOf(status));
				throw new AuthenticationServerException(629, message);
			}
		}
		else if (300 <= status && status <= 399)
		{
			// 307 and 308 pass here so that communicate can follow their Location.
			if (307 != status && 308 != status)
			{
				// 307と308以外の3xxの場合
				String message = PropertiesUtil.getString("LI_AUTHSVR_UNSUPPORTED_STATUS_CODE", String.valueOf(status), ValleRexManager.getApplicationName());
				throw new AuthenticationServerException(628, message);
			}
		}
	}
	
	/**
	 * 認証サーバーと通信を行います
	 * @param content : 送信データ
	 * @param parser : 受信データのパーサー
	 * @return レスポンス情報
	 * @throws AuthenticationServerException
	 */
	private ICypherResponse communicate(String content, CypherXmlParser parser) throws AuthenticationServerException
	{
		byte[] resData;

		ByteArrayInputStream in;
		InputSource is;
        XMLReader xmlReader;

		HttpRequest httpRequest;
		HttpResponse httpResponse = null;

		try
		{
			httpRequest = new HttpRequest();
			httpRequest.setUrlStr(_urlString);
			httpRequest.setHttpMethodType("POST");
			httpRequest.setContentType(CONTENT_TYPE);
			httpRequest.setRequestEntity(content, "ASCII");
			httpRequest.setSpkiLoader(spkiLoader);

			// 認証サーバーと通信
			httpResponse = HttpConnection.synchronousCall(httpRequest, this);
			
			// リダイレクト処理:307,308が返ってきた場合、リトライする
			int status = httpResponse.getStatusCode();
			// Only a redirect with a non-empty Location is followed; without one, the body is
			// parsed as is. The call resends the same content and parser to the new URL and
			// returns its result directly.
			if ((status == 307 || status == 308) && !LicenseUtil.isStringNullOrEmpty(httpResponse.getLocation()))
			{
				// Locationでリトライする
				_urlString = httpResponse.getLocation();
				return communicate(content, parser);
			}

			resData = httpResponse.getResData();

			in = new ByteArrayInputStream(resData);
			is = new InputSource(in);

		    xmlReader = XMLReaderFactory.createXMLReader();
		    try
		    {
		    	// 外部エンティティを解決しない
		    	xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    	xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    }
		    catch (SAXNotRecognizedException | SAXNotSupportedException e)
		    {
		    	// 設定に対応していないパーサーではそのまま解析する
		    }
		    xmlReader.setContentHandler(parser);
		    // parse drives the handler's callbacks; the built object is read from the parser after
		    // the try.
		    xmlReader.parse(is);
		}
		catch (LicenseException e)
		{
			// Any LicenseException from the try block, AuthenticationServerException included as a
			// subclass, is rewrapped with its own code and message; the wrapping constructor logs
			// the cause.
			throw new AuthenticationServerException(e.getErrorCode(), e.getMessage(), e);
		}
		catch (UnsupportedEncodingException e)
		{
			// UnsupportedEncodingException is an IOException, so it must be caught first or Java
			// rejects the later catch; it thus yields 652 rather than 651.
			throw new AuthenticationServerException(652, PropertiesUtil.getString("LI_INTERNAL_ERROR"), e);
		}
		catch (HttpConnectionFailedException e)
		{
			throw new AuthenticationServerException(625, PropertiesUtil.getString("LI_AUTHSVR_CONNECTION_FAILED"), e);
		}
		catch (SAXException e)
		{
			throw new AuthenticationServerException(650, PropertiesUtil.getString("LI_INTERNAL_ERROR"), e);
		}
		catch (IOException e)
		{
			throw new AuthenticationServerException(651, PropertiesUtil.getString("LI_INTERNAL_ERROR"), e);
		}

		// The cast assumes the parser stored an ICypherResponse; if it never set a result, null is
		// returned.
		return (ICypherResponse)parser.getParseResult();
	}

	private String getMessage(int errCode)
	{
		// Codes 200-203 get specific messages; 204, 205 and every other code share the generic
		// server error text.
		switch (errCode)
		{
			case AuthenticationServerException.AU_BAD_PARAMETER:
				return PropertiesUtil.getString("LI_AUTH_ERROR_USER_ID_OR_PASSWORD");
			case AuthenticationServerException.AU_NOT_PURCHASE:
				return PropertiesUtil.getString("LI_AUTH_ERROR_NOT_PURCHASE");
			case AuthenticationServerException.AU_MAX_ISSUE_CREDITS:
				return PropertiesUtil.getString("LI_AUTH_ERROR_ISSUE_CREDITS");
			case AuthenticationServerException.AU_MAX_PC:
				return PropertiesUtil.getString("LI_AUTH_ERROR_MAX_PC");
			case AuthenticationServerException.AU_COMMODITY_BEFORE_START:
				return PropertiesUtil.getString("LI_AUTHSVR_ERROR");
			case AuthenticationServerException.AU_COMMODITY_AFTER_END:
				return PropertiesUtil.getString("LI_AUTHSVR_ERROR");
			default:
				return PropertiesUtil.getString("LI_AUTHSVR_ERROR");
		}
	}
	
	/**
	 * ライセンス発行時の認証処理を行います
	 * @param tag : ライセンス情報
	 * @return 認証結果
	 * @throws AuthenticationServerException
	 */
	public AuthenticateServerResponse authenticateIssue(LicenseTag tag)
	{
		AuthenticateServerResponse response = null;
		String content;
		try
		{
			// 認証サーバーリクエストパラメーターの生成
			//パスワードが空欄の場合、パラメーターを含めない
			if (TextUtils.isEmpty(tag.getPassword()))
			{
				// userId and password go through LicenseUtil.encode, while contentId and policyId
				// are inserted unchanged; lang is the device's default language, e.g. "ja".
				content = String.format("userid=%s&contentid=%s&policyid=%s&lang=%s", 
						LicenseUtil.encode(tag.getUserId()),
						tag.getContentId(),
						tag.getPolicyId(),
						Locale.getDefault().getLanguage());
			}else
			{	
				content = String.format("userid=%s&password=%s&contentid=%s&policyid=%s&lang=%s", 
									LicenseUtil.encode(tag.getUserId()),
									LicenseUtil.encode(tag.getPassword()),
									tag.getContentId(),
									tag.getPolicyId(),
									Locale.getDefault().getLanguage());
			}
			
			// パスワードはログに出さない
			Logger2.log(TAG, "AuthSvr RequestParams:" + content.replaceAll("password=[^&]*", "password=***"));
			// 認証サーバーと通信
			response = (AuthenticateServerResponse)communicate(content, new AuthenticateServerParser());

			// A null parse result is returned as null, with no error and no SPKI.
			if (null != response)
			{
				// A nonzero errCode fails the call; the server's own message is preferred, else
				// getMessage maps the code, e.g. 203 with no message gives the
				// LI_AUTH_ERROR_MAX_PC text.
				if (0 != response.getErrCode())
				{
					if (null != response.getErrMessage())
						throw new AuthenticationServerException(response.getErrCode(), response.getErrMessage());
					else
						throw new AuthenticationServerException(response.getErrCode(), getMessage(response.getErrCode()));
				}

				// Reached only when the server reported no error.
				response.setSpki(spkiLoader.getSpki());
			}
		}
		catch (Throwable t)
		{
			// 検査例外を宣言せずにそのまま投げ直す
			throw sneakyThrow(t);
		}
		
		return response;
	}

	/**
	 * Callback passed to HttpConnection.synchronousCall; delegates to checkStatus so a bad status
	 * becomes AuthenticationServerException.
	 */
	public void onCheckStatus(HttpResponse pResponse) throws AuthenticationServerException
	{
		this.checkStatus(pResponse);
	}

	/**
	 * The cast to the type parameter is erased, so the throwable is thrown as is while the
	 * compiler sees only RuntimeException. The return type lets callers write "throw
	 * sneakyThrow(t)"; the method never returns normally.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
