/*
 * Lets the user choose where downloaded content is stored, using a single-choice list whose row
 * positions double as the storage type numbers kept by ContentStorage: rows 0 and 1 always appear,
 * and row 2 only when some activity can pick a document tree. A click may first ask for
 * write-storage permission. handleSelection then opens a confirm dialog or the tree picker, and
 * the picker's result also ends in the confirm dialog. Confirming shows a progress dialog and,
 * once it is shown, binds and starts ContentDirectoryCopyService, possibly after a
 * notification-permission round trip that parks the destination in serviceParams. The service
 * reports back through CopyListener, and the copyRunning, cancelRequested and serviceBound flags
 * tie those callbacks to the dialogs and lifecycle methods.
 */
package com.ixtezo.dlsiteviewer.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import androidx.documentfile.provider.DocumentFile;

import app.viewer.AppContainer;
import app.viewer.ContentStorage;
import base.BaseActivity;
import com.ixtezo.dlsiteviewer.R;
import vallerex.compat.Compat;
import download.manager.DownloadManager;
import jp.co.zalsavel.viewer.service.BaseDownloadService;
import jp.co.zalsavel.viewer.service.ContentDirectoryCopyService;
import jp.co.zalsavel.viewer.view.ConfirmDialogFragment;
import jp.co.zalsavel.viewer.view.OptionDialogFragment;
import jp.co.zalsavel.viewer.view.ProgressDialogFragment;
import app.storage2.StorageChecks;
import app.storage2.StoragePath;
import app.storage2.StorageState;
import util.DownloadNotifier;
import util.PermissionHelper;
import util.StringUtils;
import util.ToastHelper;

/**
 * 保存先設定 アクティビティ.
 * 
 */
public class DLSTSettingsContentDirectoryActivity extends BaseActivity implements ConfirmDialogFragment.ConfirmListener, ProgressDialogFragment.CancelListener, OptionDialogFragment.OptionListener {
    
    // リストアイテム
    private static class ChoiceItem {
    	/**
    	 * Row data for the adapter: title and message fill the row's two text views, and enabled
    	 * drives only the row's radio button.
    	 */
    	String title;
    	String message;
    	boolean enabled;
    }
    
