/*
 * Holds one service's description as a plain bean. serviceFlags and hardwareInfo start at -1 to
 * mark "not set", and the String fields start null. Every setter stores its argument unchanged, so
 * a null passed in stays null.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication;

public class ServiceInfoTag {
	private String serviceId;
	private String serviceName;
	private int serviceFlags = -1;
	private String algorithm;
	private String mode;
	/**
	 * Stored and returned as given; this class does no decoding or checking of the key.
	 */
	private String serviceKey;
	private int hardwareInfo = -1;
	
	public String getAlgorithm() { return algorithm; }
	public int getHardwareInfo() { return hardwareInfo; }
	public String getMode() { return mode; }
	public int getServiceFlags() { return serviceFlags; }
	public String getServiceId() { return serviceId; }
	public String getServiceKey() { return serviceKey; }
	public String getServiceName() { return serviceName; }
	
	public void setAlgorithm(final String value) { algorithm = value; }
	public void setHardwareInfo(final int value) { hardwareInfo = value; }
	public void setMode(final String value) { mode = value; }
	public void setServiceFlags(final int value) { serviceFlags = value; }
	public void setServiceId(final String value) { serviceId = value; }
	public void setServiceKey(final String value) {	serviceKey = value; }
	public void setServiceName(final String value) { serviceName = value; }
}
