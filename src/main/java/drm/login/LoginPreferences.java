package drm.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LoginPreferences
{
	private Context context;

	private static LoginPreferences instance;

	private LoginPreferences(Context context)
	{
		this.context = context;
	}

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
		return pref.getString("Password", null);
	}

	public String getUserId()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getString("UserId", null);
	}

	public void setPassword(String value)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("Password", value);
		editor.commit();
	}

	public void setUserId(String value)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("UserId", value);
		editor.commit();
	}
}
