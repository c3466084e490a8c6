/*
 * Coded license error raised for authentication server failures. The constants are server error
 * codes that AuthenticationServerCommunication maps to messages, and the constructor taking a
 * cause also logs it.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication;

import log.Logger2;
import jp.co.ralbedor.android.vallerex.license.LicenseException;

public class AuthenticationServerException extends LicenseException
{
	public static final int AU_BAD_PARAMETER= 200;
	public static final int AU_NOT_PURCHASE= 201;
	public static final int AU_MAX_ISSUE_CREDITS= 202;
	public static final int AU_MAX_PC= 203;
	public static final int AU_COMMODITY_BEFORE_START= 204;
	public static final int AU_COMMODITY_AFTER_END= 205;
	
	private static final long serialVersionUID = 637843090836455662L;

	public AuthenticationServerException(int code, String reason)
	{
		super(code, reason);
		setErrorCode(code);
	}
	
	public AuthenticationServerException(int code, String reason, Throwable e)
	{
		super(code, reason, e);
		setErrorCode(code);
		// Every wrapped cause is logged here, so communicate's catch blocks log without extra
		// calls.
		Logger2.error(e);
	}
}
