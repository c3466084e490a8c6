/*
 * Sends encrypted license requests to one license server URL and turns its XML replies into typed
 * response objects or LicenseServerException. Each public operation builds a request through
 * CypherRequestFactory, pairs it with a matching SAX parser, and passes both to communicate.
 * communicate POSTs the form-encoded request to urlString, lets HttpConnection call back into
 * onCheckStatus to reject bad HTTP statuses, then parses the body. A reply whose result equals the
 * error constant is mapped by createException from the server's numeric description to a local
 * error code and localized message. setUrlString must be called before any request, because every
 * request reads the shared urlString.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.List;

import log.Logger2;
import jp.co.ralbedor.android.vallerex.ValleRexManager;
import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.license.httpClient.HttpConnection;
import jp.co.ralbedor.android.vallerex.license.httpClient.HttpConnectionFailedException;
import jp.co.ralbedor.android.vallerex.license.httpClient.HttpRequest;
import jp.co.ralbedor.android.vallerex.license.httpClient.HttpResponse;
import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.request.CypherRequest;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.request.CypherRequestFactory;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.request.DeviceIdRequestBody;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.request.ICypherRequest;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.DeviceIdResponse;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.ICypherResponse;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.LicenseAuthURLResponse;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.LicenseConfirmResponse;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.LicenseIssueResponse;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.PublicKeyResponse;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.ServiceInfoResponse;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.xml.DeviceIdParser;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.xml.LicenseAuthURLParser;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.xml.LicenseConfirmParser;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.xml.LicenseIssueParser;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.xml.PublicKeyParser;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.xml.ServiceInfoParser;
import jp.co.ralbedor.android.vallerex.license.util.LicenseUtil;
import jp.co.ralbedor.android.vallerex.license.util.PropertiesUtil;

import lombok.SneakyThrows;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Implements the status callback so that HttpConnection hands each raw response to checkStatus
 * before the body is parsed.
 */
public class LicenseServerCommunication implements HttpConnection.CheckStatusCallback {
    /**
     * Eagerly created single shared instance. The private constructor makes getInstance the only
     * way to reach it, so every caller shares the same urlString.
     */
    private static LicenseServerCommunication instance = new LicenseServerCommunication();
    /**
     * Target of every POST. It stays null until setUrlString receives a non-null value, and
     * communicate passes it to HttpRequest unchanged.
     */
    private String urlString = null;

    /**
     * Each operation compares the response's result against the error value only; that value
     * triggers createException, and any other result is returned to the caller.
     */
    public static final String LICENSE_SERVER_SUCCESS = "success";
    public static final String LICENSE_SERVER_ERROR   = "error";

    /**
     * The body is sent as a single form field, matching the data= prefix built in communicate.
     */
    private static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

    private LicenseServerCommunication() {
    }

    public static LicenseServerCommunication getInstance() {
        return instance;
    }

    public String getUrlString() {
        return urlString;
    }

    /**
     * A null argument is ignored, so the previously stored URL stays in place.
     */
    public void setUrlString(String urlString) {
        if(urlString == null) {
            return;
        }

        // Below Android P the URL is stored unchanged. From P on, apps targeting P or later block
        // cleartext HTTP by default, so the URL is converted to https only when the app's
        // targetSdkVersion is at least P.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            this.urlString = urlString;
        } else {
            PackageManager pm = ValleRexManager.getApplicationContext().getPackageManager();

            try {
                ApplicationInfo ai = pm.getApplicationInfo(ValleRexManager.getApplicationContext().getPackageName(), 0);

                if (ai == null || ai.targetSdkVersion < Build.VERSION_CODES.P) {
                    this.urlString = urlString;
                } else {
                    this.urlString = LicenseUtil.convertHttpToHttps(urlString);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup or the https conversion fails, a warning is logged and the
                // unconverted URL is kept, so the setter itself never fails.
                Logger2.warn(LicenseServerCommunication.class.getName(), "Fail to get ApplicationInfo");
                this.urlString = urlString;
            } catch (MalformedURLException e) {
                Logger2.warn(LicenseServerCommunication.class.getName(), "Fail to convert to https");
                this.urlString = urlString;
            }
        }
    }

