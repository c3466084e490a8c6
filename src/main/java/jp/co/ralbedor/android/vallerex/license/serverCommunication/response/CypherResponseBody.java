/*
 * Base body of a server response. It keeps the server time in its own field and forwards every
 * other getter and setter to one ServiceInfoTag. Subclasses for each request type add only their
 * own fields on top of these shared service fields.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.response;

import java.util.Date;

import jp.co.ralbedor.android.vallerex.license.serverCommunication.ServiceInfoTag;

/**
 * サーバへのリクエストのレスポンスのボディ部分
 */
public class CypherResponseBody {
	private Date				serverTime;
	/**
	 * Created in the constructor, so the forwarding accessors work at once. If setServiceInfo is
	 * given null, every forwarding accessor throws NullPointerException.
	 */
	private ServiceInfoTag		serviceInfo;

	/**
	 * コンストラクタ
	 */
	public CypherResponseBody() {
		serviceInfo = new ServiceInfoTag();
	}

	public String getAlgorithm() {
		return serviceInfo.getAlgorithm();
	}

	public int getHardwareInfo() {
		return serviceInfo.getHardwareInfo();
	}

	public String getMode() {
		return serviceInfo.getMode();
	}

	public Date getServerTime() {
		return serverTime;
	}

	public int getServiceFlags() {
		return serviceInfo.getServiceFlags();
	}

	public String getServiceId() {
		return serviceInfo.getServiceId();
	}

	public ServiceInfoTag getServiceInfo() {
		return serviceInfo;
	}

	public String getServiceKey() {
		return serviceInfo.getServiceKey();
	}

	public String getServiceName() {
		return serviceInfo.getServiceName();
	}

	public void setAlgorithm(String algorithm) {
		serviceInfo.setAlgorithm(algorithm);
	}

	public void setHardwareInfo(int hardwareInfo) {
		serviceInfo.setHardwareInfo(hardwareInfo);
	}

	public void setMode(String mode) {
		serviceInfo.setMode(mode);
	}

	public void setServerTime(Date serverTime) {
		this.serverTime = serverTime;
	}

	public void setServiceFlags(int serviceFlags) {
		serviceInfo.setServiceFlags(serviceFlags);
	}

	public void setServiceId(String serviceId) {
		serviceInfo.setServiceId(serviceId);
	}

	/**
	 * Replaces the whole tag, so name, key, id, flags and other values set earlier through the
	 * forwarding setters are dropped unless the new tag carries them. serverTime is unaffected.
	 */
	public void setServiceInfo(ServiceInfoTag serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	public void setServiceKey(String serviceKey) {
		serviceInfo.setServiceKey(serviceKey);
	}

	public void setServiceName(String serviceName) {
		serviceInfo.setServiceName(serviceName);
	}
}
