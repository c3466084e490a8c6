/*
 * Both methods reverse the characters of the given string, so each undoes the other;
 * showAuthenticationDialog applies getStringFromPassword to a saved password before using it.
 */
package jp.co.ralbedor.android.vallerex.license.dialog;

public class AtuhenticationDialogUtil {

	public static String getStringFromPassword(String passwordStr) {
		return new StringBuffer(passwordStr).reverse().toString();
	}

	public static String getPasswordFromString(String str) {
		return new StringBuffer(str).reverse().toString();
	}

}
