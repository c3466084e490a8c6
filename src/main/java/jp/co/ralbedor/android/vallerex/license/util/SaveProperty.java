/*
 * Keeps per-user login settings (user id, password and an auto-auth flag) in one private
 * SharedPreferences file, with each key formed from a caller-given uuid followed by a PropertyKey
 * name. initialize must run before anything else; until then, and again after clear, getters
 * return null or false and savers return false without writing. Savers write with commit, so they
 * block until the data is written and return its outcome.
 */
package jp.co.ralbedor.android.vallerex.license.util;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;

public class SaveProperty {

	/**
	 * Cached handle; null means not initialized, which every getter and saver checks first.
	 */
	private static SharedPreferences preferences = null;

	/**
	 * Constant names become key suffixes; of these, this class reads and writes USER_ID, PASSWORD
	 * and AUTO_AUTH.
	 */
	private static enum PropertyKey {
		LICENSE_ID,
		USER_ID,
		PASSWORD,
		SAVE_ID,
		SAVE_PASS,
		AUTO_AUTH,
	}

	/**
	 * Initialize SaveProperty
	 */
	public static void initialize(Context context) {
		// Later calls keep the first handle, so the context passed to them is ignored.
		if(preferences != null) return;

		//SharedPreferencesの作成・取得
		preferences = context.getSharedPreferences("rigel_license", Context.MODE_PRIVATE);
	}

	/**
	 * userIdを userId_サービスIDの形式で返す
     */
	public static String appendServiceId(String userId, CapsuleServiceInfo serviceInfo) {
		// Example: userId "u1" with service id "S9" gives "u1_S9", while a null or empty service
		// id returns userId unchanged; a null serviceInfo throws NullPointerException here.
		String id = serviceInfo.getInfoStringWithId(1);
		if(id == null || id.isEmpty()) {
			//サービスIDがなければ、userIdのみを返す
			return userId;
		}

		StringBuilder builder = new StringBuilder(userId);
		builder.append('_');
		builder.append(id);

		return builder.toString();
	}


	/**
	 * userIdをPreferenceに保存
     */
	public static boolean saveUserId(String uuid, String userId){
		if(preferences == null) return false;

		SharedPreferences.Editor mEditor = preferences.edit();
		// Example: uuid "abc" gives the key "abcUSER_ID"; a null uuid is joined as the text
		// "null".
		String key = uuid + PropertyKey.USER_ID.toString();
		mEditor.putString(key, userId);

		boolean result = mEditor.commit();
		return result;
	}

	/**
	 * 保存されたUserIdを取得
	 * @return String 保存されたUserId:null
     */
	public static String getUserId(String uuid){
		String userIdString = null;
		if(preferences == null) return userIdString;

		String key = uuid + PropertyKey.USER_ID.toString();
		userIdString = preferences.getString(key, null);

		return userIdString;
	}

	/**
	 * パスワードの取得
	 * @return String 保存されたパスワード:null
     */
	public static String getPassword(String uuid) {
		String password = null;
		if(preferences == null) return password;

		String key = uuid + PropertyKey.PASSWORD.toString();
		password = preferences.getString(key, null);

		return password;
	}

	/**
	 * パスワードの保存
	 * @return boolean: true, 保存成功, false, 保存失敗.
     */
	public static boolean savePassword(String uuid, String password){
		if(preferences == null) return false;

		SharedPreferences.Editor mEditor = preferences.edit();

		String key = uuid + PropertyKey.PASSWORD.toString();
		mEditor.putString(key, password);

		return mEditor.commit();
	}

	/**
	 * AUTO_AUTHの取得
     */
	public static boolean getAutoAuth(String uuid){
		boolean autoAuth = false;

		if(preferences == null) return autoAuth;

		String key = uuid + PropertyKey.AUTO_AUTH.toString();
		// A missing key reads as false, the same as an unset flag.
		autoAuth = preferences.getBoolean(key, false);

		return autoAuth;
	}

	/**
	 * AUTO_AUTH をセット
	 * @return boolean true:セット成功　false:セット失敗
     */
	public static boolean setAutoAuth(String uuid, boolean autoAuth) {
		if(preferences == null) return false;

		SharedPreferences.Editor mEditor = preferences.edit();

		String key = uuid + PropertyKey.AUTO_AUTH.toString();
		mEditor.putBoolean(key, autoAuth);

		return mEditor.commit();
	}

	public static void clear(Context context) {
		// Clears the file through a fresh lookup, so it works even before initialize, then drops
		// the cached handle so later calls fail until initialize runs again.
		context.getSharedPreferences("rigel_license", Context.MODE_PRIVATE)
				.edit().clear().commit();

		preferences = null;
	}
}
