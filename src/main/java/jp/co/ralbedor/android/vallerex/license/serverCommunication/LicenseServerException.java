package jp.co.ralbedor.android.vallerex.license.serverCommunication;

import jp.co.ralbedor.android.vallerex.license.LicenseException;

public class LicenseServerException extends LicenseException {
	
	public static final int LI_COMMON_SUCCESS											= 0;
	public static final int LI_COMMON_NOT_ENOUGH_MEMORY									= 1;
	public static final int LI_COMMON_REQUIRED_TO_UPDATE								= 100;
	
    // An internal error ( internal error )
    public static final int LI_INTERNAL_ERROR						= 200;
    // encryption failure ( internal error )
    public static final int LI_INTERNAL_CRYPTO_FAILED			    = 210;
    // XML creation failure ( internal error )
    public static final int LI_INTERNAL_XML_CREATION_FAILED = 211;

    // file not found
    public static final int LI_FILE_NOT_FOUND							= 400;
    // invalid path
    public static final int LI_FILE_BAD_PATH							= 401;
    // permission denied
    public static final int LI_FILE_ACCESS_DENIED				= 402;
    // shared violation
    public static final int LI_FILE_SHARING_VIOLATION				= 403;
    // operation a locked file
    public static final int LI_FILE_LOCK_VIOLATION					= 404;
    // no enough space on the disk
    public static final int LI_FILE_DISK_FULL						= 405;
    // drive not ready 
    public static final int LI_FILE_HARD_IO							= 406;

    // The sevice file not found
    public static final int LI_FILE_SERVICE_NOT_FOUND						= 1209;
    // Failed to open a service file
    public static final int LI_FILE_SERVICE_OPEN_FAILED					= 1208;
    // Failed to create a service file
    public static final int LI_FILE_SERVICE_CREATION_FAILED			    = 1207;
    // service file's integrity has lost
    public static final int LI_FILE_SERVICE_BROKEN							= 1211; 
    // service file's access error ( read/write )
    public static final int LI_FILE_SERVICE_FILE_OPERATION_FAILED			= 1210;
    // service file's access error ( hash calculation/check )
    public static final int LI_FILE_SERVICE_OPERATION_FAILED					= 1212;
    
    // Contents file not found
    public static final int LI_FILE_CONTENT_NOT_FOUND						= 1216;
    // failed to open file
    public static final int LI_FILE_CONTENT_OPEN_FAILED					= 1215;
	// failed to create file
    public static final int LI_FILE_CONTENT_CREATION_FAILED			= 1214;
    // the file's integrity has lost 
    public static final int LI_FILE_CONTENT_BROKEN							= 1218;
    // contents/hash file's access error ( read/write )
    public static final int LI_FILE_CONTENT_FILE_OPERATION_FAILED			= 1217;
    // contents/hash operation error (calculation/check  hash)
    public static final int LI_FILE_CONTENT_OPERATION_FAILED					= 1219;
    
    // policy file not found
    public static final int LI_FILE_POLICY_NOT_FOUND						= 1222;
    // policy file open error
    public static final int LI_FILE_POLICY_OPEN_FAILED						= 1221;
    // policy file creation error
    public static final int LI_FILE_POLICY_CREATION_FAILED			    = 1220;
    // broken policy file
    public static final int LI_FILE_POLICY_BROKEN							= 1224;
    // policy file access error (read/write)
    public static final int LI_FILE_POLICY_FILE_OPERATION_FAILED			= 1223;
    // policy file access error
    public static final int LI_FILE_POLICY_OPERATION_FAILED					= 1225; 
	    
    // license file not found
    public static final int LI_FILE_LICENSE_NOT_FOUND					= 1229;
    // license file open error
    public static final int LI_FILE_LICENSE_OPEN_FAILED				= 1228;
	// license file creation error 
    public static final int LI_FILE_LICENSE_CREATION_FAILED			= 1226;
    // license file update error
    public static final int LI_FILE_LICENSE_UPDATE_FAILED				= 1227;    
    // license file is destroyed
    public static final int LI_FILE_LICENSE_BROKEN						= 1231;
    // license file can't access (read/write)
    public static final int LI_FILE_LICENSE_FILE_OPERATION_FAILED			= 1230;
    // failed to license file operation (hash calcurate /valid )
    public static final int LI_FILE_LICENSE_OPERATION_FAILED			= 1232;
    // the license file is full
    public static final int LI_FILE_LICENSE_FULL						= 1233;
    // a license already exist
    public static final int LI_FILE_LICENSE_ALREDY_EXISTS				= 1234;    
    // error deleting the license
    public static final int LI_FILE_LICENSE_DELETE_FAILED				= 1238;
    // error cancelling a license
    public static final int LI_FILE_LICENSE_CANCEL_FAILED				= 1237;    
    // failed to use a licence
    public static final int LI_FILE_LICENSE_USE_FAILED					= 1236;    
    // no credits left on the licence
    public static final int LI_FILE_LICENSE_NO_CREDITS					= 1239;
    // still not effective license 
    public static final int LI_FILE_LICENSE_NOT_EFFECTIVE				= 1240;
    // expired license
    public static final int LI_FILE_LICENSE_EXPIRED					= 1241;
    //not active license
    public static final int LI_FILE_LICENSE_NOT_ACTIVE					= 1242;
    // current time not correct 
    public static final int LI_FILE_LICENSE_BAD_CURRENT_TIME			= 1243;
    // not a registered user
    public static final int LI_FILE_LICENSE_NOT_LICENSED_USER			= 1244;
    // not supported 
    public static final int LI_FILE_LICENSE_UNAVAILABLE_AUTHTYPE		= 1246;

