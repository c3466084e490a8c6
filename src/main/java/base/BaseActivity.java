package base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import app.storage2.StoragePath;
import app.storage2.StorageState;
import app.viewer.AppContextHolder;
import app.viewer.ContentStorage;

/**
 * Base of the app's screens. {@link #skipInitialization} is set when the screen is created while
 * the app's set-up has not run (the Application failed before its end): the screen then finishes
 * and its subclass skips its own set-up. Errors are shown as dialogs with an id (10001, 10002);
 * the last error's title and message go only to the ids {@link #onError} was called with.
 */
public class BaseActivity extends FragmentActivity {
    protected boolean skipInitialization;
    private int errorTitleResId;
    private String errorMessage;
    private final Set<Integer> errorDialogIds = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        skipInitialization = AppContextHolder.appContext == null;
        if (skipInitialization) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!skipInitialization) {
            scheduleRefresh();
        }
    }

    /** Called on every resume; a screen that shows stored data reloads it here. */
    protected void scheduleRefresh() {
    }

    /**
     * Shows the error dialog of this id with the title and message; may be called from any
     * thread. An empty message shows nothing.
     */
    protected void onError(final int dialogId, int titleResId, String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        errorTitleResId = titleResId;
        errorMessage = message;
        errorDialogIds.add(dialogId);
        runOnUiThread(() -> showDialog(dialogId));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (errorDialogIds.contains(id)) {
            return new AlertDialog.Builder(this)
                    .setTitle(errorTitleResId)
                    .setMessage(errorMessage)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (errorDialogIds.contains(id) && dialog instanceof AlertDialog) {
            dialog.setTitle(errorTitleResId);
            ((AlertDialog) dialog).setMessage(errorMessage);
        }
    }

    /** Makes the works' folder of the current storage, once the storage may be written. */
    protected void prepareStorage() {
        StoragePath root = ContentStorage.getStoragePath(this);
        if (!root.isContentUri()) {
            new File(root.getPath()).mkdirs();
        }
    }

    /**
     * Brings the storage state up to date once the storage permission is granted: for the
     * device's shared storage (type 0) it is reset, as after a move.
     */
    protected void prepareContent() {
        if (ContentStorage.getStorageType(this) == 0) {
            StorageState.INSTANCE.resetState(this);
        }
    }

    /** A long toast with a title line and the message. */
    public static Toast makeToast(int titleResId, String message, Context context) {
        return Toast.makeText(context, context.getString(titleResId) + "\n" + message, Toast.LENGTH_LONG);
    }
}
