package app.license2;

import base.BaseLicenseException;

/**
 * Holds its own errorCode field. Both constructors set it, and getErrorCode returns it.
 */
public class LicenseException extends BaseLicenseException {
	private int errorCode;
	
	public LicenseException(int errorCode, String message) {
		super(errorCode, message);
		
		setErrorCode(errorCode);
	}

	public LicenseException(int errorCode, String message, Throwable cause) {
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
