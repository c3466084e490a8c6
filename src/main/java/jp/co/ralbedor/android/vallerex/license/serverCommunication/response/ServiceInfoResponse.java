/*
 * Service-info sync response that delegates every accessor to a CypherResponseEnvelope built with
 * its default body. Service name, key, id, flags, mode, algorithm and hardware info therefore end
 * up in that body's ServiceInfoTag, while server time sits in the body itself. parseCore decrypts
 * and parses through the envelope, and getResponseEnvelope exposes the envelope so callers can
 * reach it directly.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.response;

import java.util.Date;

import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.ServiceInfoTag;

/**
 * サービス情報同期した後に返すレスポンス
 */
public class ServiceInfoResponse implements ICypherResponse {

	private CypherResponseEnvelope responseEnvelope;


	public ServiceInfoResponse() {
		responseEnvelope = new CypherResponseEnvelope();
	}

	public int getDescription() {
		return responseEnvelope.getDescription();
	}

	/**
	 * Returns the payload before parseCore runs. After a successful parse it returns null, because
	 * the envelope clears it.
	 */
	public String getEncryptedData() {
		return responseEnvelope.getEncryptedData();
	}

	public String getIv() {
		return responseEnvelope.getIv();
	}

	public String getMode() {
		return responseEnvelope.getMode();
	}

	/**
	 * Returns the live envelope, not a copy, so changes made through it show up in this response's
	 * getters.
	 */
	public CypherResponseEnvelope getResponseEnvelope() {
		return responseEnvelope;
	}

	public String getResult() {
		return responseEnvelope.getResult();
	}

	public Date getServerTime() {
		return responseEnvelope.getServerTime();
	}

	public int getServiceFlags() {
		return responseEnvelope.getServiceFlags();
	}

	public String getServiceId() {
		return responseEnvelope.getServiceId();
	}

	public ServiceInfoTag getServiceInfo() {
		return responseEnvelope.getServiceInfo();
	}

	public String getServiceKey() {
		return responseEnvelope.getServiceKey();
	}

	public String getServiceName() {
		return responseEnvelope.getServiceName();
	}

	public void parseCore(CypherXmlParser handler, byte[] key) {
		responseEnvelope.parseCore(handler, key);
	}

	public void setAlgorithm(String algorithm) {
		responseEnvelope.setAlgorithm(algorithm);
	}

	public void setDescription(int description) {
		responseEnvelope.setDescription(description);
	}

	public void setEncryptedData(String encryptedData) {
		responseEnvelope.setEncryptedData(encryptedData);
	}

	public void setHardwareInfo(int hardwareInfo) {
		responseEnvelope.setHardwareInfo(hardwareInfo);
	}

	public void setIv(String iv) {
		responseEnvelope.setIv(iv);
	}

	public void setMode(String mode) {
		responseEnvelope.setMode(mode);
	}

	public void setResult(String result) {
		responseEnvelope.setResult(result);
	}

	/**
	 * Stored in the body, not in the ServiceInfoTag, so a later setServiceInfo leaves it
	 * unchanged.
	 */
	public void setServerTime(Date serverTime) {
		responseEnvelope.setServerTime(serverTime);
	}

	public void setServiceFlags(int serviceFlags) {
		responseEnvelope.setServiceFlags(serviceFlags);
	}

	public void setServiceId(String serviceId) {
		responseEnvelope.setServiceId(serviceId);
	}

	/**
	 * Replaces the whole tag in the body, discarding name, key, id, flags, mode and algorithm set
	 * earlier through the single-field setters.
	 */
	public void setServiceInfo(ServiceInfoTag serviceInfo) {
		responseEnvelope.setServiceInfo(serviceInfo);
	}

	public void setServiceKey(String serviceKey) {
		responseEnvelope.setServiceKey(serviceKey);
	}

	public void setServiceName(String serviceName) {
		responseEnvelope.setServiceName(serviceName);
	}
}