    /**
     * サーバーとの通信を実施する
     * @param request
     * @param parser
     * @return
     * @throws LicenseServerException
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private ICypherResponse communicate(final ICypherRequest request, final CypherXmlParser parser) throws LicenseServerException {
        // A LicenseException raised inside the block keeps its own error code and message.
        // Transport, encoding and I/O failures become 603, and XML parse failures become 640.
        try {
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setUrlStr(this.urlString);
            httpRequest.setHttpMethodType("POST");
            httpRequest.setContentType(CONTENT_TYPE);

            //「data=」の文字列は必ずつく
            String datasrc = "data=";
            // The first five characters of the request's XML string are dropped. The rest is
            // encoded by LicenseUtil and appended after the fixed data= prefix to form the single
            // form field.
            datasrc += LicenseUtil.encode(request.toXmlString().substring(5));
            String encoding = "UTF-8";
            // The form body is sent as UTF-8; an unsupported encoding is reported as 603.
            httpRequest.setRequestEntity(datasrc, encoding);

            // Blocks until the response arrives. Passing this as the callback makes HttpConnection
            // run onCheckStatus, so a missing response or a 4xx/5xx status raises an exception
            // before any parsing.
            HttpResponse httpResponse = HttpConnection.synchronousCall(httpRequest, this);

            // The whole response body is held in memory and read by SAX, with the caller's parser
            // acting as the content handler that collects the result.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(httpResponse.getResData());
            XMLReader xmlReader = XMLReaderFactory.createXMLReader();
            try {
                // 外部エンティティは読み込まない
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXNotRecognizedException | SAXNotSupportedException e) {
                // 未対応のパーサーではそのまま続行する
            }
            // Each public method creates a new parser for every call, so no parse state carries
            // over from one request to the next.
            xmlReader.setContentHandler(parser);
            xmlReader.parse(new InputSource(inputStream));

        } catch (LicenseException e) {
            throw new LicenseServerException(e.getErrorCode(), e.getMessage(), e);
        } catch (HttpConnectionFailedException e) {
            throw new LicenseServerException(603, PropertiesUtil.getString("LI_LICSVR_INET_ERROR"), e);
        } catch (UnsupportedEncodingException e) {
            throw new LicenseServerException(603, PropertiesUtil.getString("LI_LICSVR_INET_ERROR"), e);
        } catch (SAXException e) {
            throw new LicenseServerException(640, PropertiesUtil.getString("LI_INTERNAL_ERROR"), e);
        } catch (IOException e) {
            throw new LicenseServerException(603, PropertiesUtil.getString("LI_LICSVR_INET_ERROR"), e);
        }

        // Returns whatever the parser collected, which may be null. Callers cast it to the
        // response type that matches the parser they supplied.
        return (ICypherResponse) parser.getParseResult();
    }

    /**
     * サーバーから受信データのステータスコードがエラーならExceptionをスローする
     * @param httpResponse
     * @throws LicenseServerException
     */
    private void checkStatus(final HttpResponse httpResponse) throws LicenseServerException {

        // A missing response is treated as a failed connection and maps to 601.
        if(httpResponse == null) {
            throw new LicenseServerException(601
                    , PropertiesUtil.getString("LI_LICSVR_CANNOT_CONNECT"));
        }

        int statusCode = httpResponse.getStatusCode();
        // Only statuses 400–599 are rejected. 407 becomes 511, and any other code becomes 604 with
        // the status in the message (for example, 500 gives 604 with "500"). 1xx–3xx pass through
        // to parsing.
        if(400 <= statusCode && statusCode <= 599) {
            // statusCodeが4xx,5xxの場合
            if(statusCode == 407) {
                // プロキシ認証エラー
                throw new LicenseServerException(511
                        , PropertiesUtil.getString("LI_COMM_PROXY_AUTH_FAILED"));
            } else {
                // その他のエラー
                throw new LicenseServerException(604
                        , PropertiesUtil.getString("LI_LICSVR_BAD_HTTP_STATUS", String.valueOf(statusCode)));
            }
        }
    }

