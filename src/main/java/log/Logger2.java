package log;

import android.util.Log;

import jp.co.ralbedor.android.vallerex.ValleRexLogInfo;

/**
 * The SDK's log helper. Debug and info lines are written only while the SDK's detailed logging is
 * on ({@link ValleRexLogInfo#setLogprint}); warnings and errors always.
 */
public final class Logger2 {

	private static final String TAG = "CypherGuard";

	private Logger2() {
	}

	public static void log(String tag, String message) {
		if (ValleRexLogInfo.isLogEnabled()) {
			Log.i(tag, String.valueOf(message));
		}
	}

	public static void log(String message) {
		log(TAG, message);
	}

	public static void debug(String tag, String message) {
		if (ValleRexLogInfo.isLogEnabled()) {
			Log.d(tag, String.valueOf(message));
		}
	}

	public static void debug(String message) {
		debug(TAG, message);
	}

	public static void warn(String tag, String message) {
		Log.w(tag, String.valueOf(message));
	}

	public static void error(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}

	public static void error(Throwable throwable) {
		Log.e(TAG, String.valueOf(throwable), throwable);
	}
}
