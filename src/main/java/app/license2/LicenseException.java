/*
 * Extends the library LicenseException and keeps the error code in its own field, set by both
 * constructors and served through the overridden accessors.
 */
package app.license2;



public class LicenseException extends jp.co.ralbedor.android.vallerex.license.LicenseException {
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
