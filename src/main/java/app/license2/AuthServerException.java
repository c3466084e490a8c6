/*
 * License exception carrying a numeric error code; the variant with a cause also logs that cause
 * through Logger2 as soon as it is constructed.
 */
package app.license2;

import jp.co.ralbedor.android.vallerex.license.LicenseException;
import log.Logger2;

public class AuthServerException extends LicenseException {

	public AuthServerException(int errorCode, String message) {
		super(errorCode, message);
		setErrorCode(errorCode);
	}
	public AuthServerException(int errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
        setErrorCode(errorCode);
        Logger2.error(cause);
	    
	}
}
