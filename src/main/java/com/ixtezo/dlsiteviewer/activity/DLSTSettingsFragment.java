/*
 * Settings screen that loads the preference layout and keeps the summaries for home and library
 * view mode, login, auto-flip and content storage in step with the stored values. onCreate runs
 * initPreferences, which fills the value-to-label maps and sets the first summaries. onResume
 * rebuilds the auto-flip and storage summaries and registers for preference changes, and onPause
 * unregisters. So updateSummaryFor reacts to changes only while the screen is resumed. Each stored
 * login value is passed through the app cipher's decrypt to decide whether it counts as set.
 */
package com.ixtezo.dlsiteviewer.activity;

import com.ixtezo.dlsiteviewer.R;

import app.storage2.StoragePath;
import app.viewer.ContentStorage;
import app.viewer.AppContainer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;

import util.PreferenceReader;

import java.util.HashMap;

import jp.co.zalsavel.viewer.view.LoginInfoDialogPreference;
import jp.co.zalsavel.viewer.view.ThemeHelper;

public class DLSTSettingsFragment extends PreferenceFragment implements
SharedPreferences.OnSharedPreferenceChangeListener{
	//リスト形式設定用preference分類
	private Preference homeViewModePreference;//ホーム画面リスト表示形式
	private Preference libraryViewModePreference;//ライブラリ画面リスト表示形式
	private Preference loginPreference;//ログイン情報

	//preferenceに設定されたvalueとlabelとの対応表を保持
	private HashMap homeViewModeLabels = new HashMap();
	/**
	 * initPreferences fills each map before its first summary lookup.
	 */
	private HashMap libraryViewModeLabels = new HashMap();
	
	/**
	 * The loop runs over the label array's length, so the value array must be at least as long. A
	 * duplicate value keeps the later label.
	 */
	private HashMap buildLabelMap(int labelArrayId, int valueArrayId) {
		String[] valueArray = this.getResources().getStringArray(valueArrayId);
		String[] labelArray = this.getResources().getStringArray(labelArrayId);
		HashMap map = new HashMap();
		int n = labelArray.length;
		for (int i = 0; i < n; i++) {
			map.put(valueArray[i], labelArray[i]);
		}
		return map;
	}
	/**
	 * 自動移動ページのpreferenceのサマリー設定
	 * 
	 */
	private void updateAutoFlipSummary(){
		//自動移動ページを取得
		SharedPreferences sp = getPreferenceManager().getSharedPreferences();
		Preference preference = findPreference("auto_flip_key");
		//自動移動ページの情報をpreferenceを取得
		CharSequence autoTimekey = getText(R.string.autoFlip_time_setting);
		CharSequence autoTskey = getText(R.string.autoFlip_timestyle_setting);
		CharSequence autoKeepon = getText(R.string.autoFlip_keepon_setting);
		// Both maps are rebuilt on every call. A stored value missing from the value array makes
		// get return null, which concatenation shows as the text null.
		HashMap timeLabels = buildLabelMap(R.array.autoFlipTime, R.array.autoFlipTime_Value);
		HashMap timeStyleLabels = buildLabelMap(R.array.autoFlipTimeStyle, R.array.autoFlipTimeStyle_Value);
		String timeValue=sp.getString(autoTimekey.toString(), getString(R.string.autoFlip_time_sec));
		String timeStyleValue=sp.getString(autoTskey.toString(), getString(R.string.autoFlip_timestyle_equal));
		String status;
		if (PreferenceReader.isAutoFlipKeepOn(getActivity())) {
			status = "ON";
		} else {
			status = "OFF";
		}

		// The summary is three lines joined by \r\n, each in the form title：label. The colon is
		// full-width.
		preference.setSummary(getString(R.string.autoFlip_title)+"："
								+timeLabels.get(timeValue)+"\r\n"
								+getString(R.string.autoFlip_timestyle_title)+"："
								+timeStyleLabels.get(timeStyleValue)+"\r\n"
								+getString(R.string.autoFlip_keepon_title)+"："
								+status);

	}


	 /**
     * Appのコンテンツディレクトリ名を取得し、preferenceのサマリー情報を設定する。
     * 
     */
    private void updateContentDirSummary() {
        StringBuilder contentDirName = new StringBuilder();
		//インストールストレージ設定取得
		int pref_install_storage = ContentStorage.getStorageType(getContext());
		// Types 0, 1 and 2 select internal, external and SD card. Any other type leaves the
		// summary empty.
		if (pref_install_storage == 0) {
			//保存先：端末内
			contentDirName.append(getString(R.string.pref_install_storage_internal));
		} else if (pref_install_storage == 1) {
			//保存先：外部ストレージ
			contentDirName.append(getString(R.string.pref_install_storage_external));
		} else if (pref_install_storage == 2) {
			//保存先：SDカード
			String key = ContentStorage.getStorageId(getContext());
			// For an SD card, the id returned by getStorageId selects the StoragePath whose
			// display name is shown after the account label.
			StoragePath ixtezoFD = ContentStorage.getStoragePath(key, 2, getContext());
			contentDirName.append(getString(R.string.account) + ":" + ixtezoFD.getDisplayName());
		}

        findPreference("content_dir_key").setSummary(contentDirName.toString());
    }

	/**
	 * ListPreferenceに対する設定
	 * 
	 */
	private Preference bindListPreference(CharSequence key, HashMap map, int labelArrayId, int valueArrayId) {
		//対象のListPreference取得
		Preference preference = findPreference(key);
		//保持しているvalueに対応するlabelの対応表を作成
		String[] labelArray = this.getResources().getStringArray(labelArrayId);
		String[] valueArray = this.getResources().getStringArray(valueArrayId);
		for (int i = 0; i < labelArray.length; i++) {
			map.put(valueArray[i], labelArray[i]);
		}
		return preference;
	}

	/**
	 * 該当項目が入力されているかチェックする。
	 * 
	 * 未入力の場合はtrue。
	 * 
	 * @param key
	 *            preferenceに保存されている値
	 */
	private static boolean isBlankValue(String key) {
		// Any exception from decrypt leaves value empty, so an undecryptable stored value counts
		// as blank, just like an empty or null result.
		boolean result = true;

		String value = "";
		try {
			value = AppContainer.getInstance().getCipher().decrypt(key);
		} catch (Exception e) {
		}

		if (!TextUtils.isEmpty(value)) {
			result = false;
		}
		return result;
	}

	/**
	 * preferenceのdescription更新
	 * 
	 * @param prefs
	 *            SharedPreferences
	 * @param key
	 *            preferenceのキーコード
	 */
	private void updateSummaryFor(SharedPreferences prefs, CharSequence key) {
		// Each of the three key groups is checked separately, and a key that matches none of them
		// changes nothing. A missing stored value falls back to the matching default string before
		// the label lookup.
		String keyStr = key.toString();
		//ホーム画面リスト表示形式に対する設定
		if (key.equals(getText(R.string.home_viewmode_key))) {
			CharSequence summary = (CharSequence) homeViewModeLabels.get(prefs
				.getString(keyStr, getString(R.string.viewmode_default)));
			this.homeViewModePreference.setSummary(summary);
		}//ライブラリ画面リスト表示形式に対する設定
		if (key.equals(getText(R.string.libraryview_viewmode_key))) {
			CharSequence summary = (CharSequence) libraryViewModeLabels.get(prefs
				.getString(keyStr, getString(R.string.viewmode_default_library)));
			this.libraryViewModePreference.setSummary(summary);
			// Changing the library view mode also reapplies the activity background.
			ThemeHelper.applyBackground(getActivity());
		}//ログイン情報に対する設定
		// Whichever of the three keys changed, UserId and Password are both re-read from the
		// fragment's own SharedPreferences, not from the prefs argument.
		if (key.equals(getText(R.string.login_setting)) || key.equals("UserId")
			|| key.equals("Password")) {
			SharedPreferences sp = getPreferenceManager().getSharedPreferences();
			String loginId = sp.getString("UserId", "");
			String loginPw = sp.getString("Password", "");
			LoginInfoDialogPreference loginPref;
			if (loginPreference != null) {
				loginPref = (LoginInfoDialogPreference) loginPreference;
			}
			StringBuilder summary = new StringBuilder();
			// Example: with a user id set and the password blank, the summary is a leading space,
			// the password label, " : " and the disabled text. With both blank, both labels
			// appear.
			if (!isBlankValue(loginId) && !isBlankValue(loginPw)) {
				summary.append(getString(R.string.summary_enabled));
			} else {
				if (isBlankValue(loginId)) {
					summary.append(getString(R.string.pref_login_name_display));
				}
				if (isBlankValue(loginPw)) {
					summary.append(" ");
					summary.append(getString(R.string.pref_password_display));
				}
				summary.append(" : ");
				summary.append(getString(R.string.summary_disabled));
			}
			if (loginPreference != null) {
				loginPreference.setSummary(summary.toString());
			}
		}
	}
	
	/**
	 * preferenceの初期化
	 */
	protected void initPreferences() {
		// Each updateSummaryFor call here passes a single key, so only that key's block runs.
		// bindListPreference has to come first so the label map is filled before the lookup.
		SharedPreferences sp = getPreferenceManager().getSharedPreferences();
		//ホーム画面リスト表示形式設定
		CharSequence key = getText(R.string.home_viewmode_key);
		homeViewModePreference = bindListPreference(key, homeViewModeLabels, R.array.viewmode, R.array.viewmode_values);
		updateSummaryFor(sp, key);
		//ライブラリ画面リスト表示形式設定
		key = getText(R.string.libraryview_viewmode_key);
		libraryViewModePreference = bindListPreference(key, libraryViewModeLabels, R.array.viewmode_library, R.array.viewmode_values_library);
		updateSummaryFor(sp, key);
		//ログイン情報設定
		key = getText(R.string.login_setting);
		loginPreference = findPreference(getText(R.string.login_setting));
		updateSummaryFor(sp, key);
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be added before any findPreference call below, or those lookups return
		// null.
		addPreferencesFromResource(R.xml.settings);
		// Opened with only_app_info (from the download manager), the account's login entry is
		// left out; initPreferences then finds no login preference.
		if (getActivity().getIntent().getBooleanExtra("only_app_info", false)) {
			getPreferenceScreen().removePreference(findPreference("login_category"));
		}
		initPreferences();
	}

	public void onPause() {
		super.onPause();
		SharedPreferences sp = getPreferenceManager().getSharedPreferences();

		// Pairs with the registration in onResume, so no change callbacks arrive while the screen
		// is paused.
		sp.unregisterOnSharedPreferenceChangeListener(this);
	}

	public void onResume() {
		super.onResume();
		// These two summaries are refreshed only here, not from change callbacks, so values
		// changed on other screens show up when the user returns.
		updateAutoFlipSummary();
		updateContentDirSummary();
		ThemeHelper.applyBackground(getActivity());
		SharedPreferences sp = getPreferenceManager().getSharedPreferences();
		sp.registerOnSharedPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		updateSummaryFor(sp, key);
	}
}