    /**
     * サーバーが返したエラー記述からExceptionを生成する
     * @param errCode
     * @return
     */
    public LicenseServerException createException(int errCode) {
        // Only the low 16 bits of the server description are used: the top nibble of those bits is
        // a category and the low 12 bits a detail. For example, 0x2002 gives category 0x2000 and
        // detail 2, while 0x0186 gives category 0 and detail 390.
        int detailErrCode = 0x0000ffff & errCode;
        int category = 0x0000f000 & detailErrCode;
        int detail = 0x00000fff & detailErrCode;

        String msg = null;
        // Every branch below sets both msg and errorCode; 623 is only the starting value.
        int errorCode = 623;
        // Exact matches on the 16-bit value are tried first. Only values that match no case fall
        // through to the category check in default.
        switch(detailErrCode) {
            case LicenseServerErrorDescription.ERR_AUTHURL_INVALID_DATA:    // 認証URL取得の値が不正な場合
            case LicenseServerErrorDescription.ERR_AUTHURL_NO_CONTENTID:    // 認証URL取得でコンテンツIDがない
            case LicenseServerErrorDescription.ERR_AUTHURL_BAD_DATA:
                msg = PropertiesUtil.getString("LI_AUTHSVR_AUTH_FAILED"); //認証に失敗しました
                errorCode = 622;
                break;
            case LicenseServerErrorDescription.ERR_LICENSE_INVALID_DATA:    // ライセンス発行で暗号値が不正
                msg = PropertiesUtil.getString("LI_DIALOG_STRING_CHECK_ERROR_LICENSE_STR");
                errorCode = 605;
                break;
            case LicenseServerErrorDescription.ERR_LIC_MAXPC:               //最大コンピュータライセンスを超えた
                msg = PropertiesUtil.getString("LI_LICSVR_MAX_PC"); //ライセンス発行最大PC数を超えています
                errorCode = 614;
                break;
            case LicenseServerErrorDescription.ERR_LIC_MAXISSUE:             //最大ライセンスIssue枚数を超えた
                msg = PropertiesUtil.getString("LI_LICSVR_MAX_ISSUE_CREDITS"); //ユーザーの最大ライセンス発行数を超えています
                errorCode = 615;
                break;
            case LicenseServerErrorDescription.ERR_LIC_COMMODITY_BEFORE_START:
                msg = PropertiesUtil.getString("LI_LICSVR_ISSUE_BEFORE_START"); //ライセンス有効期間以前の日付でIssueしている
                errorCode = 616;
                break;
            case LicenseServerErrorDescription.ERR_LIC_COMMODITY_AFTER_END:
                msg = PropertiesUtil.getString("LI_LICSVR_ISSUE_AFTER_END"); //ライセンス有効期間以後の日付でIssueしている
                errorCode = 617;
                break;
            case LicenseServerErrorDescription.ERR_OUT_OF_TERM:             // 期間外の発行を行おうとしている
            {
                msg = PropertiesUtil.getString("LI_LICSVR_OUT_OF_TERM"); //期間外の発行を行おうとしている
                errorCode = 639;
                break;
            }
            case LicenseServerErrorDescription.ERR_LICENSE_INVALID_USERID:
                msg = PropertiesUtil.getString("LI_DIALOG_STRING_CHECK_ERROR_USERID_STR"); //ユーザーID・パスワードの入力内容をご確認ください
                errorCode = 310;
                break;
            case LicenseServerErrorDescription.ERR_LICENSE_NO_LICENSEID:
                msg = PropertiesUtil.getString("LI_AUTHSVR_NOT_PURCHASE"); //コンテンツを購入していません
                errorCode = 623;
                break;
            case LicenseServerErrorDescription.ERR_NOT_SUPPORTED_HELLO_VERSION:
                msg = PropertiesUtil.getString("LI_LICSVR_RETURNED_ERROR",
                                                ValleRexManager.getApplicationName());
                errorCode = 641;
                break;

// 910: 利用できないプラットフォーム
            case LicenseServerErrorDescription.ERR_FORBIDDEN_PLATFORM:
                msg = PropertiesUtil.getString("LI_LICSVR_FORBIDDEN_PLATFORM",
                                                ValleRexManager.getApplicationName());
                errorCode = 643;
                break;

            case LicenseServerErrorDescription.ERR_VALIDATE_PUBLICKEYPIN:
                msg = PropertiesUtil.getString("LI_LICSVR_RETURNED_ERROR",
                                                ValleRexManager.getApplicationName());
                errorCode = 642;
                break;
            case LicenseServerErrorDescription.ERR_LICENSE_UNMATCH_CONTENTID:
                msg = PropertiesUtil.getString("LI_LICSVR_FOR_OTHER_CONTENT"); //入力したURL が他のコンテンツ用のURL の可能性があります
                errorCode = 620;
                break;
            case LicenseServerErrorDescription.ERR_DB_FAILED_REGISTER_LICENSE:
                msg = PropertiesUtil.getString("LI_LICSVR_COMMODITYINFO_NOT_FOUND"); //ライセンス発行のためのセッションは存続していません
                errorCode = 618;
                break;
            case LicenseServerErrorDescription.ERR_LICENSE_NOT_ENTRIED:
                msg = PropertiesUtil.getString("LI_LICSVR_COMMODITYINFO_NOT_FOUND"); //ライセンス発行のためのセッションは存続していません
                errorCode = 618;
                break;
            case LicenseServerErrorDescription.ERR_ACCESS_AUTH_SERVER:
                msg = PropertiesUtil.getString("LI_AUTHSVR_CONNECTION_FAILED");
                errorCode = 625;
                break;
            case LicenseServerErrorDescription.ERR_AUTH_ACCESS_SERVER:
                msg = PropertiesUtil.getString("LI_AUTHSVR_BAD_RESPONSE");
                errorCode = 626;
                break;
            case LicenseServerErrorDescription.ERR_REQUIRED_TO_UPDATE:
                msg = PropertiesUtil.getString("CA_ERROR_REQUIRED_TO_UPDATE",
                        ValleRexManager.getApplicationName(), ValleRexManager.getApplicationName());
                errorCode = 100;
                break;

            default:
                // Creation-time and issue-time authentication errors are classified by detail:
                // 0x2002 has detail ERR_DETAIL_NOT_PURCHASE and yields 623, 0x1001 yields 622, and
                // any other detail yields 624.
                if((category == LicenseServerErrorDescription.ERR_AUTH_WHEN_CREATE) || (category == LicenseServerErrorDescription.ERR_AUTH_WHEN_ISSUE)) {
                    switch(detail) {
                        case LicenseServerErrorDescription.ERR_DETAIL_NOT_EXIST_USER:
                            msg = PropertiesUtil.getString("LI_AUTHSVR_AUTH_FAILED"); //認証に失敗しました
                            errorCode = 622;
                            break;
                        case LicenseServerErrorDescription.ERR_DETAIL_NOT_PURCHASE:
                            msg = PropertiesUtil.getString("LI_AUTHSVR_NOT_PURCHASE"); //コンテンツを購入していません
                            errorCode = 623;
                            break;
                        default:
                            msg = PropertiesUtil.getString("LI_AUTHSVR_ERROR");
                            errorCode = 624;
                            break;
                    }
                }
                else {
                    // Unrecognized descriptions are logged with the full original value, including
                    // any bits above the low 16, and map to 627.
                    Logger2.log(getClass().getName(), String.format("description[%d]", errCode));
                    msg = PropertiesUtil.getString("LI_LICSVR_ERROR");
                    errorCode = 627;
                }
                break;
        }

        // Appends the detail number and the local code to the message, so 0x0186 ends with
        // "[390:605]" and 0x2002 with "[2:623]".
        msg += String.format("\n[%d:%d]", detail, errorCode);
        return new LicenseServerException(errorCode, msg);
    }

