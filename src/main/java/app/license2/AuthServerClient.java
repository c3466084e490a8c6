/*
 * Sends authentication requests to a license server and turns the reply into a Result or an
 * AuthServerException. authenticate builds a form-encoded body for postAndParse, which posts it
 * with the pinned trust manager attached, follows 307 and 308 redirects and parses the XML reply
 * with SAX. The client is also HttpConnection's status callback, so checkHttpStatus decides which
 * HTTP statuses become errors, and toAuthException maps a nonzero result code to an error number
 * and message.
 */
package app.license2;

import android.text.TextUtils;

import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.ICypherResponse;
import app.drm2.Result;
import jp.co.ralbedor.android.vallerex.license.httpClient.HttpConnection;
import jp.co.ralbedor.android.vallerex.license.httpClient.HttpConnectionFailedException;
import jp.co.ralbedor.android.vallerex.license.httpClient.HttpRequest;
import jp.co.ralbedor.android.vallerex.license.httpClient.HttpResponse;
import jp.co.ralbedor.android.vallerex.license.LicenseException;
import app.license.response.ErrorResponseHandler;
import log.Logger2;
import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;
import vallerex.device.Messages;
import vallerex.device.TextUtils2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import jp.co.ralbedor.android.vallerex.ValleRexManager;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class AuthServerClient implements HttpConnection.CheckStatusCallback {

	/**
	 * Overwritten when the server redirects, so the new location is used by this call and by every
	 * later call on the same client.
	 */
	private String serverUrl;
	/**
	 * One trust manager is kept for the client's life; authenticate reads its public key hash
	 * after a successful exchange.
	 */
	private PinnedTrustManager session;
	
	public AuthServerClient(String url) {
        serverUrl = url;
        session = new PinnedTrustManager();
    }

	/**
	 * Server result codes 200 to 205 become 701 to 706 and 300 becomes 707; any other code is kept
	 * as is. A message from the server wins over the localized fallback, e.g. code 203 with no
	 * message gives 704 and the LI_AUTH_ERROR_MAX_PC text.
	 */
	private AuthServerException toAuthException(int code, String message) {
		int errorCode;
		String errorMessage;
		switch (code) {
        case 200 :
            errorCode = 701;
            errorMessage = (message != null ? 
                message : Messages.getMessage("LI_AUTH_ERROR_USER_ID_OR_PASSWORD"));
            break;
        case 201 :
            errorCode = 702;
            errorMessage = (message != null ? 
                message : Messages.getMessage("LI_AUTH_ERROR_NOT_PURCHASE"));
            break;
        case 202 :
            errorCode = 703;
            errorMessage = (message != null ? 
                message : Messages.getMessage("LI_AUTH_ERROR_ISSUE_CREDITS"));
            break;
        case 203 :
            errorCode = 704;
            errorMessage = (message != null ?
                message : Messages.getMessage("LI_AUTH_ERROR_MAX_PC"));
            break;
        case 204 :
            errorCode = 705;
            errorMessage = (message != null ?
                message : Messages.getMessage("LI_AUTH_ERROR_ISSUE_BEFORE_START"));
            break;
        case 205 :
            errorCode = 706;
            errorMessage = (message != null ?
                message : Messages.getMessage("LI_AUTH_ERROR_ISSUE_AFTER_END"));
            break;
		case 300 :
			errorCode = 707;
			errorMessage = (message != null ?
			message : Messages.getMessage("LI_AUTHSVR_ERROR"));
			break;
		default :
		    errorCode = code;
		    errorMessage = (message != null ? 
		        message : Messages.getMessage("LI_AUTHSVR_ERROR"));
		}
		return new AuthServerException(errorCode, errorMessage);
	}

	private ICypherResponse postAndParse(String requestParams, 
            CypherXmlParser handler) throws AuthServerException {
        try {
            HttpRequest request = new HttpRequest();
            request.setUrlStr(serverUrl);
            request.setHttpMethodType("POST");
            request.setContentType("application/x-www-form-urlencoded");
            request.setRequestEntity(requestParams, "ASCII");
            request.setSpkiLoader(session);

            HttpResponse response = HttpConnection.synchronousCall(request, this);
            int statusCode = response.getStatusCode();
            // A 307 or 308 with a nonempty Location changes serverUrl and repeats the same post
            // there, returning that call's parse result.
            if ((statusCode == 307 || statusCode == 308) && 
                !TextUtils2.isEmptyOrZero(response.getLocation())) {
                serverUrl = response.getLocation();
                return postAndParse(requestParams, handler);
            }

            ByteArrayInputStream xmlStream = new ByteArrayInputStream(response.getResData());
            XMLReader reader = XMLReaderFactory.createXMLReader();
            // External general and parameter entities are switched off so the parser does not
            // fetch entities named in the reply.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setContentHandler(handler);
            reader.parse(new InputSource(xmlStream));
        } catch (LicenseException ex) {
			// A LicenseException keeps its own code and message; the other failures map to fixed
			// codes: 652 encoding, 625 connection, 650 XML parsing, 651 other I/O.
			throw new AuthServerException(ex.getErrorCode(), ex.getMessage(), ex);
        } catch (UnsupportedEncodingException ex) {
            throw new AuthServerException(652, 
                Messages.getMessage("LI_INTERNAL_ERROR"),  ex);
        } catch (HttpConnectionFailedException ex) {
			String message = Messages.getMessage("LI_AUTHSVR_CONNECTION_FAILED");
            throw new AuthServerException(625, 
                message, ex);
        } catch (SAXException ex) {
            throw new AuthServerException(650, 
                Messages.getMessage("LI_INTERNAL_ERROR"), ex);
        } catch (IOException ex) {
            throw new AuthServerException(651, 
                Messages.getMessage("LI_INTERNAL_ERROR"), ex);
        }

        // The handler doubles as the result holder: after parsing, the result it collected is
        // returned, cast to ICypherResponse.
        return (ICypherResponse) handler.getParseResult();
    }

	/**
	 * A null response is reported as a failed connection (625). 407 gives 511, any other 400–599
	 * gives 629 with the status in the message, and 300–399 other than 307 and 308 gives 628
	 * naming the application; all other statuses pass.
	 */
	private void checkHttpStatus(HttpResponse response) throws AuthServerException {
        if (response == null) {
			String message = Messages.getMessage("LI_AUTHSVR_CONNECTION_FAILED");
            throw new AuthServerException(625, 
				message);
        }

        int httpStatus = response.getStatusCode();
        if (400 <= httpStatus && httpStatus <= 599) {
			if (httpStatus == 407) { // SC_PROXY_AUTHENTICATION_REQUIRED
				String message = Messages.getMessage("LI_COMM_PROXY_AUTH_FAILED");
				throw new AuthServerException(511, 
					message);
            } else {
				String message = Messages.getMessage("LI_AUTHSVR_BAD_HTTP_STATUS", 
					String.valueOf(httpStatus));
                throw new AuthServerException(629, 
					message);
            }
        } else if (300 <= httpStatus && httpStatus <= 399) {
            if (307 == httpStatus || 308 == httpStatus) {
                /* temporary and permanent redirects are followed by postAndParse */
            } else {
				String message = Messages.getMessage("LI_AUTHSVR_UNSUPPORTED_STATUS_CODE", 
					String.valueOf(httpStatus), 
					ValleRexManager.getApplicationName());
				throw new AuthServerException(628, 
					message);
            }
        }
    }

	@Override
	public void onCheckStatus(HttpResponse response) throws AuthServerException {
		checkHttpStatus(response);	
	}
 
	public Result authenticate(LicenseRequestParams params) throws AuthServerException {
        String requestParams;
        // With an empty scheme the body has no password field. The userid field carries the
        // product name, password the scheme, contentid the user id and policyid the commodity id;
        // only the first two are URL-encoded.
        if (TextUtils.isEmpty(params.getScheme())) {
            requestParams = String.format("userid=%s&contentid=%s&policyid=%s&lang=%s",
				TextUtils2.urlEncode(params.getProductName()),
                params.getUserId(),
                params.getCommodityId(),
				Locale.getDefault().getLanguage());
        } else {
            requestParams = String.format("userid=%s&password=%s&contentid=%s&policyid=%s&lang=%s",
				TextUtils2.urlEncode(params.getProductName()),
                TextUtils2.urlEncode(params.getScheme()),
                params.getUserId(),
                params.getCommodityId(),
				Locale.getDefault().getLanguage());
        }

		Logger2.debug("AuthenticationServerCommunication",
					"AuthSvr RequestParams:" + requestParams.replaceAll("password=[^&]*", "password=***"));

        Result result = (Result) postAndParse(requestParams, new ErrorResponseHandler()); 
        // A null parse result is returned as is; code 0 counts as success, and only then does the
        // result get the trust manager's public key hash as its data.
        if (result != null) {
            if (result.getCode() != 0) {
                throw toAuthException(result.getCode(), result.getMessage());
            }
            result.setData(session.getPublicKeyHash());
        }
        return result;
    }

}
