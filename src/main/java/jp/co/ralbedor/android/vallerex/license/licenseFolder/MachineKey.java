/*
 * Pairs a machine key string with the kind of source it came from; type starts as NONE and key as
 * null.
 */
package jp.co.ralbedor.android.vallerex.license.licenseFolder;

public class MachineKey {



	/**
	 * Each type carries a fixed int code that differs from its ordinal, so use getValue rather
	 * than ordinal().
	 */
	public enum MachineKeyType {
		NONE(0),
		ANDROID_ID(8),
		MAC_ADRESS(1),
		SERIAL_NUMBER(4),
		;

		private final int value;
		MachineKeyType(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	// defaultはNone
	private MachineKeyType type = MachineKeyType.NONE;

	private String key = null;

	public String getKey() {
		return key;
	}

	public MachineKeyType getType() {
		return type;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setType(MachineKeyType type) {
		this.type = type;
	}
}
