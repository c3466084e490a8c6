/*
 * Runs the main content shelf screen: it reads the content records of the current folder through
 * SQLite-backed DAOs, groups them into index buckets and shows them through a ContentAdapter in
 * either rack or list layout. In list mode the folder is browsed. In select mode a contextual
 * action bar lets the user check several records and then move them to another folder, refresh
 * their details from ProductInfoApi, or delete their downloads after a confirmation dialog. The
 * current folder id, sort type and collection type live in the default SharedPreferences and are
 * read again on each reload, while checkedPositions keeps a selection alive until the folder
 * picker result or a dialog callback uses it. Download progress arrives through the
 * DownloadListener callbacks, which are registered in onResume and removed in onPause, and is
 * passed to the adapter on the UI thread.
 */
package com.ixtezo.dlsiteviewer.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.ixtezo.dlsiteviewer.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ixtezo.ProductInfoApi;
import app.viewer.AppContainer;
import base.BaseActivity;
import compat.DeviceCheck;
import common.ViewUtils;
import app.contentlist.ContentAdapter;
import content.store.ContentDatabaseHelper;
import content.store.ContentDatabaseHolder;
import download.manager.DownloadListener;
import download.manager.DownloadManager;
import app.error.ErrorCode;
import app.error.ContentException;
import app.error.ErrorInfo;
import app.storage.ContentDao;
import app.storage.ContentRecord;
import app.storage.Folder;
import app.storage.FolderDao;
import util.ToastHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.zalsavel.viewer.activity.FolderListActivity;
import jp.co.zalsavel.viewer.thumbnail.ThumbnailManager;
import jp.co.zalsavel.viewer.view.DateIndexer;
import jp.co.zalsavel.viewer.view.Indexer;
import jp.co.zalsavel.viewer.view.IndexItem;
import jp.co.zalsavel.viewer.view.NameKanaIndexer;
import jp.co.zalsavel.viewer.view.RackItemView;
import jp.co.zalsavel.viewer.view.ThemeHelper;
import jp.co.zalsavel.viewer.view.TitleKanaIndexer;

/**
 * skipInitialization, scheduleRefresh and onError(int, int, String) are inherited. The mode field
 * decides which options menu is inflated, which adapter factory builds the list and which click
 * listeners are installed.
 */
