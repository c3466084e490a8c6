/*
 * Checked exception that pairs a message and optional cause with an int error code. The public
 * constants are the known codes, grouped by prefix into numeric bands, and no two of them share a
 * value. The code is a plain mutable field with no validation, so any int, listed or not, can be
 * stored, and an instance made with the no-argument constructor reports 0.
 */
package jp.co.ralbedor.android.vallerex.license;

public class LicenseException extends Exception {

	/**
	 * Fixed serialization id, so serialized instances stay readable only while this value is left
	 * unchanged.
	 */
	private static final long serialVersionUID = -8039579226548587026L;
	
	/**
	 * Error Codes
	 */
	public static final int	LI_COMMON_SUCCESS									= 0;
	public static final int	LI_COMMON_NOT_ENOUGH_MEMORY							= 1;
	public static final int LI_COMMON_REQUIRED_TO_UPDATE						= 100;

	/**
	 * Internal codes use 200 and then 210–213, leaving 201–209 unused.
	 */
	public static final int	LI_INTERNAL_ERROR									= 200;
	public static final int	LI_INTERNAL_CRYPTO_FAILED							= 210;
	public static final int	LI_INTERNAL_XML_CREATION_FAILED						= 211;
	public static final int	LI_INTERNAL_INVALID_HELLO_VERSION					= 212;
	public static final int	LI_INTERNAL_HELLO_VERYFY_FAILED						= 213;

	/**
	 * File codes run contiguously from 400 to 406.
	 */
	public static final int	LI_FILE_NOT_FOUND									= 400;
	public static final int	LI_FILE_BAD_PATH									= 401;
	public static final int	LI_FILE_ACCESS_DENIED								= 402;
	public static final int	LI_FILE_SHARING_VIOLATION							= 403;
	public static final int	LI_FILE_LOCK_VIOLATION								= 404;
	public static final int	LI_FILE_DISK_FULL									= 405;
	public static final int	LI_FILE_HARD_IO										= 406;

	/**
	 * Communication codes are sparse: 501, 505–507 and 509–510 have no constant.
	 */
	public static final int	LI_COMM_OFFLINE_MODE								= 500;
	public static final int	LI_COMM_REQUEST_ERROR								= 502;
	public static final int	LI_COMM_RECEIVE_ERROR								= 503;
	public static final int	LI_COMM_BAD_PROXY_SETTINGS							= 504;
	public static final int	LI_COMM_INVALID_SERVER_RESPONSE						= 508;
	public static final int	LI_COMM_PROXY_AUTH_FAILED							= 511;

	/**
	 * License-server codes run 600–606 here, resume at 613 and continue in a second block from
	 * 639.
	 */
	public static final int	LI_LICSVR_TIMEOUT									= 600;
	public static final int	LI_LICSVR_CANNOT_CONNECT							= 601;
	public static final int	LI_LICSVR_NAME_NOT_RESOLVED							= 602;
	public static final int	LI_LICSVR_INET_ERROR								= 603;
	public static final int	LI_LICSVR_BAD_HTTP_STATUS							= 604;
	public static final int	LI_LICSVR_BAD_RESPONSE								= 605;
	public static final int	LI_LICSVR_PARSING_FAILED							= 606;
	public static final int	LI_LICSVR_LICENSE_NOT_AVAILABLE						= 613;
	public static final int	LI_LICSVR_MAX_PC									= 614;
	public static final int	LI_LICSVR_MAX_ISSUE_CREDITS							= 615;
	public static final int	LI_LICSVR_ISSUE_BEFORE_START						= 616;
	public static final int	LI_LICSVR_ISSUE_AFTER_END							= 617;
	public static final int	LI_LICSVR_COMMODITYINFO_NOT_FOUND					= 618;
	/**
	 * Declared out of numeric order: 619, then 621 before 620, then 639; the values, not the order
	 * of declaration, matter.
	 */
	public static final int LI_LICSVR_NOT_PURCHASE                              = 619;
	public static final int LI_LICSVR_UNALLOWABLE_TIMELAG                       = 621;
	public static final int LI_LICSVR_FOR_OTHER_CONTENT                         = 620;
	public static final int LI_LICSVR_OUT_OF_TERM                               = 639;
	public static final int	LI_LICSVR_XML_READ_FAILED							= 640;
	public static final int	LI_LICSVR_NOT_SUPPORTED_HELLO_VERSION				= 641;
	public static final int	LI_LICSVR_FAILED_VALIDATE_PUBLICKEYPIN				= 642;
	public static final int	LI_LICSVR_FORBIDDEN_PLATFORM						= 643;
	/**
	 * 627 lies inside the 622–629 span used by the AUTHSVR constants below, so a band check on
	 * 622–629 also catches this license-server code.
	 */
	public static final int	LI_LICSVR_ERROR               										 	= 627;

