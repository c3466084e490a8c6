package jp.co.ralbedor.android.vallerex.capsule.util;

/**
 * Out-parameter of the engine's reader natives: the error code they set (0 = success).
 */
public class CapsuleErrorCode {

	/** Set by the native call. */
	private int code;

	public CapsuleErrorCode() {
	}

	public int getCode() {
		return code;
	}
}
