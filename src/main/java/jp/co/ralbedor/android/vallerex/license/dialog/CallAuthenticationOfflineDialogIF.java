/*
 * Callbacks for the offline authentication dialog: success code, OK with a user ID, and cancel.
 */
package jp.co.ralbedor.android.vallerex.license.dialog;

public interface CallAuthenticationOfflineDialogIF {
	abstract int getSuccessCode();
	abstract int  authOfflineDialogPushOkButton(String userid);
	abstract void authOfflineDialogCancelDialog();
}
