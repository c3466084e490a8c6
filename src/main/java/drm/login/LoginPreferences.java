/*
 * Stores the login ID and password used for license loading in the default SharedPreferences,
 * passing each value through the cipher from AppContainer on write and on read. One instance is
 * shared, and its getters and setters each open the preferences afresh.
 */
package drm.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import app.error.ContentException;
import app.error.ErrorCode;
import app.viewer.AppContainer;

public class LoginPreferences
{
	private Context context;

	private static LoginPreferences instance;

	private LoginPreferences(Context context)
	{
		this.context = context;
	}

	/**
	 * The first non-null context is kept for all later calls; before that, a null context yields
	 * null.
	 */
	public static LoginPreferences getInstance(Context context)
	{
		if (instance == null && context != null )
		{
			instance = new LoginPreferences(context);
		}

		return instance;
	}

	public String getPassword()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return decrypt(pref.getString("Password", null));
	}

	public String getUserId()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return decrypt(pref.getString("UserId", null));
	}

	public void setPassword(String value)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("Password", encrypt(value));
		// commit writes synchronously, so the value is stored before the method returns.
		editor.commit();
	}

	public void setUserId(String value)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("UserId", encrypt(value));
		editor.commit();
	}

	/**
	 * "UserId" and "Password" are kept encrypted with the app's one cipher, as the settings'
	 * LoginInfoDialogPreference writes them. An empty value is stored and read as it is.
	 */
	private static String decrypt(String value)
	{
		if (TextUtils.isEmpty(value))
			return value;
		try
		{
			return AppContainer.getInstance().getCipher().decrypt(value);
		}
		catch (GeneralSecurityException | UnsupportedEncodingException e)
		{
			// Cipher failures become an unchecked ContentException, VE_01016 on reading and
			// VE_01019 on writing, so a stored value that cannot be decrypted makes getUserId or
			// getPassword throw.
			throw new ContentException(e, ErrorCode.VE_01016);
		}
	}

	private static String encrypt(String value)
	{
		if (TextUtils.isEmpty(value))
			return value;
		try
		{
			return AppContainer.getInstance().getCipher().encrypt(value);
		}
		catch (GeneralSecurityException | UnsupportedEncodingException e)
		{
			throw new ContentException(e, ErrorCode.VE_01019);
		}
	}
}