public class DLSTContentCollectionActivity extends BaseActivity
		implements DownloadListener,
		DLSTRecoveryFragment.OnRecoveryFragmentListener {

	/** 表示モード：一覧 */
	protected final static int MODE_LIST = 1;
	/** 表示モード：選択 */
	protected final static int MODE_SELECT = 2;

	/** 現在の表示モード */
	protected int mode = MODE_LIST;

	/**
	 * Bound to the main looper, so work posted here, including the refresh in scheduleRefresh,
	 * runs on the UI thread after the current callback. It is also handed to ToastHelper in
	 * onCreate.
	 */
	protected Handler handler;

	protected ContentDatabaseHelper databaseHelper;
	protected ContentDao contentDao;
	protected FolderDao folderDao;

	/**
	 * Id of the master folder, taken from findMasterFolder in onCreate and replaced in onResume if
	 * the stored folder has vanished.
	 */
	protected long rootFolderId;
	/**
	 * Mirrors the "folder_id" preference; each fallback to the root that changes it also writes it
	 * back so the two stay in step.
	 */
	protected long currentFolderId;

	/**
	 * Record used by the single-item paths: dialog 2, the list-mode branch of onActivityResult and
	 * fetchContentStatus, which updateCheckedContents feeds one record at a time.
	 */
	protected ContentRecord selectedContent;

	protected ListView listView;
	protected ListAdapter listAdapter;
	protected TextView emptyView;

	private DownloadManager downloadManager;

	/**
	 * Display rotation when an adapter was last attached; the inset listener compares it with the
	 * current rotation to detect a turn of the screen.
	 */
	protected int lastRotation;

	/**
	 * A copy of the checked positions taken before the action mode ends, because
	 * onDestroyActionMode unchecks every row and the live state would be empty by the time the
	 * picker result or dialog needs it.
	 */
	protected SparseBooleanArray checkedPositions;

	/**
	 * Both flags are passed to every adapter built here; showFolderView sets them to false and
	 * nothing in this class sets them back.
	 */
	protected boolean showHeaders = true;
	protected boolean keepPartialRow = true;

	/**
	 * Non-null while a viewer start is pending; openContentViewer refuses a second start until
	 * onResume clears it.
	 */
	protected Intent pendingViewIntent = null;

	/**
	 * Null whenever no contextual action bar is shown, which the selection click listener uses to
	 * decide whether to start one.
	 */
	protected ActionMode actionMode = null;

	protected ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				// 選択したコンテンツのフォルダを移動
				case R.id.ctx_menu_move:
					// Cloned here because mode.finish() below runs onDestroyActionMode, which
					// clears every check in the list.
					checkedPositions = listView.getCheckedItemPositions().clone();
					openFolderPicker();
					// Rebuilds the options menu; the folder picker result later calls
					// showFolderView to leave select mode.
					invalidateOptionsMenu();
					mode.finish();
					break;
				// 選択したコンテンツの状態を更新
				case R.id.ctx_menu_status_update:
					checkedPositions = listView.getCheckedItemPositions().clone();
					// Runs before finish(), but it reads the cloned positions rather than the live
					// checks.
					updateCheckedContents();
					invalidateOptionsMenu();
					mode.finish();
					break;
				// 選択したコンテンツのダウンロード内容を削除
				case R.id.ctx_menu_remove_download:
					checkedPositions = listView.getCheckedItemPositions().clone();
					// Dialog 1 deletes the downloads of every row recorded in checkedPositions
					// once the user confirms.
					showDialog(1);
					mode.finish();
					break;
				// 全選択
				case R.id.ctx_menu_select_all:
					for (int i = 0; i < listView.getCount(); i++) {
						listView.setItemChecked(i, true);
					}
					// 複数選択時は先頭のメニュー項目を非表示にする
					if (listView.getCount() > 1) {
						// Item 0 of the contextual menu is the single-selection action; with more
						// than one row checked it is hidden, matching the rule in the click
						// listener.
						MenuItem menuItem = mode.getMenu().getItem(0);
						menuItem.setVisible(false);
					}
					// Returns without finishing so the action bar stays open for the next action.
					return true;

				default:
					return false;
			}
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.contents_selected_menu, menu);

			Folder f = null;
			try {
				// Only the subtitle depends on this lookup; on failure the error is recorded and
				// reported but the mode still opens, titled without a folder name.
				f = folderDao.findFolderById(currentFolderId);
				if (f == null) {
					throw new ContentException(ErrorCode.VE_01031);
				}
			}
			catch (ContentException e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				onError(10002, R.string.err_msg_general, e.getLocalizedMessage());
			}
			mode.setTitle(R.string.mode_select);            // モード名
			if (f != null) {
				mode.setSubtitle(f.getName());                       // フォルダ名
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clears all checks so the next selection starts empty, and nulls actionMode so a
			// later click starts a new bar.
			for (int i = 0; i < listView.getCount(); i++) {
				listView.setItemChecked(i, false);
			}
			actionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Counts checked rows only until a second one is found; that is enough to decide to
			// hide item 0, so the loop stops there.
			int availableItemIndex = 0;

			for (int i = 0; i < listView.getCount(); i++) {
				if (listView.isItemChecked(i)) {
					availableItemIndex++;
				}

				// 2つ以上チェックされていたら
				if (availableItemIndex > 1) {
					// 先頭のメニュー項目を非表示にする
					MenuItem menuItem = menu.getItem(0);
					menuItem.setVisible(false);
					break;
				}
			}
			return true;
		}
	};

	protected int getLayoutResId() {
		return R.layout.contents_list;
	}

	protected void setupWindowInsets() {
		View contents = findViewById(R.id.contents);

		// Captured once so each inset pass adds the cutout to the layout's own padding; for
		// example 16 plus an 80-pixel notch gives 96, and a later pass with no notch gives 16
		// again instead of growing to 96 plus more.
		final int emptyPaddingLeft = emptyView.getPaddingLeft();
		final int emptyPaddingRight = emptyView.getPaddingRight();

		lastRotation = getDisplayRotation();

		contents.setOnApplyWindowInsetsListener((v, insets) -> {
			// Stable insets at the sides and system window insets at top and bottom keep the list
			// clear of the system bars.
			v.setPadding(insets.getStableInsetLeft(), insets.getSystemWindowInsetTop(),
					insets.getStableInsetRight(), insets.getSystemWindowInsetBottom());

			// ノッチ対応
			Insets notch = insets.getInsets(WindowInsets.Type.displayCutout());

			int emptyPaddingLeftNew = emptyPaddingLeft + notch.left;
			int emptyPaddingTop = emptyView.getPaddingTop();
			int emptyPaddingRightNew = emptyPaddingRight + notch.right;
			int emptyPaddingBottom = emptyView.getPaddingBottom();

			emptyView.setPadding(
					emptyPaddingLeftNew, emptyPaddingTop,
					emptyPaddingRightNew, emptyPaddingBottom);

			// 画面の向きが変わったらアダプタを再設定し、スクロール位置を戻す
			int rotation = getDisplayRotation();
			// After a rotation the adapter is attached again and the first visible row and its
			// offset are restored, so the user stays at the same place in the list.
			if (rotation != lastRotation) {
				int position = -1;
				int scroll = 0;
				if (!listAdapter.isEmpty()) {
					position = listView.getFirstVisiblePosition();
					// The top of the first child is negative when that row is scrolled partly off
					// screen, for example -40, and setSelectionFromTop puts it back at that
					// offset; an empty adapter leaves position at -1 and skips the restore.
					scroll = listView.getChildAt(0).getTop();
				}
				listView.setAdapter(listAdapter);
				if (position >= 0) {
					listView.setSelectionFromTop(position, scroll);
				}
				lastRotation = rotation;
			}

			// Consuming the insets stops them from reaching child views, since padding was already
			// applied here.
			return WindowInsets.CONSUMED;
		});
	}

	/**
	 * Builds the adapter with visible checkboxes and no regard for the collection type;
	 * enterSelectionMode reaches it through reloadCurrentFolder, so select mode always uses a
	 * plain list with checkboxes.
	 */
	protected void loadFolder(long folderId) {
		// An empty map means the folder has no records, which switches the list to the empty text
		// below.
		Map groups = buildGroupedMap(folderId);
		listAdapter = createGroupedListAdapter(groups);
		lastRotation = getDisplayRotation();
		listView.setAdapter(listAdapter);
		if (groups.isEmpty()) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the list-mode adapter for the current folder, choosing rack or list layout from the
	 * "collection_type" preference each time it runs.
	 */
	protected void reloadList() {
		Map groups = getCurrentFolderGroups();

		// ラック表示
		if (getCollectionType() == 1) {
			listAdapter = createRackAdapter(groups);
			// In rack layout the list has no item click handling, and the long click found in
			// showFolderView locates its rack item through the touched view.
			unregisterForContextMenu(listView);
			listView.setOnItemClickListener(null);
		} else {
			listAdapter = createListAdapter(groups);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> listAdapter, View v, int position, long id) {
					// A header row yields an IndexItem whose isHeader is true and is ignored;
					// other rows carry their record as the first element of getItems.
					IndexItem item = (IndexItem) listView.getItemAtPosition(position);
					if(!item.isHeader()) {
						ContentRecord content = (ContentRecord) item.getItems().get(0);

						// A record that cannot be viewed yet sends the user to the download
						// manager instead of the viewer.
						if (content.isCanView()) {
							// 閲覧可能
							openContentViewer(content);
						} else {
							// DLマネージャを起動
							openDownloadManager();
						}
					}
				}
			});
		}

		// Recorded before setAdapter so the inset listener does not read this rebuild as a
		// rotation.
		lastRotation = getDisplayRotation();
		listView.setAdapter(listAdapter);

		if (groups.isEmpty()) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	protected void reloadCurrentFolder() {
		loadFolder(currentFolderId);
	}

	/**
	 * Switches to select mode; position is the row to check at once, or -1 to enter with nothing
	 * checked and no action bar yet.
	 */
	protected void enterSelectionMode(int position) {
		mode = MODE_SELECT;
		reloadCurrentFolder();

		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Set after the reload so multiple choice applies to the new checkbox adapter.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		if (position >= 0) {
			listView.setItemChecked(position, true);
			actionMode = startActionMode(actionModeCallback);
		}
		// Returning false leaves long clicks unhandled, so the long click that started select mode
		// is not triggered again.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> adapter,
										   View view, int position, long id) {
				return false;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listAdapter, View v, int position, long id) {
				// The list has already toggled the check for this row before the listener runs;
				// the value is read and written back unchanged.
				boolean clicked = listView.isItemChecked(position);
				listView.setItemChecked(position, clicked);

				int selectedCount = 0;
				// Starts the action bar on the first checked row found if none is open, and counts
				// all checked rows.
				for (int i = 0; i < listView.getCount(); i++) {
					boolean selected = listView.isItemChecked(i);
					if (selected) {
						if (actionMode == null) {
							actionMode = startActionMode(actionModeCallback);
						}
						selectedCount++;
					}
				}
				// Unchecking the last row closes the bar; with exactly one row checked item 0 is
				// shown, with two or more it is hidden.
				if (selectedCount == 0) {
					if (actionMode != null) {
						actionMode.finish();
						actionMode = null;
					}
				} else {
					// 先頭のメニュー項目は1件選択時のみ表示する
					if(selectedCount == 1) {
						MenuItem item = actionMode.getMenu().getItem(0);
						item.setVisible(true);
					}
					else {
						MenuItem item = actionMode.getMenu().getItem(0);
						item.setVisible(false);
					}
				}
			}
		});
		getActionBar().setTitle(R.string.mode_select);
	}

	/**
	 * Does nothing for a null record; otherwise removes the download task for its content id.
	 */
	protected void deleteDownload(ContentRecord content) {
		if (content == null) {
			return;
		}

		final String cid = content.getCid();

		// Uses the manager from AppContainer directly rather than the field set at the end of
		// onCreate.
		DownloadManager downloadManager = AppContainer.getInstance().getDownloadManager();

		DownloadManager.DownloadTask task = downloadManager.getTask(cid);

		// 状態5のタスクは停止してから削除する
		if (task != null && task.getStatus() == 5) {
			downloadManager.pauseTask(cid);
		}
		downloadManager.deleteTask(cid);
	}

	/**
	 * The three factories differ only in layout type and checkbox visibility; this one is for
	 * select mode and shows checkboxes.
	 */
	protected ArrayAdapter createGroupedListAdapter(Map groups) {
		ContentAdapter adapter = new ContentAdapter(this, groups);
		adapter.setShowHeaders(showHeaders);
		adapter.setKeepPartialRow(keepPartialRow);
		adapter.setLayoutTypeAndReload(ContentAdapter.LayoutType.list, listView);

		adapter.setCheckBoxVisible(true);
		adapter.setWindowManager(getWindowManager());

		return adapter;
	}

	/**
	 * List layout without checkboxes, used by reloadList when the collection type is not 1.
	 */
	protected ArrayAdapter createListAdapter(Map groups) {
		ContentAdapter adapter = new ContentAdapter(this, groups);
		adapter.setShowHeaders(showHeaders);
		adapter.setKeepPartialRow(keepPartialRow);
		adapter.setLayoutTypeAndReload(ContentAdapter.LayoutType.list, listView);

		adapter.setCheckBoxVisible(false);
		adapter.setWindowManager(getWindowManager());

		return adapter;
	}

	/**
	 * Rack layout without checkboxes, used by reloadList when the collection type is 1.
	 */
	protected ArrayAdapter createRackAdapter(Map groups) {
		ContentAdapter adapter = new ContentAdapter(this, groups);
		adapter.setShowHeaders(showHeaders);
		adapter.setKeepPartialRow(keepPartialRow);
		adapter.setLayoutTypeAndReload(ContentAdapter.LayoutType.rack, listView);

		adapter.setCheckBoxVisible(false);
		adapter.setWindowManager(getWindowManager());

		return adapter;
	}

	/**
	 * Returns the screen to list mode for the current folder; it is the common exit from select
	 * mode after a move, delete, status update, back key or home button.
	 */
	protected void showFolderView() {
		mode = MODE_LIST;
		showHeaders = false;
		keepPartialRow = false;

		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setTitle(R.string.app_name);

		Folder f = null;
		try {
			f = folderDao.findFolderById(currentFolderId);
			// A folder deleted since it was stored falls back to the root, and the root id is
			// written to "folder_id" so later reads agree.
			if (f == null) {
				currentFolderId = rootFolderId;

				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putLong("folder_id", currentFolderId);
				editor.commit();

				f = folderDao.findFolderById(currentFolderId);
				if (f == null) {
					// If even the root cannot be found, the error is reported and the method
					// returns before listeners or the list are set up.
					throw new ContentException(ErrorCode.VE_01031);
				}
			}
			getActionBar().setSubtitle(f.getName());
		}
		catch (ContentException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			onError(10002, R.string.err_msg_general, e.getLocalizedMessage());
			return;
		}

		// Single choice replaces the multiple choice set by enterSelectionMode.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setLongClickable(true);
		listView.setClickable(true);

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index,
										   long id) {
				try {
					int collectionType = getCollectionType();
					int position = index;

					// In rack layout the touched view belongs to a row of several items, so the
					// record is taken from the enclosing RackItemView; a header row has none and
					// the long click is consumed without entering select mode.
					if (collectionType == 1) {
						// ラックの場合
						RackItemView rackItemView = ViewUtils.findAncestor(view, RackItemView.class);
						if (rackItemView == null) {
							// タイトル行
							return true;
						}
						ContentRecord content = rackItemView.getContent();
						// indexOfKey on the rack adapter turns the content id into the position
						// passed to enterSelectionMode.
						position = ((ContentAdapter) listView.getAdapter()).indexOfKey(content.getCid());
					}

					enterSelectionMode(position);
					invalidateOptionsMenu();
				}
				catch (ContentException e) {
					onError(10001, R.string.err_msg_general, e.getLocalizedMessage());
				}

				return true;
			}
		});
		reloadList();
	}

	/**
	 * Groups the folder's records with an indexer chosen by sort type: 1 name kana, 2 title kana,
	 * 3 date, and any other value falls back to name kana.
	 */
	protected Map buildGroupedMap(long folderId) {
		Indexer indexBuilder;
		int sortType = getSortType();
		switch (sortType) {
			case 1:
				indexBuilder = new NameKanaIndexer();
				break;
			case 2:
				indexBuilder = new TitleKanaIndexer();
				break;
			case 3:
				indexBuilder = new DateIndexer();
				break;
			default:
				indexBuilder = new NameKanaIndexer();
				break;
		}

		// queryContents uses the same sort type, so records reach the indexer already in the
		// matching order.
		Map index = indexBuilder.group(queryContents(folderId));

		// 「#」を最後に持ってくる
		Map map = new LinkedHashMap(index);
		// Copying into a LinkedHashMap keeps the indexer's order, and removing then putting "#"
		// again moves it to the end; keys A, #, B become A, B, #. Without a "#" bucket the map is
		// left as it was.
		ArrayList v = (ArrayList)map.remove("#");
		if(v != null) {
			map.put("#", v);
		}

		return map;
	}

	protected int getDisplayRotation() {
		return getWindowManager().getDefaultDisplay().getRotation();
	}

	public Map getCurrentFolderGroups() {
		return buildGroupedMap(currentFolderId);
	}

	/**
	 * Sort type 1 orders by title_sort then title, 2 by author_sort then author, 3 by created; any
	 * other value uses the type 1 order.
	 */
	public List queryContents(long folderId) {
		String postfix;

		switch (getSortType()) {
			case 1:
				postfix = "title_sort ASC, title ASC";
				break;
			case 2:
				postfix = "author_sort ASC, author ASC";
				break;
			case 3:
				postfix = "created ASC";
				break;
			default:
				postfix = "title_sort ASC, title ASC";
				break;
		}

		return contentDao.findByFolderFiltered(folderId, postfix, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When skipInitialization is set, setup is skipped here, and onResume returns early as well.
		if (skipInitialization) {
			return;
		}

		// The handler must exist before ToastHelper receives it and before scheduleRefresh can
		// post to it.
		handler = new Handler(Looper.getMainLooper());
		ToastHelper.setHandler(handler);

		// The layout is set before findViewById, and both views must be found before
		// setupWindowInsets reads emptyView.
		setContentView(getLayoutResId());

		this.listView = (ListView) findViewById(R.id.lv_contents);
		this.emptyView = (TextView) findViewById(R.id.tv_empty);

		// The inset and rotation handling is installed only on tablets.
		if (DeviceCheck.isTablet()) {
			setupWindowInsets();
		}

		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setDisplayUseLogoEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(false);

		databaseHelper = ContentDatabaseHolder.getInstance().getHelper();
		// Both DAOs share this one writable database from the shared helper.
		SQLiteDatabase database = databaseHelper.getWritableDatabase();

		folderDao = new FolderDao(database);
		contentDao = new ContentDao(database);

		try {
			// Without a master folder there is no root to fall back to, so setup stops here after
			// reporting.
			rootFolderId = folderDao.findMasterFolder().getId();
		}
		catch (ContentException e) {
			onError(10002, R.string.err_msg_general, e.getLocalizedMessage());
			return;
		}

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// -1 means no folder was stored yet; the root is then used and saved so onResume finds a
		// stored value.
		currentFolderId = sharedPref.getLong("folder_id", -1L);
		if (currentFolderId == -1L) {
			currentFolderId = rootFolderId;

			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putLong("folder_id", currentFolderId);
			editor.commit();
		}

		try {
			// Builds the first list; a failure returns before downloadManager is set, which is why
			// onPause checks it for null.
			showFolderView();
		}
		catch (ContentException e) {
			onError(10002, R.string.err_msg_general, e.getLocalizedMessage());
			return;
		}

		downloadManager = AppContainer.getInstance().getDownloadManager();

		// Adding the recovery fragment only when the tag is absent keeps a recreated activity from
		// holding two copies; it reports back through onRecoveryFinished.
		if (getSupportFragmentManager().findFragmentByTag("DLSTRecoveryFragment") == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(DLSTRecoveryFragment.Companion.getOrCreate(), "DLSTRecoveryFragment");
			transaction.commit();
		}
	}

	@Override
	public void onRecoveryFinished() {
		try {
			reloadList();
		}
		catch (ContentException e) {
			onError(10001, R.string.err_msg_general, e.getLocalizedMessage());
			return;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In select mode Back returns to list mode; in list mode the task moves to the background
		// instead of finishing, and the key is consumed either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mode == MODE_SELECT) {
				try {
					showFolderView();
				}
				catch (ContentException e) {
					onError(10001, R.string.err_msg_general, e.getLocalizedMessage());
					return super.onKeyDown(keyCode, event);
				}
				invalidateOptionsMenu();
			} else {
				moveTaskToBack(true);
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Null when onCreate stopped early, so removal is skipped.
		if (downloadManager != null) {
			downloadManager.removeListener(this);
		}
	}

	@Override
	protected void onResume() {
		// Clearing pendingViewIntent here lets openContentViewer start a viewer again after the
		// user returns.
		super.onResume();
		// 二重起動防止用のIntentをクリア
		pendingViewIntent = null;

		if (skipInitialization) {
			return;
		}
		// Paired with removeListener in onPause so callbacks only arrive while the screen is in
		// the foreground.
		downloadManager.addListener(this);
		ThemeHelper.applyTheme(this);

		if(mode == MODE_LIST) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			// Reads the stored folder again so a value written while this screen was hidden is
			// picked up; rootFolderId is the default.
			long folderId = sharedPref.getLong("folder_id", rootFolderId);
			if (folderId != currentFolderId) {
				currentFolderId = folderId;
			}

			Folder f = null;
			try {
				f = folderDao.findFolderById(currentFolderId);
				if (f == null) {
					// A missing stored folder falls back to the master folder, which also replaces
					// rootFolderId, and the new id is saved.
					f = folderDao.findMasterFolder();
					if (f == null) {
						throw new ContentException(ErrorCode.VE_01031);
					}
					currentFolderId = f.getId();
					rootFolderId = currentFolderId;

					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putLong("folder_id", currentFolderId);
					editor.commit();
				}
				getActionBar().setSubtitle(f.getName());
			}
			catch (ContentException e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				onError(10002, R.string.err_msg_general, e.getLocalizedMessage());
				return;
			}
		}
	}

	@Override
	public void onProgress(final String cid) {
		// Each download callback moves onto the UI thread before touching the adapter, since views
		// may only be changed there; the cast holds for every adapter built by this class.
		runOnUiThread(new Runnable() {
			public void run() {
				((ContentAdapter) listView.getAdapter()).onProgress(cid);
			}
		});
	}

	@Override
	public void onSizeKnown(final String cid, final long totalSize) {
		runOnUiThread(new Runnable() {
			public void run() {
				((ContentAdapter) listView.getAdapter()).onSizeKnown(cid, totalSize);
			}
		});
	}

	@Override
	public void onComplete(final String cid) {
		runOnUiThread(new Runnable() {
			public void run() {
				((ContentAdapter) listView.getAdapter()).onComplete(cid);

				// In list mode the root folder view is rebuilt so the finished content shows its
				// new state there; other folders are not reloaded.
				if (mode == MODE_LIST) {
					if (currentFolderId == rootFolderId) {
						try {
							reloadList();
						}
						catch (ContentException e) {
							ToastHelper.showOnMainThread(Toast.makeText(DLSTContentCollectionActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT));
							return;
						}
					}

					ContentRecord content;
					try {
						// The record is read again only to put its title in the completion toast;
						// a missing record shows no toast.
						content = contentDao.findByCid(cid);
						if (content == null) {
							return;
						}
					}
					catch (ContentException e) {
						ToastHelper.showOnMainThread(Toast.makeText(DLSTContentCollectionActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT));
						return;
					}

					String msg = String.format(getString(R.string.download_complete_message), content.getTitle());
					Toast.makeText(DLSTContentCollectionActivity.this, msg, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onCancel(final String cid) {
		runOnUiThread(new Runnable() {
			public void run() {
				((ContentAdapter) listView.getAdapter()).onCancel(cid);
			}
		});
	}

	@Override
	public void onError(final String cid, final String message, final ErrorInfo errorInfo) {
		runOnUiThread(new Runnable() {
			public void run() {
				((ContentAdapter) listView.getAdapter()).onError(cid, message, errorInfo);
			}
		});
	}

	@Override
	protected void scheduleRefresh() {
		super.scheduleRefresh();

		// Posted so the refresh runs on the main looper after the current work finishes.
		handler.post(() -> {
			// Skipped when setup did not run or in select mode, where a reload would replace the
			// checkbox adapter and lose the checks.
			if (skipInitialization || mode != MODE_LIST) {
				return;
			}

			try {
				reloadList();
			}
			catch (ContentException e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				onError(10002, R.string.err_msg_general, e.getLocalizedMessage());
				return;
			}
		});
	}

	protected int getSortType() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to 1, the name order, when no sort has been saved.
		return sharedPref.getInt("sort_type", 1);
	}

	protected int getCollectionType() {
		// Read as a string and parsed, defaulting to "1", the rack layout; a non-numeric stored
		// string would make parseInt throw NumberFormatException.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Kept as text: the settings' view mode (a list preference) writes the same key.
		return Integer.parseInt(sharedPref.getString("collection_type", "1"));
	}

	protected void saveSortType(int sortType) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("sort_type", sortType);
		editor.commit();
	}

	protected void saveCollectionType(int collectionType) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		// Written as a string to match how getCollectionType reads the key.
		editor.putString("collection_type", String.valueOf(collectionType));
		editor.commit();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		ToastHelper.resizeToast(this);

		// Only the rack layout in list mode is rebuilt when the configuration changes.
		if (mode == MODE_LIST) {
			int collectionType = getCollectionType();

			// ラック表示
			if(collectionType == 1) {
				try {
					reloadList();
				}
				catch (ContentException e) {
					onError(10001, R.string.err_msg_general, e.getLocalizedMessage());
					return;
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		// Select mode and list mode inflate different menus; callers run invalidateOptionsMenu
		// after switching modes so the right one is built.
		if (mode == MODE_SELECT) {
			inflater.inflate(R.menu.contents_select_mode_menu, menu);
		} else {
			inflater.inflate(R.menu.contents_menu, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.menu_item_select: {
				try {
					enterSelectionMode(-1);
					invalidateOptionsMenu();
				}
				catch (ContentException e) {
					onError(10001, R.string.err_msg_general, e.getLocalizedMessage());
				}
				return true;
			}
			case android.R.id.home: {
				try {
					showFolderView();
					invalidateOptionsMenu();
				}
				catch (ContentException e) {
					onError(10001, R.string.err_msg_general, e.getLocalizedMessage());
				}
				return true;
			}
			case R.id.menu_sub_item_opens: {
				openDownloadManager();
				return true;
			}
			case R.id.menu_sub_item_sort_circle: {
				// The sort item saves type 2 and the name item type 1, then the list is rebuilt in
				// the new order.
				saveSortType(2);
				item.setChecked(!item.isChecked());

				try {
					reloadList();
				}
				catch (ContentException e) {
					onError(10001, R.string.err_msg_general, e.getLocalizedMessage());
					return super.onOptionsItemSelected(item);
				}
				return true;
			}
			case R.id.menu_sub_item_sort_name: {
				saveSortType(1);
				item.setChecked(!item.isChecked());

				try {
					reloadList();
				}
				catch (ContentException e) {
					onError(10001, R.string.err_msg_general, e.getLocalizedMessage());
					return super.onOptionsItemSelected(item);
				}
				return true;
			}
			case R.id.menu_item_setting: {
				openSettings();
				return true;
			}
			case R.id.menu_item_web: {
				openWebsite();
				return true;
			}
			case R.id.menu_item_item_select: {
				int collectionType = getCollectionType();

				// Flips the collection type between 1 and 2; the icon and title then show the
				// layout the next tap will switch to, so after choosing list the item offers rack.
				if (collectionType == 1) {
					// リストに変更の場合
					saveCollectionType(2);
					item.setIcon(R.drawable.ic_rack);
					item.setTitle(R.string.menu_item_item_select_rack);
				} else {
					// ラックに変更の場合
					saveCollectionType(1);
					item.setIcon(R.drawable.ic_list);
					item.setTitle(R.string.menu_item_item_select_list);
				}

				try {
					reloadList();
				}
				catch (ContentException e) {
					onError(10001, R.string.err_msg_general, e.getLocalizedMessage());
					return super.onOptionsItemSelected(item);
				}
				return super.onOptionsItemSelected(item);
			}
			case R.id.ctx_menu_select_mode: {
				Intent intent = new Intent(this, FolderListActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.ctx_menu_select_all: {
				// Checks every row, then opens a fresh action bar and sets its title and folder
				// subtitle here, hiding item 0 when there is more than one row.
				for (int i = 0; i < listView.getCount(); i++) {
					listView.setItemChecked(i, true);
				}
				actionMode = startActionMode(actionModeCallback);

				// 複数選択時は先頭のメニュー項目を非表示にする
				if (listView.getCount() > 1) {
					MenuItem menuItem = actionMode.getMenu().getItem(0);
					menuItem.setVisible(false);
				}

				Folder f = null;
				try {
					f = folderDao.findFolderById(currentFolderId);
					if (f == null) {
						throw new ContentException(ErrorCode.VE_01031);
					}
				} catch (ContentException e) {
					FirebaseCrashlytics.getInstance().recordException(e);
					onError(10001, R.string.err_msg_general, e.getLocalizedMessage());
				}

				actionMode.setTitle(R.string.mode_select);            // モード名
				if (f != null) {
					actionMode.setSubtitle(f.getName());              // フォルダ名
				}
				break;
			}
			case R.id.menu_sub_item_info: {
				openAppInfo();
				return true;
			}
			case R.id.menu_sub_item_privacy_policy: {
				openPrivacyPolicy();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mode == MODE_SELECT) {
			if (listView.getCount() == 0) {
				// In select mode the first menu item is hidden while the list has no rows.
				menu.getItem(0).setVisible(false);
			} else {
				menu.getItem(0).setVisible(true);
			}
		} else {
			MenuItem item = menu.findItem(R.id.menu_item_item_select);
			int collectionType = getCollectionType();

			// As in the toggle handler, rack layout shows the list icon and list layout shows the
			// rack icon.
			if (collectionType == 1) {
				item.setIcon(R.drawable.ic_list);
				item.setTitle(R.string.menu_item_item_select_list);
			} else {
				item.setIcon(R.drawable.ic_rack);
				item.setTitle(R.string.menu_item_item_select_rack);
			}

			int sortType = getSortType();
			// Sort type 1 checks the name item; every other value, 3 included, checks the circle
			// item.
			if (sortType == 1) {
				item = menu.findItem(R.id.menu_sub_item_sort_name);
			} else {
				item = menu.findItem(R.id.menu_sub_item_sort_circle);
			}
			item.setChecked(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Dialog 1 deletes the downloads of every position in checkedPositions; dialog 2 deletes only
	 * selectedContent. Both then return to the folder view.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 1: {
				return new AlertDialog.Builder(this)
						.setTitle(R.string.dialog_title_info)
						.setMessage(R.string.dialog_delete_download_message)
						.setPositiveButton(R.string.roger, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Positions are looked up in the list's current adapter, which
								// still holds the rows that were checked when the action bar
								// closed.
								for (int i = 0; i < listView.getCount(); i++) {
									boolean checked = checkedPositions.get(i);
									if (checked) {
										IndexItem item = (IndexItem) listView.getItemAtPosition(i);
										ContentRecord content = (ContentRecord) item.getItems().get(0);

										deleteDownload(content);
									}
								}
								try {
									showFolderView();
									invalidateOptionsMenu();
								}
								catch (ContentException e) {
									onError(10001, R.string.err_msg_general, e.getLocalizedMessage());
									return;
								}
								Toast.makeText(DLSTContentCollectionActivity.this, R.string.toast_delete_download, Toast.LENGTH_SHORT).show();
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
						.create();
			}
			case 2: {
				return new AlertDialog.Builder(this)
						.setTitle(R.string.dialog_title_info)
						.setMessage(R.string.dialog_delete_download_message)
						.setPositiveButton(R.string.roger, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// deleteDownload returns at once when selectedContent is null.
								deleteDownload(selectedContent);

								try {
									showFolderView();
									invalidateOptionsMenu();
								}
								catch (ContentException e) {
									onError(10001, R.string.err_msg_general, e.getLocalizedMessage());
								}
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
						.create();
			}
		}
		return super.onCreateDialog(id);
	}

	protected void openWebsite() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.ixtezo_url)));
		startActivity(intent);
	}

	public void openSettings() {
		Intent intent = new Intent(this, DLSTSettingsActivity.class);
		startActivity(intent);
	}

	public void openPrivacyPolicy() {
		Intent intent = new Intent(this, DLSTPrivacyPolicyActivity.class);
		startActivity(intent);
	}

	public void openDownloadManager() {
		Intent intent = new Intent(this, DLSTDownloadManagerActivity.class);
		startActivity(intent);
	}

	protected void openFolderPicker() {
		Intent intent = new Intent(this, FolderListActivity.class);
		// Request code 1 is the one onActivityResult handles; view_mode 2 and the current folder
		// id are passed to the picker.
		intent.putExtra("view_mode", 2);
		intent.putExtra("current_folder", currentFolderId);
		startActivityForResult(intent, 1);
	}

	public void openAppInfo() {
		Intent intent = new Intent(this, DLSTAppInfoActivity.class);
		startActivity(intent);
	}

	/**
	 * Synchronized with the pendingViewIntent check so two quick taps start only one viewer.
	 */
	public synchronized void openContentViewer(ContentRecord content) {
		// 二重起動防止
		if (pendingViewIntent == null) {
			pendingViewIntent = new Intent(this, DLSTContentViewActivity.class);
			pendingViewIntent.putExtra("cid", content.getCid());

			startActivity(pendingViewIntent);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);

		if (requestCode == 1) {
			// A cancelled picker returns no extras and changes nothing.
			if (result == null || result.getExtras() == null) {
				return;
			}
			// getLong returns 0 when the key is absent, and only ids above 0 go on to move
			// records.
			long selectFolderId = result.getExtras().getLong("select_folder_result");
			currentFolderId = selectFolderId;
			if (currentFolderId > 0) {
				if (mode == MODE_SELECT) {
					// Every checked record gets the chosen folder id and is written back one at a
					// time before the list is rebuilt for the chosen folder.
					for (int i = 0; i < listView.getCount(); i++) {
						boolean checked = checkedPositions.get(i);
						if (checked) {
							IndexItem item = (IndexItem) listView.getItemAtPosition(i);
							ContentRecord content = (ContentRecord) item.getItems().get(0);
							content.setFolderId(selectFolderId);
							contentDao.update(content);
						}
					}
					try {
						showFolderView();
						invalidateOptionsMenu();
					}
					catch (ContentException e) {
						onError(10001, R.string.err_msg_general, e.getLocalizedMessage());
						return;
					}
				} else if (mode == MODE_LIST) {
					// 単一アイテムの場合
					selectedContent.setFolderId(selectFolderId);
					// In list mode only selectedContent is moved.
					contentDao.update(selectedContent);
				}

				Folder f = null;
				try {
					f = folderDao.findFolderById(currentFolderId);
					if (f == null) {
						throw new ContentException(ErrorCode.VE_01031);
					}
				}
				catch (ContentException e) {
					FirebaseCrashlytics.getInstance().recordException(e);
					Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
					return;
				}

				// The chosen folder's name goes into the confirmation toast and the action bar
				// subtitle.
				String text = String.format(getString(R.string.folder_move_msg), f.getName());

				Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
				getActionBar().setSubtitle(f.getName());
			}
		}
	}

	private void updateCheckedContents() {
		// 選択されたコンテンツの情報を順に更新
		try {
			// The checked records are read first: fetchContentStatus reloads the list.
			List<ContentRecord> checkedContents = new ArrayList<>();
			for (int i = 0; i < listView.getCount(); i++) {
				boolean checked = checkedPositions.get(i);
				if (checked) {
					IndexItem item = (IndexItem) listView.getItemAtPosition(i);
					checkedContents.add((ContentRecord) item.getItems().get(0));
				}
			}
			for (ContentRecord content : checkedContents) {
				// fetchContentStatus reads selectedContent, so each record is placed there in
				// turn; after the loop it holds the last one.
				selectedContent = content;
				fetchContentStatus();
			}
		}
		catch (ContentException e) {
			onError(10001, R.string.err_msg_general, e.getLocalizedMessage());
		}
	}

	/**
	 * Refreshes selectedContent from ProductInfoApi; any error message stops it before anything is
	 * written.
	 */
	private void fetchContentStatus() {
		String errorMessage = null;

		ProductInfoApi productInfo = ProductInfoApi.loadInBackground(selectedContent.getCid());

		// A null result uses the unknown-error text. For ERROR and MAINTENANCE the server's
		// message is used, or the 404 or 503 text when it is empty.
		if (productInfo == null) {
			errorMessage = getString(R.string.api_error_message_unknown);
		}
		else if (productInfo.getStatus() == ProductInfoApi.Status.ERROR) {
			if(TextUtils.isEmpty(productInfo.getMessage())) {
				errorMessage = getString(R.string.api_error_message_404);
			}
			else {
				errorMessage = productInfo.getMessage();
			}
		}
		else if (productInfo.getStatus() == ProductInfoApi.Status.MAINTENANCE) {
			if(TextUtils.isEmpty(productInfo.getMessage())) {
				errorMessage = getString(R.string.api_error_message_503);
			}
			else {
				errorMessage = productInfo.getMessage();
			}
		}

		if (errorMessage != null) {
			onError(10001, R.string.err_msg_general, errorMessage);
			return;
		}

		// その他の情報を更新
		selectedContent.setTitle(productInfo.getTitle());
		// Title, author and their kana sort keys are copied so the record sorts with its new
		// values.
		selectedContent.setTitleSort(productInfo.getTitleKana());
		selectedContent.setAuthor(productInfo.getAuthor());
		selectedContent.setAuthorSort(productInfo.getAuthorKana());

		contentDao.update(selectedContent);

		// サムネイルを非同期ダウンロード
		ThumbnailManager.getInstance().downloadAsync(productInfo.getUrl(), selectedContent.getCid());

		// The record is read back after the update so the cache holds what the database now
		// contains.
		ContentRecord content = contentDao.findByCid(selectedContent.getCid());
		AppContainer.getInstance().getContentCache().put(content);

		// Rebuilds the folder view after each record, so updating several records reloads the list
		// once per record.
		showFolderView();

		Toast.makeText(this, String.format(getString(R.string.status_update_msg), productInfo.getTitle()), Toast.LENGTH_LONG).show();
	}
}
