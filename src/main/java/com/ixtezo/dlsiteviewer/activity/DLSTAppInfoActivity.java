/*
 * Shows the app information screen: the version name at the top and a list of open-source license
 * entries below it. Each entry is an InfoItem that InfoItemAdapter draws as a title with an
 * optional summary line. Tapping one of the first four rows opens a LicenseDialogFragment for that
 * license. The fifth row opens the OSS license list screen and is added only when
 * isFeatureSupported passes. All dialogs share one fragment tag, so a tap while a dialog is
 * showing does nothing.
 */
package com.ixtezo.dlsiteviewer.activity;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import base.BaseActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ixtezo.dlsiteviewer.R;
import jp.co.zalsavel.viewer.view.LicenseDialogFragment;
import jp.co.zalsavel.viewer.view.ThemeHelper;
import util.ToastHelper;

/**
 * 【Viewer 固有処理】
 * アプリ情報画面のアクティビティ
 *
 */
public class DLSTAppInfoActivity extends BaseActivity {
	/**
	 * Row data: the title is always shown, and a null summary hides the second line.
	 */
	private class InfoItem {
		String title;
		String summary;

		public InfoItem(String title, String summary) {
			this.title = title;
			this.summary = summary;
		}
	}

	private class InfoItemAdapter extends ArrayAdapter {

		public InfoItemAdapter(
				Context context,
				int resource,
				List objects
		) {
			super(context, resource, objects);
		}

		@Override
		public View getView(
				int position,
				View convertView,
				ViewGroup parent
		) {
			// Inflates only when no recycled view is passed in; a reused view keeps its old text,
			// so both text fields are set on every call.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.gen_adapter_infoitem, null);
			}
			TextView msgView = (TextView) convertView.findViewById(R.id.msgView);
			TextView msgSubView = (TextView) convertView.findViewById(R.id.msgSubView);
			InfoItem infoItem = (InfoItem) getItem(position);
			msgView.setText(infoItem.title);
			String summary = infoItem.summary;
			if (summary != null) {
				msgSubView.setText(summary);
				msgSubView.setVisibility(View.VISIBLE);
			} else {
				// Clearing the text and using GONE stops a recycled row that had a summary from
				// showing it for a row that has none.
				msgSubView.setText(null);
				msgSubView.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * OSSライセンス一覧の項目を表示できるか。
	 * @return 表示できる場合 true
	 */
	private boolean isFeatureSupported() {
		// 利用可能でない場合は無効
		if ( GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable( getApplicationContext() ) != ConnectionResult.SUCCESS ){
			// Any other availability status hides the OSS list entry.
			return false;
		}
		// バージョンが 10010000 以上であること
		if ( GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE < 10010000 ) {
			return false;
		}
		return true;
	}

	private String getAppVersionName() {
		PackageManager packageManager = getApplicationContext().getPackageManager();
		try {
			return packageManager.getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// When the lookup fails the version line shows the format with an empty version.
			return "";
		}
	}

	@Override
	public void onBackPressed() {
		// Back just finishes this screen, as the home button does in onOptionsItemSelected.
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.vp_app_info);
		// new Handler() binds to the looper of the calling thread, which is the main thread in
		// onCreate.
		ToastHelper.setHandler(new Handler());
		setContentView(R.layout.app_info);
		TextView versionView = (TextView) findViewById(R.id.versionView);
		versionView.setText(getString(R.string.vp_app_info_version_fmt, getAppVersionName()));
		// Row order matters: onItemClick maps positions 0 to 4 to these entries by index, so
		// adding or moving an item means updating that mapping.
		List<InfoItem> items = new ArrayList<>();
		items.add(new InfoItem(getString(R.string.lc_openssl), null));
		items.add(new InfoItem(getString(R.string.lc_android_relinker), getString(R.string.lc_android_relinker_desc)));
		items.add(new InfoItem(getString(R.string.lc_pdfium), null));
		items.add(new InfoItem(getString(R.string.lc_md_icons), null));
		if (isFeatureSupported()) {
			items.add(new InfoItem(getString(R.string.lc_oss_licenses), null));
		}
		ListView listView = (ListView) findViewById(R.id.listView);
		// The adapter receives the application context, but rows are inflated with this activity's
		// layout inflater inside getView.
		listView.setAdapter(new InfoItemAdapter(getApplicationContext(), R.layout.gen_adapter_infoitem, items));
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FragmentManager fragmentManager = getFragmentManager();
				// If a dialog with the shared tag already exists the tap is ignored, so two quick
				// taps cannot stack two dialogs.
				Fragment dialogFragment = fragmentManager.findFragmentByTag("openSourceLicenseDialogFragment");
				if (dialogFragment != null) {
					return;
				}
				// Example: a tap on position 2 opens the dialog with the key "pdfium".
				if (position == 0) {
					LicenseDialogFragment.newInstance("openssl").show(
							getFragmentManager(), "openSourceLicenseDialogFragment");
				} else if (position == 1) {
					LicenseDialogFragment.newInstance("relinker").show(
							getFragmentManager(), "openSourceLicenseDialogFragment");
				} else if (position == 2) {
					LicenseDialogFragment.newInstance("pdfium").show(
							getFragmentManager(), "openSourceLicenseDialogFragment");
				} else if (position == 3) {
					LicenseDialogFragment.newInstance("material_design_icons").show(
							getFragmentManager(), "openSourceLicenseDialogFragment");
				} else if (position == 4) {
					// Position 4 exists only when isFeatureSupported returned true and the OSS
					// entry was added.
					Intent intent = new Intent(DLSTAppInfoActivity.this, DLSTOssLicenseListActivity.class);
					// SINGLE_TOP reuses the list activity if it is already on top instead of
					// starting another copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The theme is applied again on each resume, so a theme changed on another screen shows
		// when the user returns here.
		ThemeHelper.applyTheme(this);
	}
}