    /**
     * Returns true when at least one activity resolves ACTION_OPEN_DOCUMENT_TREE in a query made
     * with MATCH_ALL; a null or empty result keeps the third row out of the list.
     */
    private static boolean hasDocumentTreePicker(Context context) {
        PackageManager manager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_ALL);
        return infos != null && infos.size() > 0;
    }
    
    /**
     * List position waiting to be acted on, or -1 when none. It stays set when a click must first
     * ask for WRITE_EXTERNAL_STORAGE, so onRequestPermissionsResult can pass it on to
     * handleSelection. It is also kept in the saved state across recreation.
     */
    private int selectedPosition = -1;
    /**
     * Both dialog references are looked up again by tag in onCreate, because the dialog fragments
     * outlive a recreated activity.
     */
    private ProgressDialogFragment progressDialog = null;
    private OptionDialogFragment simpleDialog = null;
    
    /**
     * Set by onCancel before the service is asked to stop, so CopyListener.cancel can tell a user
     * cancel (unbind quietly) from a stop the user did not ask for (show a dialog). It is reset to
     * false for each new copy.
     */
    private boolean cancelRequested = false;
    private ContentDirectoryCopyService copyService;
    /**
     * True from onServiceConnected until unbindCopyService runs; it makes sure unbindService is
     * called at most once per bind.
     */
    private boolean serviceBound = false;
    /**
     * True from copyWithProgress until the copy finishes, is cancelled, the service disconnects or
     * the activity is destroyed. While it is true, onProgress updates the dialog, onPause unbinds
     * and onResume rebinds.
     */
    private boolean copyRunning = false;
    /**
     * Set from the startedByDLSTSettingsActivity intent extra. When it is false, Back and Up open
     * the settings screen before finishing.
     */
    private boolean startedFromSettings = false;
    /**
     * Destination parked while the notification permission request is pending, under the keys
     * destDirPath and destDirType. It is consumed once in onRequestPermissionsResult for code
     * 100001 and survives recreation through the saved state.
     */
    private Bundle serviceParams;
    
    /**
     * Builds row 0, 1 or 2 from that row's own title and format strings; every item built here has
     * enabled false. On API 28 and lower the message becomes the format text plus CRLF, followed
     * by a permission notice formatted with the STORAGE group label plus CRLF. From API 29 it is
     * only the format text plus CRLF. Any other value of which returns an item with null texts.
     */
    private ChoiceItem buildOption(int which) {
    	ChoiceItem item = new ChoiceItem();
    	StringBuilder builder = new StringBuilder();
    	String groupName = PermissionHelper.getPermissionGroupLabel(this, Manifest.permission_group.STORAGE);
    	switch (which) {
    	case 0: 
            builder.append(getString(R.string.settings_content_directory_format_internal) + "\r\n");
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                builder.append(String.format(getString(R.string.STR_REQUIRED_PERMISSION_STORAGE_NOTICE), groupName) + "\r\n");
            }//end if
            item.title = getString(R.string.settings_content_directory_title_internal);
            item.message = builder.toString();
            item.enabled = false;
    		break;
    	case 1:
            builder.append(getString(R.string.settings_content_directory_format_external) + "\r\n");
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                builder.append(String.format(getString(R.string.STR_REQUIRED_PERMISSION_NOTICE), groupName) + "\r\n");
            }//end if
            item.title = getString(R.string.settings_content_directory_title_external);
            item.message = builder.toString();
            item.enabled = false;
            break;
    	case 2:
            builder.append(getString(R.string.settings_content_directory_format_any) + "\r\n");
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                builder.append(String.format(getString(R.string.STR_REQUIRED_PERMISSION_STORAGE_NOTICE), groupName) + "\r\n");
            }//end if
            item.title = getString(R.string.settings_content_directory_title_any);
            item.message = builder.toString();
            item.enabled = false;
            break;
    	}
    	return item;
    }
    
    /**
     * リストアイテムのリストを生成して返す.
     * 
     * @return リストアイテムのリスト
     */
    private ChoiceItem[] buildOptions() {
        // カスタムリストのアイテムを作成
    	ChoiceItem[] items;
    	// Array index equals storage type, so setItemChecked with the stored type checks the
    	// matching row. For example, on a device with no tree picker the array stays at two rows
    	// and type 2 is never offered.
    	items = new ChoiceItem[2];
    	items[0] = buildOption(0);
    	items[1] = buildOption(1);

        if (hasDocumentTreePicker(this)) {
        	// copyOf keeps rows 0 and 1 and adds an empty slot, which is filled with row 2.
        	items = Arrays.copyOf(items, 3);
        	items[2] = buildOption(2);
        }//end if
        
        return items;
    }
    
    /**
     * サービスに接続する.
     */
    private void bindCopyService() {
        // サービスに接続
        Intent intent = new Intent(this, ContentDirectoryCopyService.class);
        // The connection result arrives later through serviceConnection, so copyService stays null
        // until onServiceConnected runs.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * サービス接続設定.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        
        // Attaches copyListener each time a bind completes, including the rebind in onResume, so
        // progress reaches this activity's dialog again.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // サービスに接続時に呼び出される
            copyService = ((ContentDirectoryCopyService.ContentBinder)service).getService();
            copyService.setListener(copyListener);
            serviceBound = true;
        }
        
        // Runs when the connection to the service is lost. The binding is dropped, the list goes
        // back to the stored storage type, and a running copy's progress dialog is closed without
        // a result dialog.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // サービスから切断されたときに呼ばれる
            unbindCopyService();
            
            copyService = null;
            serviceBound = false;

            syncListSelection();
            
            if (copyRunning) {
                progressDialog.dismissAllowingStateLoss();
                copyRunning = false;
            }//end if
        }
    };
    
    /**
     * Acts on selectedPosition and resets it to -1 at the end so the same row can be chosen again.
     * Rows 0 and 1 do nothing when they match the stored type: for example, with type 1 stored, a
     * tap on row 1 returns at once. Row 2 is never skipped, so a new tree can be picked while type
     * 2 is active.
     */
    private void handleSelection() {
        // 現在の保存先と同じものが選択された場合は何もしない
        if ((selectedPosition == 0 || selectedPosition == 1) && selectedPosition == ContentStorage.getStorageType(DLSTSettingsContentDirectoryActivity.this)) {
            // 何もしない
            selectedPosition = -1;
            return;
        }
        
        // 保存先を選択させる
        switch (selectedPosition) {
        case 0: 
            showDirectoryConfirm(0, ContentStorage.getInternalPath());
            break;
        case 1:
        	showDirectoryConfirm(1, ContentStorage.getExternalPath(DLSTSettingsContentDirectoryActivity.this));
            break;
        case 2:
            // DocumentTree
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(intent, 0);
            break;
        }//end switch
        
        // クリアして、もう一度選択できるようにする
        selectedPosition = -1;
    }
    
    /**
     * ストレージタイプ選択チェック.
     */
    private void syncListSelection() {
        ((ListView)findViewById(R.id.contentDirectoryList)).setItemChecked(ContentStorage.getStorageType(this), true);
    }
    
    /**
     * バックグラウンドでコンテンツをコピーする.
     * 
     * @param newDirectoryPath 保存先のパス
     * @param newDirectoryType 保存先のタイプ
     */
    private void startCopyService(StoragePath newDirectoryPath, int newDirectoryType) {
        // サービスの開始 コピーするサービスを起動
    	Intent intent = new Intent(getApplication(), ContentDirectoryCopyService.class);
        // The service gets only the path string and the type through extras. A foreground start is
        // used when Compat.isSupported() holds, otherwise a plain start. Because the service is
        // started and not only bound, it keeps running after onPause unbinds.
        intent.putExtra("path", newDirectoryPath.getPath());
        intent.putExtra("type", newDirectoryType);
        if (Compat.isSupported()) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }
    
    /**
     * Cancel.
     */
    private void cancelCopy() {
        // サービスがあればキャンセルを要求する
        if (copyService != null) {
            // The outcome comes back through CopyListener.cancel. With no connected service there
            // is nothing to cancel, so only the checked row is restored.
            copyService.cancelTask();
        } else {
            syncListSelection();
        }
    }
    
    /**
     * アンバインドしてサービスを完全に終了する.
     */
    private void unbindCopyService() {
        // Guarded by serviceBound so onPause, onDestroy, onPositive, CopyListener.cancel and the
        // disconnect callback can all call it without a second unbindService.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }//end if
    }
    
    //リスナ
    private CopyListener copyListener = new CopyListener();
    /**
     * Every path that ends the copy dismisses the progress dialog only while copyRunning is true,
     * then clears the flag, so a later end callback never dismisses twice.
     */
    private class CopyListener implements BaseDownloadService.TaskListener {
        @Override
        public void onProgress(Integer... progress) {
            if (copyRunning) {
                // Only the first value is used as the dialog's progress.
                progressDialog.setProgress(progress[0]);
            }
        }

        @Override
        public void onFinish(String errorMessage) {
            // 終了
            if (copyRunning) {
                progressDialog.dismissAllowingStateLoss();
                copyRunning = false;
            }
            
            // An empty error message means success, and then the stored storage state is reset.
            // Either way the result dialog uses actionId 0, whose OK in onPositive unbinds the
            // service. An error also restores the checked row.
            if (StringUtils.isEmptyString(errorMessage)) {
                showSimpleDialog(0, getString(R.string.STR_COLLECTION_COPY_END), null);
                StorageState.INSTANCE.resetState(AppContainer.getInstance().getContext());
            } else {
                // エラー
                showSimpleDialog(0, getString(R.string.STR_COLLECTION_COPY_ERROR_TITLE), errorMessage);
                syncListSelection();
            }
        }//end onFinish()

        @Override
        public void cancel() {
            // キャンセル

            // ストレージタイプを同期させる
            syncListSelection();
            
            // Without cancelRequested, the service stopped on its own; this is shown as a dialog
            // with actionId 0. A user cancel unbinds at once and shows nothing.
            if (!cancelRequested) {
                // エラーのため
                if (copyRunning) {
                    progressDialog.dismissAllowingStateLoss();
                    copyRunning = false;
                }
                showSimpleDialog(0, getString(R.string.STR_COLLECTION_COPY_CANCEL), getString(R.string.STR_COLLECTION_COPY_ERROR_TITLE));
            } else {
                unbindCopyService();
                if (copyRunning) {
                    progressDialog.dismissAllowingStateLoss();
                    copyRunning = false;
                }
            }//end if
        }
    }
    
    /**
     * 無効なストレージの警告表示
     */
    private void showInvalidStorageDialog() {
        // Uses actionId 3, which onPositive only clears; the text depends on
        // StorageChecks.isSandboxed().
        showSimpleDialog(3, getString(R.string.alert_base_title_attension), 
        		StorageChecks.isSandboxed() ?
        		getString(R.string.alert_base_text_invalid_storage) : getString(R.string.STR_SETTING_SAVETARGET_DIR_STATE_SD_CARD_RESTRICTED));
    }
    
    /**
     * 外部ストレージの使用を禁止する警告表示.
     */
    private void showRejectStorageDialog() {
    	// Uses actionId 5, which onPositive only clears; the title and text depend on whether SD
    	// card access is available.
    	if (StorageChecks.hasSdCardAccess()) {
            showSimpleDialog(5, getString(R.string.alert_base_title_attension), getString(R.string.STR_NOTICE_SD_CARD_ACCESS));
    	} else {
            showSimpleDialog(5, getString(R.string.STR_DIALOG_NOTICE_BASE_TITLE), getString(R.string.STR_SETTING_SAVETARGET_DIR_STATE_NEEDS_TO_SD_ACCESS));
        }//end if
    }
    
    /**
     * 利用可能なストレージが存在しない場合警告表示
     */
    private void showNoStorageDialog() {
        // Uses actionId 4, handled in onPositive like 3 and 5, by just clearing the reference.
        showSimpleDialog(4, getString(R.string.alert_base_title_no_storage), getString(R.string.alert_base_text_invalid_storage));
    }
    
    /**
     * コンテンツのコピー時にプログレスバー付きダイアログを表示する.
     * 
     * @param newDirectoryPath 保存先のパス
     * @param newDirectoryType 保存先のタイプ
     */
    private void copyWithProgress(final StoragePath newDirectoryPath, final int newDirectoryType) {
        // プログレス付きダイアログ表示
        progressDialog = ProgressDialogFragment.newInstance(null, getString(R.string.STR_COLLECTION_COPY_DESCRIPTION));
        // The service work waits until the dialog reports that it is shown. If
        // requestNotificationPermission(100001) returns true, the destination is parked in
        // serviceParams and onRequestPermissionsResult starts the copy later. Otherwise the bind
        // is requested and the service is started right away.
        progressDialog.setShownListener(new ProgressDialogFragment.ShownListener() {
            @Override
            public void onShown() {
                DownloadNotifier notifier = new DownloadNotifier(DLSTSettingsContentDirectoryActivity.this);
                if (notifier.requestNotificationPermission(100001)) {
                    serviceParams = new Bundle();
                    serviceParams.putSerializable("destDirPath", newDirectoryPath);
                    serviceParams.putInt("destDirType", newDirectoryType);
                } else {
                    // サービスに接続
                    bindCopyService();
                    
                    // コピーするサービスを起動
                    startCopyService(newDirectoryPath, newDirectoryType);
                }//end if
            }
        });
        progressDialog.show(getFragmentManager(), "progressDialog");
        
        // cancelRequested starts false, so a stop the user did not ask for is reported as an
        // error. copyRunning marks the copy as active for CopyListener and the lifecycle methods.
        cancelRequested = false;
        copyRunning = true;
    }
    
    /**
     * One button message dialog fragmentを表示
     * @param actionId アクションID
     * @param title タイトル
     * @param message メッセージ
     */
    private void showSimpleDialog(int actionId, String title, String message) {
    	// At most one simple dialog is shown: while simpleDialog is set, later calls are dropped
    	// until onPositive or onNegative clears it. commitAllowingStateLoss lets the dialog be
    	// added from service callbacks even after the state has been saved.
    	if (simpleDialog == null) {
            simpleDialog = OptionDialogFragment.newInstance(actionId, false, title, message);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(simpleDialog, "simpleDialog");
            ft.commitAllowingStateLoss();
    	}//end if
    }
    
    /**
     * 保存先変更の確認ダイアログを表示する.
     */
    private void showDirectoryConfirm(int type, StoragePath destDirPath) {
        // The dialog carries the path and type and hands them back to onConfirm.
        DialogFragment dialog = ConfirmDialogFragment.newInstance(getString(R.string.STR_COLLECTION_CHANGE_CONFIRM), getString(R.string.STR_COLLECTION_CHANGE_DESCRIPTION)
        		, destDirPath, type);
        dialog.show(getFragmentManager(), "dialog");
    }
    
    @Override
    public void onConfirm(StoragePath path, int type) {
        // A copy is refused while a download runs. The checked row is restored at once, and
        // actionId 2 makes OK restore it again.
        if (DownloadManager.getInstance().isDownloading()) {
            showSimpleDialog(2, getString(R.string.STR_COLLECTION_COPY_ERROR_TITLE), getString(R.string.STR_COLLECTION_COPY_ERROR_DOWNLOADING));
            syncListSelection();
        } else {
            copyWithProgress(path, type);
        }//end if
    }
    
    @Override
    public void onPositive(int actionId) {
        // actionId 0 follows a copy result, so the binding is dropped. Ids 1 and 2 follow a
        // refused choice and restore the checked row. Ids 3, 4 and 5 only clear the reference
        // below.
        if (actionId == 0) {
            unbindCopyService();
        } else if (actionId == 1) {
            // アラートOK
            syncListSelection();
        } else if (actionId == 2) {
            syncListSelection();
        }//end if

        // ダイアログ参照をクリア
        simpleDialog = null;
    }
    
    @Override
    public void onNegative(int actionId) {
        // The dialog is dismissed explicitly before the reference is dropped.
        if (simpleDialog != null) {
            simpleDialog.dismissAllowingStateLoss();
        }//end if
    	// ダイアログ参照をクリア
        simpleDialog = null;
    }
    
    @Override
    public void onCancel() {
        // Must be set before cancelCopy so the service's cancel callback sees a user cancel.
        cancelRequested = true;
        
        // コピー実行中の場合はキャンセルを送信
        cancelCopy();
    }

    @Override
    public void onDialogCanceled() {
        // Puts the checked row back on the stored storage type.
        syncListSelection();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // requestCode is not checked here; the tree picker with code 0 is the only activity this
        // class starts for a result. A cancelled pick restores the checked row.
        if (resultCode == RESULT_CANCELED) {
            ((ListView)findViewById(R.id.contentDirectoryList)).setItemChecked(ContentStorage.getStorageType(this), true);
        } else if (resultCode == RESULT_OK) {
            Uri treeUri = data.getData();
            // Only the read and write bits of the returned flags are kept, because
            // takePersistableUriPermission accepts just those. Taking the permission keeps access
            // to the tree across restarts.
            int rwFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            ContentResolver resolver = getContentResolver();
            resolver.takePersistableUriPermission(treeUri, rwFlags);

            DocumentFile documentFile = DocumentFile.fromTreeUri(this, treeUri);
            // A tree that cannot be written gets actionId 1, whose OK restores the row. A writable
            // one goes to the same confirm dialog as the other rows, with type 2.
            if (!documentFile.canWrite()) {
                showSimpleDialog(1, getString(R.string.STR_COLLECTION_COPY_ERROR_TITLE), getString(R.string.alert_base_text_invalid_target_inaccessible));
            } else {
                showDirectoryConfirm(2, StoragePath.fromUri(documentFile.getUri()));
            }//end if
        }//end if
    }
    
    @Override
    public void onBackPressed() {
        // Back reopens the settings screen unless this activity was started from it, and then
        // always finishes.
        if (!startedFromSettings) {
            // 設定画面へ戻る
            Intent intent = new Intent(this, DLSTSettingsActivity.class);
            startActivity(intent);
        }//end if
        // アクティビティ終了
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // これはUIスレッドから設定されるHandler
        ToastHelper.setHandler(new Handler());
        
        // The Handler given to ToastHelper is created here on the UI thread, before the layout is
        // set.
        setContentView(R.layout.activity_dlst_settings_content_directory);
        
        // タイトル設定
        setTitle(R.string.menu_title_settings_content_directory);
        
        // リストの選択ができるように設定する
        ListView contentDirectoryList = (ListView)findViewById(R.id.contentDirectoryList);
        // Single choice mode lets setItemChecked mark the stored type as the checked row.
        contentDirectoryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        final ChoiceItem[] items = buildOptions();
        
        // アダプタをリストビューに設定
        contentDirectoryList.setAdapter(new ArrayAdapter<ChoiceItem>(DLSTSettingsContentDirectoryActivity.this, R.layout.settings_content_directory_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

                // ビューを再利用
                if (convertView == null) {
                    // A row is inflated only when no recycled view is given; every view is then
                    // refilled from the item at its position.
                    convertView = inflater.inflate(R.layout.settings_content_directory_item, parent, false);
                }
                
                ChoiceItem listData = getItem(position);
                TextView textView = convertView.findViewById(R.id.textViewTitle);
                textView.setText(listData.title);
                TextView textSummary = (TextView)convertView.findViewById(R.id.textViewSummary);
                textSummary.setText(listData.message);
                RadioButton radioButton = (RadioButton)convertView.findViewById(R.id.checkbox);
                radioButton.setEnabled(listData.enabled);
                
                // From API 29, row 0 is drawn greyed out, matching isEnabled below, which makes
                // that row unclickable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (position == 0) {
                        textView.setEnabled(false);
                        textSummary.setEnabled(false);
                    }//end if
                }//end if
                
                return convertView;
            }

            @Override
            public boolean isEnabled(int position) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (position == 0) {
                        return false;
                    }
                }//end if
                return true;
            }
        });

        // 現在のストレージタイプを選択する
        int currentType = ContentStorage.getStorageType(this);
        // Row positions are storage type numbers, so the stored type is checked when the screen
        // opens.
        contentDirectoryList.setItemChecked(currentType, true);
        
        // リストが選択されると、ストレージタイプに応じて確認ダイアログを表示する
        contentDirectoryList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                AppContainer.getInstance();

                // 選択位置を保存
                selectedPosition = position;
                
                // Rows 0 and 2 need WRITE_EXTERNAL_STORAGE when PermissionHelper reports legacy
                // storage mode for that row. If the permission is missing, the request uses code 1
                // and selectedPosition stays set for onRequestPermissionsResult.
                if (selectedPosition == 0 || selectedPosition == 2) {
                    if (PermissionHelper.isLegacyStorageMode(position, DLSTSettingsContentDirectoryActivity.this)) {
                        if (!PermissionHelper.getInstance().hasPermission(DLSTSettingsContentDirectoryActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // このアプリケーションがWRITE_EXTERNAL_STORAGEを持っていない
                        	requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                            return;
                        }
                    }
                }//end if
                
                handleSelection();
            }//end onItemClick()
        });
        
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.menu_title_settings_content_directory);
        
        // Restores a pending selection and a parked copy destination after recreation.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selectedPosition", -1);
            serviceParams = savedInstanceState.getBundle("serviceParams");
        }//end if
        
        // ダイアログを参照するための準備
        FragmentManager fm = getFragmentManager();
        progressDialog = (ProgressDialogFragment)fm.findFragmentByTag("progressDialog");
        simpleDialog = (OptionDialogFragment)fm.findFragmentByTag("simpleDialog");
    }
    
    @Override
    protected void onDestroy() {
        // The list is resynced and the binding dropped first. copyRunning is cleared last so later
        // listener callbacks no longer touch the progress dialog.
        syncListSelection();

        // バインド解除
        unbindCopyService();

        super.onDestroy();
    
        // コピー実行中フラグをクリア
    	copyRunning = false;
    }
    
    // バックキー押下時は選択状態を現在の保存先に戻す
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ((ListView)findViewById(R.id.contentDirectoryList)).setItemChecked(ContentStorage.getStorageType(this), true);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While isRestrictedStorage() returns true, every menu item, Up included, only shows the
        // invalid-storage alert.
        if (StorageChecks.isRestrictedStorage()) {
            // 無効なストレージの警告を表示
            showInvalidStorageDialog();
            return true;
        }//end if
        
        switch (item.getItemId()) {
        // 戻る
        case android.R.id.home:
            // Works like Back, but the settings screen also gets the backToActivityClass extra
            // naming the collection activity.
            if (!startedFromSettings) {
                // 　設定画面へ戻る
                Intent intent = new Intent(this, DLSTSettingsActivity.class);
                intent.putExtra("backToActivityClass", "com.ixtezo.dlsiteviewer.activity.DLSTContentCollectionActivity");
                startActivity(intent);
            }
            // アクティビティ終了
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // バインド解除
        if (copyRunning) {
            unbindCopyService();
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Code 100001 is the notification permission request from copyWithProgress. serviceParams
        // is cleared as it is read, so the copy starts only once. grantResults is not read, so the
        // copy starts whatever the user answered.
        if (requestCode == 100001) {
            StoragePath path = null;
            int type = -1;
            if (serviceParams != null) {
                path = (StoragePath)serviceParams.getSerializable("destDirPath");
                type = serviceParams.getInt("destDirType", -1);
                serviceParams = null;
            }//end if
            
            // type is -1 when destDirType is absent or nothing was parked, and then no copy
            // starts.
            if ((path == null) || (type <= -1)) {
                // データの用意ができませんでした
                return;
            }//end if
            
            // サービスに接続
            bindCopyService();
            
            // コピーするサービスを起動
            startCopyService(path, type);
        } else if (1 == requestCode) {
            // Code 1 is the write-storage request from a row click. A grant for
            // WRITE_EXTERNAL_STORAGE continues with handleSelection on the saved position;
            // anything else restores the checked row.
            if (permissions.length > 0 && grantResults.length > 0
                    && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0]) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	// When the stored type is 0, its storage state is reset before the selection is
            	// handled.
            	if (ContentStorage.getStorageType(this) == 0) {
            		//アプリ領域の場合、ステートを更新させる
                    StorageState.INSTANCE.resetState(this);
            	}//end if
                handleSelection();
            } else {
                ((ListView)findViewById(R.id.contentDirectoryList)).setItemChecked(ContentStorage.getStorageType(this), true);
            }//end if
        }//end if
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Rebinding reattaches copyListener in onServiceConnected after onPause unbound it.
        if (copyRunning) {
            // バインド
            bindCopyService();
        }//end if
        
        // 初めて表示するとき、メッセージがあれば表示する
        if (selectedPosition != -1) {
	        // These alerts run here only while a selection is pending; onStart shows the same
	        // alerts on every start.
	        Intent intent = getIntent();
	        // At most one alert of this chain is shown per call. Its extra is removed so that
	        // alert does not show again on a later start or resume.
	        if (intent != null && intent.getBooleanExtra("showNoStorageAlertDialog", false)) {
	            // 利用可能なストレージが存在しない場合
	            showNoStorageDialog();
	            intent.removeExtra("showNoStorageAlertDialog");
	        } else if (intent != null && intent.getBooleanExtra("showAlertDialog", false)) {
	            // ダウンロード中の場合
	            showSimpleDialog(1, getString(R.string.STR_COLLECTION_COPY_ERROR_TITLE), getString(R.string.STR_DOWNLOAD_ERROR_IN_PROGRESS));
	            intent.removeExtra("showAlertDialog");
	        } else if (intent != null && intent.getBooleanExtra("showInvalidStorageAlertDialog", false)) {
	            // 無効なストレージの場合
	            showInvalidStorageDialog();
	            intent.removeExtra("showInvalidStorageAlertDialog");
	        } else if (intent != null && intent.getBooleanExtra("showRejectStorageAlertDialog", false)) {
	            // 外部ストレージの使用が禁止されている
	            showRejectStorageDialog();
	            intent.removeExtra("showRejectStorageAlertDialog");
	        }//end if
	        // startedFromSettings is only ever set to true here, never cleared.
	        if (intent != null && intent.getBooleanExtra("startedByDLSTSettingsActivity", false)) {
	            startedFromSettings = true;
	        }//end if
        }//end if
    }
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("selectedPosition", selectedPosition);
        // With the key removed, a restored activity reads null and parks no destination.
        if (serviceParams == null) {
            savedInstanceState.remove("serviceParams");
        } else {
            savedInstanceState.putBundle("serviceParams", serviceParams);
        }//end if
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // 初めて表示するとき、メッセージがあれば表示する
        Intent intent = getIntent();
        // Runs on every start, so the intent extras are checked each time. The else-if chain shows
        // at most one alert per call, and the extra for the alert shown is removed so it is not
        // repeated.
        if (intent != null && intent.getBooleanExtra("showNoStorageAlertDialog", false)) {
            // 利用可能なストレージが存在しない場合
            showNoStorageDialog();
            intent.removeExtra("showNoStorageAlertDialog");
        } else if (intent != null && intent.getBooleanExtra("showAlertDialog", false)) {
            // ダウンロード中の場合
            showSimpleDialog(1, getString(R.string.STR_COLLECTION_COPY_ERROR_TITLE), getString(R.string.STR_DOWNLOAD_ERROR_IN_PROGRESS));
            intent.removeExtra("showAlertDialog");
        } else if (intent != null && intent.getBooleanExtra("showInvalidStorageAlertDialog", false)) {
            // 無効なストレージの場合
            showInvalidStorageDialog();
            intent.removeExtra("showInvalidStorageAlertDialog");
        } else if (intent != null && intent.getBooleanExtra("showRejectStorageAlertDialog", false)) {
            // 外部ストレージの使用が禁止されている
            showRejectStorageDialog();
            intent.removeExtra("showRejectStorageAlertDialog");
        }//end if
        // The same extra is read in onResume as well.
        if (intent != null && intent.getBooleanExtra("startedByDLSTSettingsActivity", false)) {
            startedFromSettings = true;
        }//end if
    }
}
