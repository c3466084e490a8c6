/*
 * Reverses character order, so "abc" becomes "cba"; AuthLauncher applies reverseText to saved
 * passwords.
 */
package app.license.alert;

public abstract class StringReverser {

	public static String reverseString(String str) {
		return (new StringBuffer(str)).reverse().toString();
	}

	public static String reverseText(String text) {
		return (new StringBuffer(text)).reverse().toString();
	}

}
