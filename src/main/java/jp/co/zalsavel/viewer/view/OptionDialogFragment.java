/*
 * Generic message dialog with OK and an optional Cancel button. Both buttons report the request
 * code to the host's OptionListener, so one host can tell its dialogs apart. Request code, button
 * flag, title and message travel in the arguments. The dialog is non-cancelable, and back and
 * search keys are consumed.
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

public class OptionDialogFragment extends DialogFragment {

	public interface OptionListener {
		/**
		 * OKキー押下時に呼び出す
		 * @param requetCode
		 */
		void onPositive(int requetCode);
		/**
		 * NGキー押下時に呼び出す
		 * @param requetCode
		 */
		void onNegative(int requetCode);
	}

	private OptionListener listener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// A host that does not implement OptionListener leaves listener null, and the button
			// handlers call it unchecked.
			this.listener = (OptionListener) context;
		} catch (ClassCastException cce) {
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public static OptionDialogFragment newInstance(int requestCode, boolean negativeButton, String title, String msg) {
		OptionDialogFragment newFragment = new OptionDialogFragment();
		Bundle args = new Bundle();
		args.putInt("requestcode", requestCode);
		args.putBoolean("enabledNegativeButton", negativeButton);
		args.putString("title", title);
		args.putString("message", msg);
		newFragment.setArguments(args);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The fragment's own cancelable flag is set as well as the builder's, because the
		// fragment's flag governs the dialog it shows.
		this.setCancelable(false);
		
		// Final so the click listeners can capture it.
		final int requestCode = getArguments().getInt("requestcode");
		boolean negativeButton = getArguments().getBoolean("enabledNegativeButton");
		String title = getArguments().getString("title");
		String message = getArguments().getString("message");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The callback runs before dismiss, so it still sees the fragment
						// attached.
						listener.onPositive(requestCode);
						OptionDialogFragment.this.dismiss();
					}
				});

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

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

		// Without this flag, OK is the only button and the only way to close the dialog.
		if (negativeButton) {
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							listener.onNegative(requestCode);
							OptionDialogFragment.this.dismiss();
						}
					});
		}
		
		return builder.create();
	}
}
