/*
 * Shows one work as flipping pages: onCreate reads the work's row by the "cid" extra, openDocument
 * opens its document on a background thread, and the opened callback runs showDocument on the UI
 * thread to wire the page view and seek bar and jump to the saved page. The flag opened is set
 * only there, and it gates auto play, relayout and saving. Page changes from the view update
 * currentPage, which onPause writes back to the row. The document is closed in onDestroy.
 */
package com.ixtezo.dlsiteviewer.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.ixtezo.dlsiteviewer.R;

import app.document.Document;
import app.document.DocumentLoader;
import app.error.ContentException;
import app.error.ErrorCode;
import app.storage.ContentDao;
import app.storage.ContentRecord;
import app.storage2.StoragePath;
import base.BaseActivity;
import content.store.ContentDatabaseHolder;
import jp.co.zalsavel.viewer.view.ContentViewSeekBar;
import jp.co.zalsavel.viewer.view.PageFlipView;
import jp.co.zalsavel.viewer.view.PageSpreadView;
import util.PreferenceReader;

/**
 * 【Viewer 固有処理】
 * コンテンツ閲覧画面。extra "cid" の作品を開き、ページをめくって表示する。
 * extra "backToActivityClass" があれば、戻るでその画面に戻る。
 * 読書位置は content テーブルの resume_position に保存する。
 */
