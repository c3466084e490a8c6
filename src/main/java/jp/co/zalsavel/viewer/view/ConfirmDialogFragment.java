/*
 * OK/Cancel confirmation dialog that passes the user's choice, together with a destination path
 * and storage type, to the hosting context. newInstance stores the path as a string in the
 * arguments, and onCreateDialog rebuilds the StoragePath from it, so the values survive fragment
 * re-creation. The host must implement ConfirmListener. The dialog cannot be closed by back,
 * search or an outside tap, only by its two buttons.
 */
package jp.co.zalsavel.viewer.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import app.storage2.StoragePath;

public class ConfirmDialogFragment extends DialogFragment {

	public interface ConfirmListener {
		/**
		 * OKボタン押下時に呼び出されるメソッド。
		 * @param storagePath
		 * @param storageType
		 */
		void onConfirm(StoragePath storagePath,int storageType);

		void onDialogCanceled();
	}

	private ConfirmListener listener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// If the host does not implement ConfirmListener, the cast fails and listener stays
			// null. Both buttons call it without a null check.
			this.listener = (ConfirmListener) context;
		} catch (ClassCastException cce) {
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public static ConfirmDialogFragment newInstance(String title, String msg, StoragePath contentPath, int storageType) {
		ConfirmDialogFragment newFragment = new ConfirmDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", msg);
		// contentPath must be non-null here, and only its path string is kept.
		args.putString("dest_dir_path", contentPath.getPath());
		args.putInt("dest_dir_type",storageType);
		newFragment.setArguments(args);
		return newFragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getArguments().getString("title");
		String message = getArguments().getString("message");
		final StoragePath destDirPath = StoragePath.fromPath(getArguments().getString("dest_dir_path"));
		final int destDirType = getArguments().getInt("dest_dir_type");

		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The listener runs before dismiss, so it sees the fragment still
								// attached.
								listener.onConfirm(destDirPath,destDirType);
								ConfirmDialogFragment.this.dismiss();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								listener.onDialogCanceled();
								ConfirmDialogFragment.this.dismiss();
							}
						});

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {

				// 戻るボタン、検索キーを終了させない
				if (keyCode == KeyEvent.KEYCODE_BACK
						|| keyCode == KeyEvent.KEYCODE_SEARCH) {
					// Returning true consumes back and search, so those keys cannot close the
					// dialog; other keys pass through.
					return true;
				} else {
					return false;
				}
			}
		});

		AlertDialog dialog = builder.create();
		// Together with setCancelable(false), this leaves the two buttons as the only way out.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}
}
