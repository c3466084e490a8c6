/*
 * Horizontal progress dialog on a 0 to 100 scale with a Cancel button that reports to the host's
 * CancelListener. A single ProgressDialog is held in a static field: onCreateDialog reuses it if
 * present, getDialog returns it, setProgress updates it, and onDestroy clears it. An optional
 * ShownListener is told when a new dialog is built on a fresh start.
 */
package jp.co.zalsavel.viewer.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ixtezo.dlsiteviewer.R;

public class ProgressDialogFragment extends DialogFragment {

	public interface CancelListener {
		/**
		 * プログレスダイアログのキャンセル時に呼び出されるメソッド。
		 */
		void onCancel();
	}

	public interface ShownListener {
		void onShown();
	}

	private CancelListener listener;
	private ShownListener shownListener;
	/**
	 * Static, so all instances of this fragment share one dialog until onDestroy clears it.
	 */
	private static ProgressDialog progressDialog;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// A host without CancelListener leaves listener null, and the Cancel button calls it
			// unchecked.
			this.listener = (CancelListener) context;
		} catch (ClassCastException cce) {
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public static ProgressDialogFragment newInstance(String title, String msg) {
		ProgressDialogFragment newFragment = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", msg);
		newFragment.setArguments(args);
		return newFragment;
	}

	public void setShownListener(ShownListener listener) {
		this.shownListener = listener;
	}

	public void setProgress(int progress) {
		// Ignored while no dialog exists, for example before onCreateDialog or after onDestroy.
		if (progressDialog != null) {
			progressDialog.setProgress(progress);
		}
	}

	@Override
	public Dialog getDialog() {
		// Returns the shared static dialog rather than the one the framework tracks.
		return progressDialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A reused dialog keeps its first title, message and listeners; the arguments are not read
		// again.
		if(progressDialog != null){
			return progressDialog;
		}
		String title = getArguments().getString("title");
		String message = getArguments().getString("message");

		progressDialog = new ProgressDialog(getActivity());

		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(false);
		// With max 100, setProgress(50) fills the bar halfway.
		progressDialog.setMax(100);
		this.setCancelable(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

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
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
				getString(R.string.label_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only notifies the host; dismissing the dialog is left to the listener.
						listener.onCancel();
					}
				});

		// A null savedInstanceState means a fresh start rather than a restore. The reuse path
		// returns earlier, so onShown fires only when a new dialog is built.
		if (savedInstanceState == null && this.shownListener != null) {
			this.shownListener.onShown();
		}
		return progressDialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared so the next fragment builds a fresh dialog instead of reusing this one.
		progressDialog = null;
	}
}
