/*
 * Holds a server authentication reply: an error code with its message, plus an spki string and a
 * convertId. Each field is set and read through plain accessors, with no checks or conversion.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.response;

public class AuthenticateServerResponse implements ICypherResponse {
	/**
	 * Stays 0 until setErrCode is called. Nothing here tells an unset code apart from a real 0.
	 */
	private int errCode;
	private String errMessage;
	
	private String spki;
	private String convertId;

	
	public String getConvertId() {
		return convertId;
	}

	public int getErrCode() {
		return errCode;
	}
	
	public String getErrMessage() {
		return errMessage;
	}
	
	
	public String getSpki() {
		return spki;
	}

	public void setConvertId(String convertId) {
		this.convertId = convertId;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public void setErrMessage(String errMessage) {
		this.errMessage = errMessage;
	}

	public void setSpki(String spki) {
		this.spki = spki;
	}

}