    /**
     * 認証URL取得
     */
    @SneakyThrows
    public String getAuthenticateServerUrl(String contentId, byte[] licenseKey, LicenseTag licenseTag) {
        // Unlike the other operations, this one treats a null parse result as an error (503).
        // @SneakyThrows lets the checked LicenseServerException escape without a throws clause.
        LicenseAuthURLResponse response = null;

        // A null request means the request XML could not be built, which is reported as 211; the
        // other operations that check for a null request use the same code.
        CypherRequest request = CypherRequestFactory.createAuthenticateUrlRequest(contentId, licenseKey, licenseTag);
        if(request == null) {
            throw new LicenseServerException(211
                    , PropertiesUtil.getString("LI_INTERNAL_XML_CREATION_FAILED"));
        }
        // The parser receives the same license key that was used to build the request.
        LicenseAuthURLParser parser = new LicenseAuthURLParser(licenseKey);
        response = (LicenseAuthURLResponse) communicate(request, parser);
        if(response == null) {
            throw new LicenseServerException(503
                    , PropertiesUtil.getString("LI_COMM_RECEIVE_ERROR"));
        }

        // A server-side error result is turned into an exception from its numeric description;
        // otherwise the authentication URL is returned.
        if(LICENSE_SERVER_ERROR.equals(response.getResult())) {
            throw createException(response.getDescription());
        }

        return response.getAuthUrl();
    }

