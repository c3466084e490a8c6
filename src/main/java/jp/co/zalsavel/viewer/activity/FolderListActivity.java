/*
 * Lists stored folders in one of three modes chosen by the "view_mode" extra. In the normal list,
 * a tap saves the folder id under "folder_id" in default preferences and closes. The single-choice
 * picker also returns the id as "select_folder_result", and a multi-select mode is driven by a
 * contextual action mode. The viewMode field decides which list builder refreshView uses, which
 * menus are inflated and how back and up behave. Rows map to the folders list by position, and
 * dialog callbacks from FolderEditDialogFragment write through folderDao or folderManager, rebuild
 * the list and close the action mode.
 */
package jp.co.zalsavel.viewer.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtezo.dlsiteviewer.R;
import com.ixtezo.dlsiteviewer.activity.DLSTAppInfoActivity;

import base.BaseActivity;
import app.storage.DatabaseManager;
import app.storage.Folder;
import app.storage.FolderDao;
import app.viewer.AppContainer;
import app.error.ContentException;
import content.store.ContentDatabaseHelper;
import content.store.ContentDatabaseHolder;

import java.util.ArrayList;
import java.util.List;

import jp.co.zalsavel.viewer.view.FolderEditDialogFragment;
import jp.co.zalsavel.viewer.view.FolderListAdapter;
import jp.co.zalsavel.viewer.view.ThemeHelper;

public class FolderListActivity extends BaseActivity implements FolderEditDialogFragment.OnFolderEditDialogListener {

	private static final String TAG = "FolderListActivity";

    /** View mode */
    private int viewMode;

    /** List view */
	protected ListView listView;

	/**
	 * Shown instead of the list only by populateSelectionList, when the filtered folder list is
	 * empty; the other list builders hide it.
	 */
	protected TextView emptyView;

    /** List of folders */
    protected List folders;

    /** Action mode for multi-select */
    private ActionMode actionMode = null;

    /**
     * Folder being renamed; assigned only by the rename action item, then read by onRename and
     * onDelete after the dialog answers.
     */
    private Folder selectedFolder;

    /**
     * Deletions go through this manager from AppContainer, while inserts, updates and lookups go
     * through folderDao.
     */
    private DatabaseManager folderManager;

	/**
	 * Built in onCreate, so every method using it must run after onCreate has passed the
	 * skipInitialization check.
	 */
	private FolderDao folderDao;

	private ContentDatabaseHelper databaseHelper;

	/**
	 * Contextual action bar shared by the picker and selection modes; the same callback object is
	 * reused each time startActionMode is called.
	 */
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // A mode other than selection or picker inflates no menu and sets no title.
            MenuInflater inflater = mode.getMenuInflater();
            if (viewMode == VIEW_MODE_SELECTION) {
                inflater.inflate(R.menu.cab_select_folder, menu);
                mode.setTitle(R.string.title_select_folders);
            } else if (viewMode == VIEW_MODE_FOLDERPICKER) {
            	inflater.inflate(R.menu.cab_folder_picker, menu);
            	mode.setTitle(R.string.title_folder_picker);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        	// Counts checked rows and hides menu item 0 as soon as a second one is found; the loop
        	// stops there. It never turns the item back on; the click listener in
        	// enterSelectionMode does that.
        	int count = 0;
            for (int i = 0; i < listView.getCount(); i++) {
                if (listView.isItemChecked(i)) {
                	count++;
                }
                if (count > 1) {
                	menu.getItem(0).setVisible(false);
                	break;
                }
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.menu_folder_list_add:
				FolderEditDialogFragment.Companion.newInstance(CREATE).show(getSupportFragmentManager(), "FolderListDialogFragment");
				return true;

			case R.id.menu_folder_picker_delete:
				FolderEditDialogFragment.Companion.newInstance(CONFIRM_DELETE).show(getSupportFragmentManager(), "FolderListDialogFragment");
				return true;

			case R.id.menu_folder_picker_rename:
				// Takes the first checked folder as the one to rename and keeps it in
				// selectedFolder for onRename, which runs when the dialog returns a name.
				ArrayList<Folder> list = getCheckedFolders();
				selectedFolder = list.get(0);
				FolderEditDialogFragment.Companion.newInstanceWithName(RENAME, selectedFolder.getName()).show(getSupportFragmentManager(), "FolderListDialogFragment");
				return true;

			case R.id.menu_folder_picker_selectall:
				// Checks every row, then hides menu item 0 when that leaves more than one row
				// checked, the same rule onPrepareActionMode applies.
				for (int i = 0; i < listView.getCount(); i++) {
					listView.setItemChecked(i, true);
				}
				if (listView.getCount() > 1) {
					actionMode.getMenu().getItem(0).setVisible(false);
				}
				return true;

			default:
				break;
			}
			// Unhandled items return false so the action mode does not treat them as consumed.
			return false;
		}

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the action mode clears every checked row and drops the reference, so the
            // next checked row starts a new mode.
            for (int i = 0; i < listView.getCount(); i++) {
                listView.setItemChecked(i, false);
            }
            actionMode = null;

