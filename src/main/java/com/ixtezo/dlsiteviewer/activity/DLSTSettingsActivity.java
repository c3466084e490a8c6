package com.ixtezo.dlsiteviewer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import base.BaseActivity;

/**
 * Settings screen: hosts {@link DLSTSettingsFragment}. Opened with "only_app_info" (from the
 * download manager) the fragment shows the app's settings only, without the account's login.
 * Up returns to the screen named by "backToActivityClass", else closes this one.
 */
public class DLSTSettingsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (skipInitialization) {
			return;
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new DLSTSettingsFragment())
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			String back = getIntent().getStringExtra("backToActivityClass");
			if (back != null) {
				startActivity(new Intent().setClassName(this, back).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
