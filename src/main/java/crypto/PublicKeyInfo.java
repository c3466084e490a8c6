package crypto;

import app.drm2.ConfigResponse;

/**
 * The licence server's public key record, as the key check in PublicKeyManager reads it. Built
 * from the server's service information reply, which carries the key, its algorithm and version;
 * the reply names no issuer, serial, subject, validity, usage or signature, so those stay null
 * and the key check refuses such a key.
 */
public class PublicKeyInfo {

	private String issuer;
	private String serialNumber;
	private String subject;
	private String keyId;
	private String publicKey;
	private String algorithm;
	private String validFrom;
	private String validTo;
	private String version;
	private String usage;
	private String signature;

	public PublicKeyInfo(ConfigResponse response) {
		this.publicKey = response.getHeader();
		this.algorithm = response.getToken();
		this.version = response.getLocale();
	}

	public String getIssuer() {
		return issuer;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getSubject() {
		return subject;
	}

	public String getKeyId() {
		return keyId;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public String getValidFrom() {
		return validFrom;
	}

	public String getValidTo() {
		return validTo;
	}

	public String getVersion() {
		return version;
	}

	public String getUsage() {
		return usage;
	}

	public String getSignature() {
		return signature;
	}
}
