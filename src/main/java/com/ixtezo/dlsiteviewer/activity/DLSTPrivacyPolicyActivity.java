/*
 * Shows the bundled privacy policy HTML in a WebView. Only the policy page itself loads inside the
 * view; any other link is passed to an external app through ACTION_VIEW, and an error dialog
 * appears if starting it throws. The page is set up and loaded only when no saved WebView state
 * can be restored, and onSaveInstanceState stores that state so the page and history survive
 * recreation. The back key steps through WebView history before falling back to NavigationHelper,
 * while the up button goes straight to NavigationHelper.
 */
package com.ixtezo.dlsiteviewer.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtezo.dlsiteviewer.R;

import jp.co.zalsavel.viewer.view.OptionDialogFragment;
import jp.co.zalsavel.viewer.view.ThemeHelper;

import navigation.NavigationHelper;

import util.WebSettingsConfigurer;

/**
 * 【Viewer 固有処理】
 * プライバシーポリシー画面のアクティビティ
 *
 */
public class DLSTPrivacyPolicyActivity extends Activity
	implements OptionDialogFragment.OptionListener
{
	private WebView webView;
	private OptionDialogFragment dialog = null;

	private void showErrorDialog(String title, String msg) {
		// Uses identifier 0; onPositive and onNegative do nothing, so closing the dialog has no
		// further effect.
		OptionDialogFragment.newInstance(
				0,
				false,
				title,
				msg
		).show(getFragmentManager(), "error_dialog");
	}

	static void showErrorDialogOn(
			DLSTPrivacyPolicyActivity activity,
			String title,
			String msg
	) {
		// Lets the anonymous WebViewClient show the dialog through an explicit activity reference.
		activity.showErrorDialog(title, msg);
	}

	@Override
	public void onBackPressed() {
		NavigationHelper.navigateUp(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_viewer);
		
		// webView 設定
		webView = (WebView) findViewById(R.id.webView);
		WebSettingsConfigurer.configureSettings( webView.getSettings() );
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			
			//【Viewer」固有のオーバーライド処理】
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String url = request.getUrl().toString();
				// Returning false lets the WebView load the policy page itself; for every other
				// URL the method returns true so the WebView does not load it.
				if ("file:///android_res/raw/privacypolicy.html".equals(url)) {
					return false;
				}
				try {
					try {
						view.getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(url))
						);
					}
					catch (Exception e) {
						// Shown when starting an external viewer for the URL throws, for example
						// when no app can handle it.
						showErrorDialogOn(
								DLSTPrivacyPolicyActivity.this,
								getString(R.string.download_error),
								getString(R.string.err_init_browser_failed)
						);
					}
				}
				catch (Throwable e) {
				}
				return true;
			}
			
		} );
		
		// webView 設定
		if (
				savedInstanceState == null ||
				webView.restoreState(savedInstanceState) == null
		) {
			// Reached on first creation or when restoreState finds no usable state; clearing the
			// cache and history and turning off caching makes the bundled page load fresh.
			webView.clearCache(true);
			webView.clearHistory();
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			
			// Overview mode with a wide viewport lets the page open zoomed out to its full width,
			// with built-in zoom for reading.
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.setHorizontalScrollBarEnabled(false);
			webView.setVerticalScrollBarEnabled(true);
			webView.setInitialScale(1);
			webView.getSettings().setBuiltInZoomControls(true);

			webView.loadUrl("file:///android_res/raw/privacypolicy.html");
		}
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.privacy_policy);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves through pages opened inside the WebView first; only when no history is left
		// does it reach onBackPressed and NavigationHelper.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			NavigationHelper.navigateUp(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ThemeHelper.applyTheme(this);
	}

	@Override
	public void onNegative(int identifier) {
	}

	@Override
	public void onPositive(int identifier) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// The state saved here is what lets restoreState in onCreate skip the fresh load after
			// the activity is recreated.
			webView.saveState(outState);
		}
	}
}