			// In picker mode the action mode is started together with the screen, so dismissing it
			// closes the activity without setting a result here.
			if (viewMode == VIEW_MODE_FOLDERPICKER) {
				finish();
			}
        }
    };

  	private void saveFolderAndFinish(Folder folder) {
  		saveCurrentFolderId(folder);
  		finish();
  	}

	private void saveCurrentFolderId(Folder folder) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putLong("folder_id", folder.getId());
		// commit writes synchronously, so the id is stored before the caller goes on to finish;
		// getCurrentFolderId reads the same key.
		editor.commit();
	}

	private long getCurrentFolderId() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Returns -1 when the key was never written.
		return sharedPreferences.getLong("folder_id", -1);
	}

	private void selectFolderForResult(Folder folder) {
		saveCurrentFolderId(folder);

		Intent data = new Intent();
		data.putExtra("select_folder_result", folder.getId());
		setResult(RESULT_OK, data);

        finish();
    }

	/**
	 * Shows the normal folder list.
	 */
    protected void showFolderList() {
        // Normal mode: no checkable rows, a tap picks the folder at that position and closes, and
        // a long press enters selection mode.
        viewMode = VIEW_MODE_NORMAL;

        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // position indexes folders directly because populateFolderList builds the adapter
                // from that same list.
                Folder folder = (Folder) folders.get(position);
                saveFolderAndFinish(folder);
            }

        });

        getActionBar().setTitle(R.string.title_list_folders);
        populateFolderList();

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
                    try {
						enterSelectionMode(position - 1);
                        // Invalidating makes onCreateOptionsMenu inflate the menu for the new
                        // viewMode.
                        invalidateOptionsMenu();
                    } catch (ContentException e) {
                    }
                return true;
            }
        });

        populateFolderList();
    }

	/**
	 * A position below zero enters selection mode with nothing checked and no action mode; the
	 * mode then starts on the first tap that leaves a row checked. onCreate and the select menu
	 * item pass -1.
	 */
	protected void enterSelectionMode(int position) {
        viewMode = VIEW_MODE_SELECTION;
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // The list is rebuilt before position is checked, since populateSelectionList sets a new
        // adapter without the master folder, so position refers to the filtered list.
        populateSelectionList();

        if (position >= 0) {
	        listView.setItemChecked(position, true);
	        actionMode = startActionMode(actionModeCallback);
        }

        listView.setOnItemLongClickListener(null);
        // Long presses now return false, so they are not consumed and no longer re-enter selection
        // mode.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        		return false;
        	}
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        	public void onItemClick(AdapterView parent, View view, int position, long id) {
        		listView.setItemChecked(position, listView.isItemChecked(position));
        		// Recounts every checked row after each tap and starts the action mode lazily at
        		// the first checked one. Example: rows 0 and 2 checked gives count 2, so item 0 is
        		// hidden; unchecking row 2 gives count 1 and shows it; unchecking row 0 gives
        		// count 0 and ends the mode.
        		int count = 0;
        		for (int i = 0; i < listView.getCount(); i++) {
        			if (listView.isItemChecked(i)) {
        				if (actionMode == null) {
        					actionMode = startActionMode(actionModeCallback);
        				}
                        count++;
        			}
        		}

        		if (count == 0) {
        			if (actionMode != null) {
        				// finish runs onDestroyActionMode, which also clears the field and
        				// unchecks all rows.
        				actionMode.finish();
        				actionMode = null;
        			}
        		} else if (count == 1) {
        			actionMode.getMenu().getItem(0).setVisible(true);
        		} else {
        			actionMode.getMenu().getItem(0).setVisible(false);
        		}
        	}
        });

        getActionBar().setTitle(R.string.title_select_folders);
	}

	/**
	 * Picker mode: a single-choice list where a tap returns the folder; the action mode starts at
	 * once so its menu and title show, and closing it ends the activity.
	 */
	protected void showFolderPicker() {
        viewMode = VIEW_MODE_FOLDERPICKER;

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView parent, View view, int position, long id) {
            	Folder folder = (Folder) folders.get(position);
            	selectFolderForResult(folder);
            }
        });

        populatePickerList();
        actionMode = startActionMode(actionModeCallback);
    }

    /**
     * Delegates to folderManager and does not touch preferences, so callers handle the
     * current-folder fallback themselves.
     */
    protected void deleteFolder(Folder folder) {
		folderManager.deleteFolder(folder);
    }

	/**
	 * Values of viewMode; onCreate reads one from the "view_mode" extra and rejects any other
	 * value.
	 */
	protected static final int VIEW_MODE_NORMAL = 1;
	protected static final int VIEW_MODE_FOLDERPICKER = 2;
	protected static final int VIEW_MODE_SELECTION = 3;

	/**
	 * Dialog request types passed to FolderEditDialogFragment and handed back in onNameEntered.
	 */
	protected static final int CREATE = 1;
	protected static final int RENAME = 2;
	protected static final int CONFIRM_DELETE = 4;

	protected int getLayoutId() {
		return R.layout.folder_list;
	}

    /**
     * Reads all folders through folderDao; only in selection mode is the master folder left out.
     * Example: with master, A and B stored in that order, selection mode shows A at position 0 and
     * B at 1, while the other modes show all three.
     */
    public List loadFolders() {
    	List result = folderDao.listAll();
        if (viewMode == VIEW_MODE_SELECTION) {
        	List newList = new ArrayList();
        	for (Folder folder : (List<Folder>) result) {
        		if (folder.isMaster() == false) {
        			newList.add(folder);
        		}
        	}
        	return newList;
        }
        return result;
    }

	@Override
	public void onCreateFolder(String name) {
        // A new Folder with only its name set is inserted, then the list for the current mode is
        // rebuilt; a ContentException is logged and shown as an error dialog instead.
        try {
			Folder folder = new Folder();
			folder.setName(name);
			folderDao.insertFolder(folder);
			refreshView();
		} catch (ContentException e) {
			Log.e(TAG, e.getLocalizedMessage(), e.getCause());
			onError(10001, R.string.title_dialog_error, e.getLocalizedMessage());
		}
    }

    protected ArrayList getCheckedFolders() {
    	// The sparse array can keep positions that were checked and later unchecked with a false
    	// value, so each entry's value is tested. Positions index folders, which must be the list
    	// the current adapter was built from.
    	SparseBooleanArray checked = listView.getCheckedItemPositions();
    	ArrayList list = new ArrayList();
    	if (checked != null) {
	    	for (int i = 0; i < checked.size(); i++) {
	    		int position = checked.keyAt(i);
	    		if (checked.get(position) == true) {
	    			list.add((Folder)folders.get(position));
	    		}
	    	}
    	}
    	return list;
    }

    public void openAppInfo() {
        Intent intent = new Intent(this, DLSTAppInfoActivity.class);
        startActivity(intent);
    }
    
	/**
	 * Always shows the list, even when folders is empty, unlike populateSelectionList.
	 */
	protected void populateFolderList() {
		folders = loadFolders();

		listView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);

		FolderListAdapter adapter = new FolderListAdapter(this, folders);
		listView.setAdapter(adapter);
	}

  	protected void populateSelectionList() {
  		folders = loadFolders();
		// With the master folder filtered out, an empty result shows emptyView instead of the
		// list.
		if (folders.size() <= 0) {
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}

		// Names are added in the order of folders, keeping adapter positions equal to indexes in
		// folders.
		List<String> displayFolders = new ArrayList<String>(folders.size());
		for (Folder folder : (List<Folder>) folders) {
			displayFolders.add(folder.getName());
		}

		ArrayAdapter adapter = new ArrayAdapter(this, R.layout.multiselect_list_item, displayFolders);
		listView.setAdapter(adapter);
		unregisterForContextMenu(listView);
    }

  	protected void refreshView() {
  		// Picks the list builder matching viewMode, then invalidates the options menu so its items
  		// match the reloaded list.
  		if (viewMode == VIEW_MODE_NORMAL) {
  			populateFolderList();
  		} else if (viewMode == VIEW_MODE_FOLDERPICKER){
  			populatePickerList();
  		} else if (viewMode == VIEW_MODE_SELECTION) {
  			populateSelectionList();
  		}

		invalidateOptionsMenu();
  	}

    protected void populatePickerList() {
        folders = loadFolders();

        listView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

        List<String> displayFolders = new ArrayList<String>(folders.size());
        for (Folder folder : (List<Folder>) folders) {
            displayFolders.add(folder.getName());
        }

        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.simple_list_item_single_choice, displayFolders);
        listView.setAdapter(adapter);
        unregisterForContextMenu(listView);

		// Pre-checks the row whose id equals the "current_folder" extra; Bundle.getLong yields 0
		// when that key is absent, and with no extras nothing is checked.
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			final long currentFolder = extras.getLong("current_folder");
			for (Folder folder : (List<Folder>) folders) {
	        	if (folder.getId() == currentFolder) {
	        		int pos = folders.indexOf(folder);
	        		listView.setItemChecked(pos, true);
	        	}
			}
		}
    }

	@Override
	public void onBackPressed() {
		// Back in selection mode returns to the normal list rather than leaving; a
		// ContentException there is ignored.
		if (viewMode == VIEW_MODE_SELECTION) {
			try {
				showFolderList();
				invalidateOptionsMenu();
			} catch (ContentException e) {
			}
		} else {
			finish();
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// While the base class reports skipInitialization, all setup is skipped, including the views and
		// the database wiring.
		if (skipInitialization) {
			return;
		}

		setContentView(getLayoutId());
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setDisplayUseLogoEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);


		listView = (ListView) findViewById(android.R.id.list);
		emptyView = (TextView) findViewById(android.R.id.empty);

		// folderDao is given the writable database from the shared helper, since inserts and
		// updates go through it.
		databaseHelper = ContentDatabaseHolder.getInstance().getHelper();
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		this.folderDao = new FolderDao(db);

		folderManager = AppContainer.getInstance().getDatabaseManager();

		// viewMode defaults to normal when the intent has no extras or no "view_mode" key.
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			viewMode = extras.getInt("view_mode", VIEW_MODE_NORMAL);
		} else {
			viewMode = VIEW_MODE_NORMAL;
		}

		try {
	  		if (viewMode == VIEW_MODE_NORMAL) {
	  			showFolderList();
			} else if (viewMode == VIEW_MODE_FOLDERPICKER) {
				showFolderPicker();
			} else if (viewMode == VIEW_MODE_SELECTION) {
				enterSelectionMode(-1);
			} else {
				// An unknown mode throws IllegalArgumentException, which the ContentException
				// catch below does not handle, so it leaves onCreate.
				throw new IllegalArgumentException("Unknown view mode");
			}
		} catch (ContentException e) {
			onError(10001, R.string.title_dialog_error, e.getLocalizedMessage());
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Picker mode inflates no options menu; its actions live in the action mode.
        if (viewMode == VIEW_MODE_NORMAL) {
            getMenuInflater().inflate(R.menu.options_folder_list, menu);
        } else if (viewMode == VIEW_MODE_SELECTION) {
            getMenuInflater().inflate(R.menu.folder_list_selection, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // Up in selection mode returns to the normal list; in other modes it closes the
                // screen.
                if (viewMode == VIEW_MODE_SELECTION) {
                    try {
                        showFolderList();
                        invalidateOptionsMenu();
                    } catch (ContentException e) {
                        onError(10001, R.string.title_dialog_error, e.getLocalizedMessage());
                    }
                } else {
                    finish();
                }
                return true;

            case R.id.menu_folder_list_select:
                try {
					enterSelectionMode(-1);
                    invalidateOptionsMenu();
                } catch (ContentException e) {
                    onError(10001, R.string.title_dialog_error, e.getLocalizedMessage());
                }
                return true;

            case R.id.menu_folder_list_info:
                // Opens the address from the appinfo_url string resource through ACTION_VIEW,
                // whereas menu_folderlist_about opens the in-app info screen.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.appinfo_url)));
                startActivity(intent);
                return true;
            case R.id.menu_folder_list_add:
                FolderEditDialogFragment.Companion.newInstance(CREATE).show(getSupportFragmentManager(), "FolderListDialogFragment");
                return true;
            case R.id.menu_folder_picker_selectall:
            	// Checks every row and starts an action mode, hiding item 0 when more than one row
            	// is checked, like the action-mode version.
            	for (int i = 0; i < listView.getCount(); i++) {
            		listView.setItemChecked(i, true);
            	}
                actionMode = startActionMode(actionModeCallback);
				if (listView.getCount() > 1) {
					actionMode.getMenu().getItem(0).setVisible(false);
				}
            	return true;
            case R.id.menu_folderlist_about:
            	openAppInfo();
            	return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	List filteredFolders;
		try {
			// Reloads folders on every menu preparation; in selection mode menu item 1 is shown
			// only when at least one non-master folder exists.
			filteredFolders = folders = loadFolders();
	      	if (viewMode == VIEW_MODE_SELECTION) {
	    		if (filteredFolders.size() == 0) {
	    			menu.getItem(1).setVisible(false);
	    		} else {
	    			menu.getItem(1).setVisible(true);
	    		}
	        }
		} catch (ContentException e) {
			// Returning false on a load error keeps the menu from being displayed.
			return false;
		}
		return true;
	}

    @Override
    protected void onResume() {
        super.onResume();

		// The theme is reapplied on every resume unless initialization was skipped.
		if (skipInitialization) {
			return;
		}
		ThemeHelper.applyTheme(this);
    }

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onNameEntered(final int type, final String name) {
		// Posting to this thread's queue reopens the dialog after the current callback has
		// returned; CREATE gets the retry dialog without the name, other types get the name back,
		// both with the flag set to true.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (type == CREATE)
					FolderEditDialogFragment.Companion.newInstanceRetry(type, true).show(getSupportFragmentManager(), "FolderListDialogFragment");
				else {
					FolderEditDialogFragment.Companion.newInstance(type, name, true).show(getSupportFragmentManager(), "FolderListDialogFragment");
				}
			}
		});
	}

	@Override
	public void onRename(String name) {
		try {
			// selectedFolder must already have been set by the rename action item before this
			// runs.
			selectedFolder.setName(name);
			folderDao.updateFolder(this.selectedFolder);
            refreshView();
		} catch (ContentException e) {
			Log.e(TAG, e.getLocalizedMessage(), e.getCause());
			onError(10001, R.string.title_dialog_error, e.getLocalizedMessage());
		} finally {
            // The action mode is finished even after a failure; finish runs onDestroyActionMode,
            // which unchecks all rows and, in picker mode, closes the activity.
            actionMode.finish();
            actionMode = null;
        }
	}

	@Override
	public void onDeleteChecked() {
		try {
			// Checked folders are collected before any deletion, so positions still match the list
			// shown.
			List<Folder> deletedFolders = getCheckedFolders();
	        for (Folder folder : deletedFolders) {
	        	deleteFolder(folder);
	        	// If a deleted folder is the one saved as current, the saved id is replaced with
	        	// the master folder's id. Example: folder_id 5 with folder 5 deleted leaves
	        	// folder_id set to the master's id. The long from getCurrentFolderId is boxed for
	        	// equals.
	        	if (folder.getId().equals(getCurrentFolderId())) {
	        		folder = folderDao.findMasterFolder();
	        		saveCurrentFolderId(folder);
	        	}
	        }
    		refreshView();
		} catch (ContentException e) {
			Log.e(TAG, e.getLocalizedMessage(), e.getCause());
			onError(10001, R.string.title_dialog_error, e.getLocalizedMessage());
		} finally {
            actionMode.finish();
            actionMode = null;
        }
	}

	@Override
	public void onDelete() {
		try {
			// Deletes the folder held in selectedFolder, which only the rename action item
			// assigns.
			deleteFolder(this.selectedFolder);
			// Same fallback as onDeleteChecked: a deleted current folder is replaced by the root folder.
			if (selectedFolder.getId().equals(getCurrentFolderId())) {
				Folder rootFolder = folderDao.findMasterFolder();
				saveCurrentFolderId(rootFolder);
			}
            // Rebuilds the list for the current mode before the action mode is closed in finally.
            refreshView();
		} catch (ContentException e) {
			Log.e(TAG, e.getLocalizedMessage(), e.getCause());
			onError(10001, R.string.title_dialog_error, e.getLocalizedMessage());
		} finally {
            actionMode.finish();
            actionMode = null;
        }
	}
}
