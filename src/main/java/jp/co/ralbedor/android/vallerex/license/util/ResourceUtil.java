package jp.co.ralbedor.android.vallerex.license.util;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

/**
 * リソースユーティリティークラス。主にライセンスのリソースの取得に用いる。
 */
public class ResourceUtil {

	/**
	 * このクラスのインスタンス
	 */
	private static ResourceUtil instance;

	/**
	 * コンテキスト
	 */
	private Context context;

	static {
		// Created eagerly. setContext must be called before getString or getStringAsHtml,
		// otherwise context is null and those calls throw NullPointerException.
		instance = new ResourceUtil();
	}

	/**
	 * シングルトンパターンにするためprivate
	 *
	 */
	private ResourceUtil() {
		// do nothing
	}

	/**
	 * インスタンスを取得する。
	 *
	 * @return インスタンス
	 */
	public static ResourceUtil getInstance() {
		return instance;
	}

	/**
	 * 文字列リソースを取得する。
	 *
	 * @param resid
	 *            リソースID
	 * @param replaceText
	 *            置換する文字列
	 * @return 取得した文字列
	 */
	public String getString(int resid, Object... replaceText) {

		String message = context.getString(resid);

		if (replaceText == null) {
			return message;
		}

		// 第2引数以降を置換して表示する
		return String.format(message, replaceText);
	}

	/**
	 * HTML表記可能文字列リソース取得
	 *
	 * @param resid
	 *            リソースID
	 * @param replaceText
	 *            置換文字列
	 * @return 取得した文字列
	 */
	 public Spanned getStringAsHtml(int resid, Object... replaceText) {

		String message = context.getString(resid);

		Spanned result = null;
		// Only an explicit null array skips formatting; an empty varargs array still goes through
		// String.format.
		if (replaceText == null) {
			result = Html.fromHtml(message);
		} else {
			// Only String arguments are HTML-escaped, so their text shows as written instead of
			// becoming markup. Other objects pass through unchanged: "<b>" becomes "&lt;b&gt;"
			// while 5 stays 5.
			int length = replaceText.length;
			Object[] displayText = new Object[length];
			int i = 0;
			for (Object param : replaceText) {
				if (param instanceof String) {
					String text = TextUtils.htmlEncode((String) param);
					displayText[i++] = text;
				} else {
					displayText[i++] = param;
				}
			}
			String text = String.format(message, displayText);
			result = Html.fromHtml(text);
		}

		return result;
	}

	/**
	 * コンテキストをセットする。
	 *
	 * @param context
	 *            コンテキスト
	 */
	public void setContext(Context context) {
		this.context = context;
	}
}