    /**
     * 有効期限確認
     * @param userId
     * @param licenseKey
     * @param contentId
     * @return
     */
    public LicenseConfirmResponse licenseConfirm(String userId, byte[] licenseKey, String contentId, List<LicenseTag> licenseTagList, Date issueDate) throws LicenseServerException {
        LicenseConfirmResponse response = null;

        CypherRequest request = CypherRequestFactory.createLicenseConfirmRequest(userId, licenseKey, contentId, licenseTagList, issueDate);
        if(request == null) {
            throw new LicenseServerException(211
                    , PropertiesUtil.getString("LI_INTERNAL_XML_CREATION_FAILED"));
        }

        // This parser is built without a license key, unlike the auth URL, issue and service info
        // parsers.
        LicenseConfirmParser parser = new LicenseConfirmParser();
        response = (LicenseConfirmResponse) communicate(request, parser);

        // A null parse result is returned as null instead of being raised, so callers must check
        // for it.
        if(response == null) {
            return response;
        }

        if(LICENSE_SERVER_ERROR.equals(response.getResult())) {
            throw createException(response.getDescription());
        }

        return response;
    }

    /**
     * ライセンス発行
     * @param userId
     * @param licenseKey
     * @param contentId
     * @param commodityId
     * @param licenseTagList
     * @param issueDate
     * @param deleteRight
     * @param scheme
     * @return
     * @throws LicenseServerException
     */
    public LicenseIssueResponse licenseIssue(String userId, byte[] licenseKey, String contentId, String commodityId, List<LicenseTag> licenseTagList
            , Date issueDate, boolean deleteRight, String scheme) throws LicenseServerException {
        LicenseIssueResponse response = null;

        // Builds the issue request from all eight arguments. The null-request, null-result and
        // error-result handling is the same as in licenseConfirm.
        CypherRequest request = CypherRequestFactory.createLicenseIssueRequest(userId, licenseKey, contentId, commodityId, licenseTagList, issueDate, deleteRight, scheme);
        if(request == null) {
            throw new LicenseServerException(211
                    , PropertiesUtil.getString("LI_INTERNAL_XML_CREATION_FAILED"));
        }

        LicenseIssueParser parser = new LicenseIssueParser(licenseKey);
        response = (LicenseIssueResponse) communicate(request, parser);
        if(response == null) {
            return response;
        }

        if(LICENSE_SERVER_ERROR.equals(response.getResult())) {
            throw createException(response.getDescription());
        }

        return response;
    }