	/**
	 * 556–559 continue right after the service codes 550–555 declared further down.
	 */
	public static final int	LI_AUTH_ERROR_SERVICE_ID							= 556;
	public static final int	LI_AUTH_ERROR_CONTENT_ID							= 557;
	public static final int	LI_AUTH_ERROR_COMMODITY_ID							= 558;
	public static final int	LI_AUTH_ERROR_AUTH_TYPE								= 559;

	/**
	 * AUTHSVR error codes.
	 */
	public static final int	LI_AUTHSVR_AUTH_FAILED								= 622;
	/**
	 * Auth-server codes are declared out of order; together with 622 above they cover 622–629
	 * except 627, which belongs to LI_LICSVR_ERROR.
	 */
	public static final int	LI_AUTHSVR_NOT_PURCHASE								= 623;
	public static final int	LI_AUTHSVR_CONNECTION_FAILED						= 625;
	public static final int	LI_AUTHSVR_BAD_RESPONSE								= 626;
	public static final int	LI_AUTHSVR_ERROR									= 624;
	public static final int	LI_AUTHSVR_BAD_HTTP_STATUS							= 629;
	public static final int	LI_AUTHSVR_UNSUPPORTED_STATUS_CODE					= 628;
	/**
	 * 650–652 sit just past the license-server block ending at 643.
	 */
	public static final int	LI_AUTHSVR_XML_READ_FAILED                          = 650;
    public static final int	LI_AUTHSVR_FILE_IO                          		= 651;
    public static final int	LI_AUTHSVR_UNSUPPORTED_ENCODING                     = 652;

	/**
	 * Service codes take 550–555, between the communication codes and the 556–559 auth codes.
	 */
	public static final int	LI_SERVICE_NOT_READY								= 550;
	public static final int	LI_SERVICE_STARTING_FAILED							= 551;
	public static final int	LI_SERVICE_ERROR									= 552;
	public static final int	LI_SERVICE_COMM_ERROR								= 553;
	public static final int	LI_SERVICE_SUPPORT_PROGRAM_ERROR					= 554;
	public static final int	LI_SERVICE_SUPPORT_PROGRAM_COMM_ERROR				= 555;

	/**
	 * File-area codes from here on are 1207 and above; 1213 is skipped between the service and
	 * content groups.
	 */
	public static final int	LI_FILE_SERVICE_CREATION_FAILED						= 1207;
	public static final int	LI_FILE_SERVICE_OPEN_FAILED							= 1208;
	public static final int	LI_FILE_SERVICE_NOT_FOUND							= 1209;
	public static final int	LI_FILE_SERVICE_FILE_OPERATION_FAILED				= 1210;
	public static final int	LI_FILE_SERVICE_BROKEN								= 1211;
	public static final int	LI_FILE_SERVICE_OPERATION_FAILED					= 1212;

	public static final int	LI_FILE_CONTENT_CREATION_FAILED						= 1214;
	public static final int	LI_FILE_CONTENT_OPEN_FAILED							= 1215;
	public static final int	LI_FILE_CONTENT_NOT_FOUND							= 1216;
	public static final int	LI_FILE_CONTENT_FILE_OPERATION_FAILED				= 1217;
	public static final int	LI_FILE_CONTENT_BROKEN								= 1218;
	public static final int	LI_FILE_CONTENT_OPERATION_FAILED					= 1219;