public class DLSTContentViewActivity extends BaseActivity implements PageFlipView.DrawListener,
		PageFlipView.PageSyncListener, PageFlipView.AutoFlipListener, SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "DLSTContentView";
	private static final int DIALOG_ERROR = 10001;
	private static final int MENU_AUTOPLAY = 1;

	private String cid;
	private String backToActivityClass;
	private ContentDao contentDao;
	private ContentRecord content;
	private Document document;
	private boolean opened;
	private int currentPage = 1;

	private PageFlipView flipView;
	private ContentViewSeekBar seekBar;
	private View autoPlayDrawer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BaseActivity has already called finish here, so none of the views or fields below are
		// set.
		if (skipInitialization) {
			return;
		}
		// PageFlipView sizes the pages to the whole window under the status bar: the action bar lies over them
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.content_view);
		flipView = (PageFlipView) findViewById(R.id.page_flip_view);
		seekBar = (ContentViewSeekBar) findViewById(R.id.page_seek_bar);
		autoPlayDrawer = findViewById(R.id.autoplay_drawer);
		findViewById(R.id.autoplay_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAutoPlay();
			}
		});
		// After the screen is re-created, the fragment manager restores the settings fragment
		// itself, so a second one is added only when none is there.
		if (getFragmentManager().findFragmentById(R.id.autoplay_settings) == null) {
			getFragmentManager().beginTransaction()
					.replace(R.id.autoplay_settings, new DLSTSettingsAutoPlayFragment()).commit();
		}

		cid = getIntent().getStringExtra("cid");
		backToActivityClass = getIntent().getStringExtra("backToActivityClass");
		contentDao = new ContentDao(ContentDatabaseHolder.getInstance().getHelper().getWritableDatabase());
		content = contentDao.findByCid(cid);
		openDocument();
	}

	/**
	 * 作品のドキュメントを作成し、別スレッドで開く（DRM のログインダイアログはこのスレッドを待たせる）。
	 */
	private void openDocument() {
		StoragePath path = content.getStoragePath();
		// With no stored path or no loader for it, the work cannot be opened and only an error
		// dialog is shown.
		DocumentLoader loader = path != null ? DocumentLoader.create(path) : null;
		if (loader == null) {
			showError(new ContentException(ErrorCode.EI_01005, content.getFileName()).getMessage());
			return;
		}
		document = loader.createDocument();
		document.addListener(new Document.DocumentListenerAdapter() {
			@Override
			public void onDocumentModified() {
				// 開けた
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showDocument();
					}
				});
			}

			@Override
			public void onDocumentLoaded() {
				// ログインがキャンセルされた
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}

			// Safe off the UI thread, because onError posts the dialog through runOnUiThread.
			@Override
			public void onInfoChanged(String code, String message) {
				showError(message);
			}
		});
		// display may block until the user answers a login dialog, so it runs off the UI thread;
		// its outcome comes back through the listener above.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					document.display(DLSTContentViewActivity.this, true, true);
				} catch (ContentException e) {
					Log.e(TAG, e.getMessage(), e);
					showError(e.getMessage());
				}
			}
		}).start();
	}

	private void showDocument() {
		if (isFinishing()) {
			return;
		}
		// Seek bar progress is zero-based while pages start at 1, so progress p stands for page p
		// + 1 and the maximum is pageCount - 1.
		int pageCount = document.getPageCount();
		flipView.setContentId(cid);
		flipView.setContentFile(document);
		flipView.setDirection(document.getPageDirection());
		flipView.setPageLayout(document.getPageLayout());
		applyMetrics();
		flipView.setDrawListener(this);
		flipView.setPageSyncListener(this);
		flipView.setAutoFlipListener(this);

		seekBar.setMax(pageCount - 1);
		seekBar.setLeftMode(document.getPageDirection() == 2);
		seekBar.setOnSeekBarChangeListener(this);

		Long resume = content.getResumePosition();
		// The saved page is clamped into 1..pageCount: with 200 pages a saved 250 opens page 200,
		// a saved 0 opens page 1, and none opens page 1.
		currentPage = resume == null ? 1 : (int) Math.max(1, Math.min(resume, pageCount));
		opened = true;
		flipView.setCurrentPage(currentPage);
		flipView.setVisibility(View.VISIBLE);
	}

	private void applyMetrics() {
		// getCurrentWindowMetrics exists only from Android 11 (R); older versions pass the display
		// metrics instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			flipView.setWindowMetrics(getWindowManager().getCurrentWindowMetrics());
		} else {
			flipView.setMetrics(getResources().getDisplayMetrics());
		}
	}

	private void showError(String message) {
		// Skipped while finishing, for example when the opener fails after the user has left the
		// screen.
		if (!isFinishing()) {
			onError(DIALOG_ERROR, R.string.err_msg_general, message);
		}
	}

	/**
	 * 自動再生設定（再生モード・再生間隔）で自動再生を開始する。
	 */
	private void startAutoPlay() {
		// The drawer closes even when the document is not open yet; play then does not start.
		autoPlayDrawer.setVisibility(View.GONE);
		if (!opened) {
			return;
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String mode = pref.getString(getString(R.string.PF_DRAWERMENU_PLAY_MODE_KEY),
				getString(R.string.PF_DRAWERMENU_PLAY_MODE_DEFAULT));
		String delay = pref.getString(getString(R.string.PF_DRAWERMENU_PLAY_DELAY_KEY),
				getString(R.string.PF_DRAWERMENU_PLAY_DELAY_DEFAULT));
		// 自動再生中は画面を消さない（停止時に PageFlipView が解除する）
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 設定の「繰り返しめくる」: 最後（逆方向では最初）のページの次は反対の端から続ける
		flipView.startAutoFlip(mode, Long.parseLong(delay) * 1000L, PreferenceReader.isAutoFlipKeepOn(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_AUTOPLAY, Menu.NONE, R.string.autoplay_title)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_AUTOPLAY) {
			// The same menu item stops a running auto play; otherwise it toggles the settings
			// drawer.
			if (flipView.isAutoFlipping()) {
				flipView.stopAutoFlip();
			} else {
				autoPlayDrawer.setVisibility(autoPlayDrawer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 自動再生中は PageFlipView がタッチを受けないので、ここで停止する
		if (flipView != null && flipView.isAutoFlipping() && event.getAction() == MotionEvent.ACTION_DOWN) {
			flipView.stopAutoFlip();
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Before the document opens there is no layout to redo; afterwards the metrics are taken
		// again and the pages are laid out at the same page.
		if (opened) {
			applyMetrics();
			flipView.layoutAtCurrentPage();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (opened) {
			// Auto play stops on pause, which also ends its keep-screen-on.
			if (flipView.isAutoFlipping()) {
				flipView.stopAutoFlip();
			}
			// The current page becomes the resume position read by showDocument next time.
			content.setResumePosition((long) currentPage);
			contentDao.update(content);
		}
	}

	@Override
	protected void onDestroy() {
		// document is null when onCreate returned early or no loader was found. The pages are
		// removed from the view before the document they draw from is closed.
		if (document != null) {
			flipView.removeAllViews();
			try {
				document.close();
			} catch (ContentException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer and stays on the screen.
		if (autoPlayDrawer != null && autoPlayDrawer.getVisibility() == View.VISIBLE) {
			autoPlayDrawer.setVisibility(View.GONE);
			return;
		}
		if (backToActivityClass != null) {
			Intent intent = new Intent();
			intent.setClassName(this, backToActivityClass);
			// CLEAR_TOP returns to the named screen's instance already in the task, closing what
			// lies above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}

	// PageFlipView.DrawListener

	@Override
	public void onError(Exception error) {
		// PageFlipView's drawing errors go to the same error dialog.
		showError(error.getLocalizedMessage());
	}

	@Override
	public void onContainerDetached(PageSpreadView container) {
	}

	@Override
	public void onReset() {
	}

	// PageFlipView.PageSyncListener

	@Override
	public void onPageChanged(int mainPage, int[] subPages) {
		currentPage = mainPage;
		// Keeps the seek bar on the main page of the spread without calling back into the view.
		seekBar.setProgressToContents(mainPage - 1);
	}

	@Override
	public void onScaleChanged(float scale) {
	}

	// PageFlipView.AutoFlipListener

	@Override
	public void onAutoFlipStart() {
	}

	@Override
	public void onAutoFlipStop() {
	}

	// SeekBar.OnSeekBarChangeListener

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		// The page changes only when the thumb is released, not at each step of a drag.
		flipView.setCurrentPage(seekBar.getProgressToContents() + 1);
	}
}
