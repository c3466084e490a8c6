/*
 * Non-cancelable dialog that explains why storage permission is needed. OK asks the activity for
 * WRITE_EXTERNAL_STORAGE with request code 1. The neutral button opens the content directory
 * settings screen. Every show goes through showDialog under the fixed TAG, which first closes a
 * showing dialog registered under that tag.
 */
package jp.co.zalsavel.viewer.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import app.viewer.AppContainer;

import com.ixtezo.dlsiteviewer.R;
import com.ixtezo.dlsiteviewer.activity.DLSTSettingsContentDirectoryActivity;

import util.PermissionHelper;

/**
 * パーミッション許可をユーザーに求めるダイアログ。
 */
public class PermissionAlertDialog extends DialogFragment {

	public static final String TAG = "permission_alert_dialog";

	private String buildMessage(Context context) {
		// The group label is looked up with the application container's context. The resulting
		// name fills both placeholders of label_permission_detail.
		String permission = Manifest.permission_group.STORAGE;
		String name = PermissionHelper.getPermissionGroupLabel(
				AppContainer.getInstance().getContext(), permission);
		return String.format(this.getString(R.string.label_permission_detail),
				name, name);
	}

	private static void dismissExisting(FragmentManager fragmentManager) {
		// Looks up the fragment by the shared TAG and dismisses it only when its dialog is
		// currently showing.
		PermissionAlertDialog dialog = (PermissionAlertDialog) fragmentManager
				.findFragmentByTag(TAG);
		if (dialog != null) {
			Dialog d = dialog.getDialog();
			if (d != null && d.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	public static PermissionAlertDialog newInstance() {
		PermissionAlertDialog dialog = new PermissionAlertDialog();
		return dialog;
	}

	/**
	 * Final and ignores the tag argument, so callers using the standard show still get the fixed
	 * TAG and the dismissal of any earlier copy.
	 */
	public final void show(FragmentManager fragmentManager, String tag) {
		showDialog(fragmentManager);
	}

	public void showDialog(FragmentManager fragmentManager) {
		dismissExisting(fragmentManager);
		super.show(fragmentManager, TAG);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Captured as final for the OK listener.
		final Activity activity = this.getActivity();
		this.setCancelable(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle(this.getString(R.string.label_permission));
		// メッセージの組み立て
		builder.setMessage(this.buildMessage(activity));

		builder.setPositiveButton(android.R.string.ok,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The result reaches the activity's onRequestPermissionsResult with
						// request code 1, so the handler there must check that code.
						activity.requestPermissions(
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								1);
						PermissionAlertDialog.this.dismiss();
					}
				});

		builder.setNeutralButton(
				this.getString(R.string.label_change_setting),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the content directory settings screen; the dialog is then
						// dismissed without requesting the permission.
						Intent intent = new Intent(
								PermissionAlertDialog.this.getActivity(),
								DLSTSettingsContentDirectoryActivity.class);
						PermissionAlertDialog.this.startActivity(intent);
						PermissionAlertDialog.this.dismiss();
					}
				});

		builder.setCancelable(false);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {

				// 戻るボタン、検索キーを終了させない
				if (keyCode == KeyEvent.KEYCODE_BACK
						|| keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				} else {
					return false;
				}
			}
		});

		return builder.create();
	}

}