	public static final int	LI_FILE_POLICY_CREATION_FAILED						= 1220;
	public static final int	LI_FILE_POLICY_OPEN_FAILED							= 1221;
	public static final int	LI_FILE_POLICY_NOT_FOUND							= 1222;
	public static final int	LI_FILE_POLICY_FILE_OPERATION_FAILED				= 1223;
	public static final int	LI_FILE_POLICY_BROKEN								= 1224;
	public static final int	LI_FILE_POLICY_OPERATION_FAILED						= 1225;

	/**
	 * License-file codes run 1226–1234, skip 1235, continue 1236–1244, skip 1245 and end at 1246.
	 */
	public static final int	LI_FILE_LICENSE_CREATION_FAILED						= 1226;
	public static final int	LI_FILE_LICENSE_UPDATE_FAILED						= 1227;
	public static final int	LI_FILE_LICENSE_OPEN_FAILED							= 1228;
	public static final int	LI_FILE_LICENSE_NOT_FOUND							= 1229;
	public static final int	LI_FILE_LICENSE_FILE_OPERATION_FAILED				= 1230;
	public static final int	LI_FILE_LICENSE_BROKEN								= 1231;
	public static final int	LI_FILE_LICENSE_OPERATION_FAILED					= 1232;
	public static final int	LI_FILE_LICENSE_FULL								= 1233;
	public static final int	LI_FILE_LICENSE_ALREDY_EXISTS						= 1234;
	public static final int	LI_FILE_LICENSE_USE_FAILED							= 1236;
	public static final int	LI_FILE_LICENSE_CANCEL_FAILED						= 1237;
	public static final int	LI_FILE_LICENSE_DELETE_FAILED						= 1238;
	public static final int	LI_FILE_LICENSE_NO_CREDITS							= 1239;
	public static final int	LI_FILE_LICENSE_NOT_EFFECTIVE						= 1240;
	public static final int	LI_FILE_LICENSE_EXPIRED								= 1241;
	public static final int	LI_FILE_LICENSE_NOT_ACTIVE							= 1242;
	public static final int	LI_FILE_LICENSE_BAD_CURRENT_TIME					= 1243;
	public static final int LI_FILE_LICENSE_NOT_LICENSED_USER 					= 1244;
	public static final int LI_FILE_LICENSE_UNAVAILABLE_AUTHTYPE                = 1246;

	/**
	 * These use a different prefix and take 1300–1303 as creation/open pairs.
	 */
	public static final int	HUK_FILE_CREATION_FAILED							= 1300;
	public static final int	HUK_FILE_OPEN_FAILED								= 1301;

	public static final int	HIF_FILE_CREATION_FAILED							= 1302;
	public static final int	HIF_FILE_OPEN_FAILED								= 1303;
	
	/**
	 * Device-file codes 1400–1402 are the highest values in the class.
	 */
	public static final int	LI_FILE_DEVICE_CREATION_FAILED						= 1400;
	public static final int	LI_FILE_DEVICE_OPEN_FAILED							= 1401;
	public static final int	LI_FILE_DEVICE_NOT_FOUND							= 1402;
	
	/**
	 * Defaults to 0, the value of LI_COMMON_SUCCESS, so comparing against that constant also
	 * matches an exception built without a code.
	 */
	private int errorCode;
	
	/**
	 * Leaves message, cause and code unset; set the code afterwards with setErrorCode if one
	 * applies.
	 */
	public LicenseException() {
		super();
	}
	
	/**
	 * The message goes to Exception and the code is stored as given, without checking it against
	 * the constants.
	 */
	public LicenseException(final int errorCode, final String detailMessage) {
		super(detailMessage);
		setErrorCode(errorCode);
	}
	
	/**
	 * Same as the two-argument form, also recording the underlying cause for getCause.
	 */
	public LicenseException(final int errorCode, final String detailMessage, final Throwable throwable) {
		super(detailMessage, throwable);
		setErrorCode(errorCode);
	}
	
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Public, so the code can be replaced after the exception is created or thrown; the last value
	 * set is what getErrorCode returns.
	 */
	public void setErrorCode(final int errorCode) {
		this.errorCode = errorCode;
	}
}
