package helper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.MissingResourceException;

import jp.co.ralbedor.android.vallerex.ValleRexError;
import jp.co.ralbedor.android.vallerex.ValleRexManager;
import jp.co.ralbedor.android.vallerex.capsule.ContentFacade;
import vallerex.device.Messages;

/**
 * Helpers of the capsule classes: the message of a result code, and the data type named by the
 * engine.
 */
public final class CapsuleHelper {

	private CapsuleHelper() {
	}

	/**
	 * The message of a result code: the cgmessages text stored under the name of its
	 * {@link ValleRexError} constant, else the generic "CA_ERROR" text with the code.
	 * @param code 結果コード
	 * @return メッセージ。0 (正常終了) の場合は null
	 */
	public static String getErrorMessage(int code) {
		if (code == ValleRexError.COMMON_SUCCESS) {
			return null;
		}
		String name = constantName(code);
		if (name != null) {
			try {
				return Messages.getMessage(name);
			} catch (MissingResourceException ignored) {
				// no text of its own: the generic one below
			}
		}
		return Messages.getMessage("CA_ERROR", ValleRexManager.getApplicationName(), String.valueOf(code));
	}

	/** The name of the non-deprecated ValleRexError constant holding the code, or null. */
	private static String constantName(int code) {
		for (Field field : ValleRexError.class.getFields()) {
			int mod = field.getModifiers();
			if (field.getType() != int.class || !Modifier.isStatic(mod) || !Modifier.isFinal(mod)
					|| field.isAnnotationPresent(Deprecated.class)) {
				continue;
			}
			try {
				if (field.getInt(null) == code) {
					return field.getName();
				}
			} catch (IllegalAccessException ignored) {
			}
		}
		return null;
	}

	/**
	 * データタイプ文字列 ("PDF", "Movie", "HTML", "CTOP", 大文字小文字は区別しない) を変換する。
	 * @return 対応するデータタイプ。不明な場合は DataTypeError
	 */
	public static ContentFacade.DataType toDataType(String dataType) {
		if (dataType == null) {
			return ContentFacade.DataType.DataTypeError;
		}
		String name = dataType.trim().toUpperCase(Locale.ENGLISH);
		for (ContentFacade.DataType type : ContentFacade.DataType.values()) {
			if (type.name().substring("DataType".length()).toUpperCase(Locale.ENGLISH).equals(name)) {
				return type;
			}
		}
		return ContentFacade.DataType.DataTypeError;
	}
}