    /**
     * サービス情報取得
     * @param userId
     * @param licenseKey
     * @return
     * @throws LicenseServerException
     */
    public ServiceInfoResponse serviceInfo(String userId, byte[] licenseKey) throws LicenseServerException {
        ServiceInfoResponse response = null;

        CypherRequest request = CypherRequestFactory.createServiceInfoRequest(userId, licenseKey);
        if(request == null) {
            throw new LicenseServerException(211
                    , PropertiesUtil.getString("LI_INTERNAL_XML_CREATION_FAILED"));
        }

        ServiceInfoParser parser = new ServiceInfoParser(licenseKey);
        response = (ServiceInfoResponse) communicate(request, parser);
        // As in licenseIssue, a missing parse result is returned as null and an error result is
        // raised through createException.
        if(response == null) {
            return response;
        }

        if(LICENSE_SERVER_ERROR.equals(response.getResult())) {
            throw createException(response.getDescription());
        }

        return response;

    }

    /**
     * 公開鍵取得
     * @return
     * @throws LicenseServerException
     */
    public PublicKeyResponse publicKey() throws LicenseServerException {
        PublicKeyResponse response = null;

        // The public key request takes no arguments, and its parser needs no license key.
        CypherRequest request = CypherRequestFactory.createPublicKeyRequest();
        PublicKeyParser parser = new PublicKeyParser();
        response = (PublicKeyResponse) communicate(request, parser);
        // Null results are returned to the caller, and error results go through createException.
        if(response == null) {
            return response;
        }

        if(LICENSE_SERVER_ERROR.equals(response.getResult())) {
            throw createException(response.getDescription());
        }

        return response;

    }

    /**
     * 機器ID取得・登録
     * @param userId
     * @param licenseKey
     * @param licenseeDeviceTag
     * @param reqType
     * @return
     * @throws LicenseServerException
     */
    public DeviceIdResponse inquireOrValidateDeviceId(String userId, byte[] licenseKey, LicenseeDeviceTag licenseeDeviceTag, DeviceIdRequestBody.DEVICEID_REQTYPE reqType) throws LicenseServerException {
        DeviceIdResponse response = null;

        CypherRequest request = CypherRequestFactory.createDeviceIdInquireOrValidateRequest(userId, licenseKey, licenseeDeviceTag, reqType);
        if(request == null) {
            throw new LicenseServerException(211
                    , PropertiesUtil.getString("LI_INTERNAL_XML_CREATION_FAILED"));
        }
        // licenseeDeviceTag must be non-null, because its scheme is read here to configure the
        // parser.
        DeviceIdParser parser = new DeviceIdParser(licenseKey, licenseeDeviceTag.getScheme());
        response = (DeviceIdResponse) communicate(request, parser);

        // Two kinds of error reply are returned instead of thrown, so callers must inspect the
        // result. The first is a validate request whose description is positive with low 16 bits
        // 0x0149; the second is an inquiry request whose low 16 bits are 0x014e. For example,
        // 0x10149 is returned for a validate request, but for an inquiry it is thrown and maps to
        // 627.
        if(response != null && LICENSE_SERVER_ERROR.equals(response.getResult())) {
            if(reqType.equals(DeviceIdRequestBody.DEVICEID_REQTYPE.validate)
                    && 0 < response.getDescription() && LicenseServerErrorDescription.ERR_DEVICEID_VALIDATE_ERROR == (0x0000ffff& response.getDescription())) {
                // デバイスIDの発行が必要
                return response;
            } else if(reqType.equals(DeviceIdRequestBody.DEVICEID_REQTYPE.inquiry)
                    && 0 < response.getDescription() && LicenseServerErrorDescription.ERR_DEVICEID_NO_NEED_ADDED_DEVICEID == (0x0000ffff& response.getDescription())) {
                // 不要なデバイスIDの発行
                return response;
            }

            throw createException(response.getDescription());
        }

        // Success replies and null results reach the caller unchanged.
        return response;
    }

    /**
     * Called by HttpConnection.synchronousCall for each response. It delegates to checkStatus so
     * that the status rules live in one place.
     */
    @Override
    public void onCheckStatus(HttpResponse httpResponse) throws LicenseServerException
    {
        checkStatus(httpResponse);
    }

}