    // Inet error code
    // login server non-acceptance or timeout error
    public static final int LI_LICSVR_TIMEOUT						= 600;
    // cannot find the license server
    public static final int LI_LICSVR_CANNOT_CONNECT				= 601;
    // resolve to connect the server
    public static final int LI_LICSVR_NAME_NOT_RESOLVED			= 602;
    // internet error
    public static final int LI_LICSVR_INET_ERROR					= 603;
    // uncertain HTTP status code has received
    public static final int LI_LICSVR_BAD_HTTP_STATUS			= 604;
    // cannot interprete the received data
    public static final int LI_LICSVR_BAD_RESPONSE				= 605;
    // parse error
    public static final int LI_LICSVR_PARSING_FAILED				= 606;

    // The user does not have the correspondence of the specified license 
    public static final int LI_LICSVR_LICENSE_NOT_AVAILABLE		= 613;
    // Number of licences registered for the same device of the user has achieved the maximum limit 
    public static final int LI_LICSVR_MAX_PC						= 614;
    // Number of issuances of the license has achieved the maximum limit
    public static final int LI_LICSVR_MAX_ISSUE_CREDITS			= 615;
    // license issue before the issue period ( start date )
    public static final int LI_LICSVR_ISSUE_BEFORE_START			= 616;
    // license issue after the issue period ( end date )  
    public static final int LI_LICSVR_ISSUE_AFTER_END				= 617;
    // commodity information not found on the license server
    public static final int LI_LICSVR_COMMODITYINFO_NOT_FOUND		= 618;
    // The user has no registration of contract information regarding the specified license 
    public static final int LI_LICSVR_NOT_PURCHASE				= 619;
    // The license acquisition request is for other content
    public static final int LI_LICSVR_FOR_OTHER_CONTENT			= 620;
    // unauthorised time lag
    public static final int LI_LICSVR_UNALLOWABLE_TIMELAG			= 621;
    // term of validity expired
    public static final int LI_LICSVR_OUT_OF_TERM                 = 639;
    //case of reception of an unanticipated error
    public static final int LI_LICSVR_ERROR                       = 627;    
    /// <summary>hello version not supported</summary>
    public static final int LI_LICSVR_NOT_SUPPORTED_HELLO_VERSION	    = 641;
    /// <summary>Public key PIN check failure after hello</summary>
    public static final int LI_LICSVR_FAILED_VALIDATE_PUBLICKEYPIN	= 642;
    /// <summary>Unsupported OS</summary>
    public static final int LI_LICSVR_FORBIDDEN_PLATFORM				= 643;
    
    // Proxy Server error code
    // offline mode
    public static final int LI_COMM_OFFLINE_MODE					= 500;
    // failure  (access  the proxy server )
    public static final int LI_COMM_REQUEST_ERROR					= 502;
    // failure  (read the response information )
    public static final int LI_COMM_RECEIVE_ERROR					= 503;
    // setting error of proxy
    public static final int LI_COMM_BAD_PROXY_SETTINGS			    = 504;
    // unknown server
    public static final int LI_COMM_INVALID_SERVER_RESPONSE	        = 508;
    // proxy authorisation error
    public static final int LI_COMM_PROXY_AUTH_FAILED				= 511;

    // Authentication Server Error Codes
    // Unable to connect to the authentication server
    public static final int LI_AUTHSVR_CONNECTION_FAILED			= 625;
    // authentication failure 
    public static final int LI_AUTHSVR_AUTH_FAILED					= 622;
    // not subscribed to authentication
    public static final int LI_AUTHSVR_NOT_PURCHASE				    = 623;
    // error
    public static final int LI_AUTHSVR_ERROR						= 624;
    // problem of reception of the response
    public static final int LI_AUTHSVR_BAD_RESPONSE               = 626;

    //"Service not found"
	public static final int LI_SERVICE_NOT_READY					       = 550;
	//"Failed to start service"
	public static final int LI_SERVICE_STARTING_FAILED 				       = 551;
	// "Service error"
	public static final int LI_SERVICE_ERROR							   = 552;
	// "Service communications error"
	public static final int LI_SERVICE_COMM_ERROR						   = 553;
	// "Service error"
	public static final int LI_SERVICE_SUPPORT_PROGRAM_ERROR			   = 554;
	// "Service communications error"
	public static final int LI_SERVICE_SUPPORT_PROGRAM_COMM_ERROR		   = 555;	
    
	private static final long serialVersionUID = -8039579226548587026L;
	
	private int errorCode;
	
	public LicenseServerException() {
		super();		
	}
	
	public LicenseServerException(final int errorCode, final String message) {
		super(errorCode, message);
		setErrorCode(errorCode);
	}
	
	public LicenseServerException(final int errorCode, final String message, final Throwable cause) {
		super(errorCode, message, cause);
		setErrorCode(errorCode);
	}

	@Override
	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	
}
