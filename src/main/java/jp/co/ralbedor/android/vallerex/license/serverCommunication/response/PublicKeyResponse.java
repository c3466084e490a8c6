/*
 * Flat holder for a public-key reply, with no envelope and no decryption. Result, description,
 * key, key length, algorithm, mode, version and flags are stored directly in its own fields. Only
 * the service id goes through a ServiceInfoTag, which the constructor creates.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.response;

import jp.co.ralbedor.android.vallerex.license.serverCommunication.ServiceInfoTag;

public class PublicKeyResponse implements ICypherResponse {
	/**
	 * algorithm, mode, hardwareInfo and serviceFlags are plain fields here, not stored in
	 * serviceInfo. The tag's own values for these stay untouched and unread.
	 */
	private String algorithm;
	private int description;
	private String encrypteddata;
	private int hardwareInfo;
	private int keyLength;
	private String mode;
	private String publicKey;
	private String result;
	private int serviceFlags;
	/**
	 * Only its service id is read or written. It is never replaced after construction.
	 */
	private ServiceInfoTag serviceInfo;
	private String version;

	public PublicKeyResponse() {
		serviceInfo = new ServiceInfoTag();
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public int getDescription() {
		return description;
	}

	public String getEncrypteddata() {
		return encrypteddata;
	}

	public int getHardwareInfo() {
		return hardwareInfo;
	}

	public int getKeyLength() {
		return keyLength;
	}

	public String getMode() {
		return mode;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public String getResult() {
		return result;
	}

	public int getServiceFlags() {
		return serviceFlags;
	}

	public String getServiceId() {
		return serviceInfo.getServiceId();
	}

	public String getVersion() {
		return version;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public void setDescription(int description) {
		this.description = description;
	}

	public void setEncrypteddata(String encrypteddata) {
		this.encrypteddata = encrypteddata;
	}

	public void setHardwareInfo(int hardwareInfo) {
		this.hardwareInfo = hardwareInfo;
	}

	public void setKeyLength(int keyLength) {
		this.keyLength = keyLength;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setServiceFlags(int serviceFlags) {
		this.serviceFlags = serviceFlags;
	}

	public void setServiceId(String serviceId) {
		serviceInfo.setServiceId(serviceId);
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
