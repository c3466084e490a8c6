/*
 * Preference screen for the auto-play mode and delay that shows each setting's current choice as
 * its summary. setupPreferences builds maps from stored values to display labels out of the paired
 * title and value arrays and sets the first summaries. While the fragment is resumed it listens
 * for preference changes and refreshes the matching summary. Both preference fields must be bound
 * before updateSummary runs, which onCreate ensures by calling setupPreferences after loading the
 * XML.
 */
package com.ixtezo.dlsiteviewer.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.util.HashMap;

import com.ixtezo.dlsiteviewer.R;

import jp.co.zalsavel.viewer.view.ThemeHelper;

/**
 * 【Viewer 固有処理】
 * 自動再生設定画面のフラグメントである。
 *
 */
public class DLSTSettingsAutoPlayFragment extends PreferenceFragment
implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Each map goes from a stored value string to its display label and is filled once by
	 * bindPreference.
	 */
	private HashMap playModeLabels	= new HashMap();
	private HashMap playDelayLabels	= new HashMap();
	private Preference playModePreference;
	private Preference playDelayPreference;

	/**
	 * プリファレンスのバインド処理。
	 * @param preferenceKey プリファレンスのキー
	 * @param map プリファレンスのキー値
	 * @param entries プリファレンスエントリリソース
	 * @param values プリファレンス値リソース
	 */
	private Preference bindPreference(
			CharSequence preferenceKey,
			HashMap map,
			int entries,
			int values
	) {
		Preference preference = findPreference(preferenceKey);
		String[] labelStrArray = getResources().getStringArray(entries);
		String[] valuesStrArray = getResources().getStringArray(values);
		// Pairs by index, so values[0] gets labels[0]; the values array must be at least as long
		// as the labels array or the loop throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < labelStrArray.length; ++i) {
			map.put(valuesStrArray[i], labelStrArray[i]);
		}
		return preference;
	}

	/**
	 * プリファレンスサマリーをアップデートする。
	 * @param pref  プリファレンス
	 * @param key   プリファレンスのキー
	 */
	private void updateSummary(SharedPreferences pref, CharSequence key) {
		String keyStr = key.toString();
		// The key is compared with the resource text, so keys of other preferences match neither
		// branch and change nothing.
		if (key.equals(getText(R.string.PF_DRAWERMENU_PLAY_MODE_KEY))) {
			String value = pref.getString(keyStr, getString(R.string.PF_DRAWERMENU_PLAY_MODE_DEFAULT));
			// A stored value missing from the map gets a null label, which leaves the summary
			// empty.
			playModePreference.setSummary((CharSequence) playModeLabels.get(value));
		}
		if (key.equals(getText(R.string.PF_DRAWERMENU_PLAY_DELAY_KEY))) {
			String value = pref.getString(keyStr, getString(R.string.PF_DRAWERMENU_PLAY_DELAY_DEFAULT));
			playDelayPreference.setSummary((CharSequence) playDelayLabels.get(value));
		}
	}

	/**
	 * プリファレンスの状態を設定する。
	 */
	protected void setupPreferences() {
		SharedPreferences    pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		CharSequence key;

		// 再生モードのバインドとサマリーの登録
		key = getText(R.string.PF_DRAWERMENU_PLAY_MODE_KEY);
		playModePreference = bindPreference(key, playModeLabels,
				R.array.pf_drawermenu_play_mode_titles, R.array.pf_drawermenu_play_mode_values);
		updateSummary(pref, key);

		// 再生間隔のバインドとサマリーの登録
		key = getText(R.string.PF_DRAWERMENU_PLAY_DELAY_KEY);
		playDelayPreference = bindPreference(key, playDelayLabels,
				R.array.pf_drawermenu_play_delay_titles, R.array.pf_drawermenu_play_delay_values);
		updateSummary(pref, key);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The XML must be loaded before setupPreferences, since findPreference can only find
		// preferences it created.
		addPreferencesFromResource(R.xml.drawer_autoplay_preferences);
		setupPreferences();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so no change callbacks arrive while the
		// fragment is paused.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		ThemeHelper.applyTheme(getActivity());
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		// Changes to unrelated keys reach updateSummary too, which ignores them.
		updateSummary(pref, key);
	}
}
