package jp.co.ralbedor.android.vallerex.license.util;

import java.lang.reflect.Method;

/**
 * リフレクションユーティリティークラス
 */
public class ReflectionUtil {

	/**
	 * メソッドがあるか取得する。
	 *
	 * @param clazz
	 *            クラスインスタンス
	 * @param methodName
	 *            存在チェックを行うメソッド名
	 * @param parameterTypes
	 *            メソッドの引数
	 * @return メソッドインスタンス. メソッドがない場合、null
	 */
	public static Method getMethod(Class clazz, String methodName, Class<?>... parameterTypes) {

		Method method = null;

		// Only public methods, inherited ones included, are found. A missing method or a null
		// class yields null instead of an exception.
		try {
			method = clazz.getMethod(methodName, parameterTypes);
		} catch (Exception e) {
			method = null;
		}

		return method;
	}
}
