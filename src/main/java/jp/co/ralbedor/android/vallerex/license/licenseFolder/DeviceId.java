package jp.co.ralbedor.android.vallerex.license.licenseFolder;

/**
 * Pairs an identifier value with its type; the defaults are NONE and null.
 */
public class DeviceId {

	// ********************************************************************************
	// Identifier type
	// ********************************************************************************
	/**
	 * Specifies the identifier type of the device.
	 */
	/**
	 * 端末の識別子タイプを指定します。
	 */
    public enum DeviceIdType {
    	/**
    	 * These numbers, not the ordinals, are passed to native code as the id type, so they must
    	 * not change.
    	 */
    	NONE(0),
    	/**
    	 * ANDROID_ID
    	 */
    	ANDROID_ID(8),
    	/**
    	 * MAC Address
    	 */
    	MAC_ADRESS(1),
    	/**
    	 * Serial Number
    	 */
    	SERIAL_NUMBER(4);
    	
    	private final int value;
    	private DeviceIdType(int value) {
    		this.value = value;
    	}
    	
    	public int getValue() {
    		return value;
    	}
    };
    // ********************************************************************************
	// Property
	// ********************************************************************************
	/**
	 * Gets and sets the value of the identifier
	 */
	private DeviceIdType idType = DeviceIdType.NONE;
	/**
	 * Stays null until set; callers check for null before using it.
	 */
	private String value = null;
    
	/**
	 * Gets the value of the identifier.
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * Sets the value of the identifier.
	 * @param val
	 */
	public void setValue(String val) {
		value = val;
	}

	/**
	 * Sets the type of identifier for the device.
	 * @param idenfifier
	 */
	public void setIdType(DeviceIdType idenfifier) {
		idType = idenfifier;
	}
	
	/**
	 * Gets the type of identifier for the device.
	 */
	public DeviceIdType getIdType() {
		return idType;
	}
}
