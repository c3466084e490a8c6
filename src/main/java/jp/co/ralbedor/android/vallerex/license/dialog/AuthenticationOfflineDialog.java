/*
 * Implements the password-only offline variant of the authentication dialog. Its body is a label
 * naming the content plus one password field, and OK hands the typed text to a
 * CallAuthenticationOfflineDialogIF and compares the returned code with that callback's success
 * code. Because it replaces the base OK and Cancel handling, the base authenticate and
 * saveUserInfo hooks take no part in it. setCallback must be called with the offline interface
 * before the dialog is used, and each time the dialog is prepared the field is prefilled when
 * automatic authentication is of kind OFFLINE.
 */
package jp.co.ralbedor.android.vallerex.license.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.ralbedor.android.vallerex.AuthDialogUISetting;
import jp.co.ralbedor.android.vallerex.UserInfoManager;
import jp.co.ralbedor.android.vallerex.license.util.PropertiesUtil;

public class AuthenticationOfflineDialog extends AuthenticationDialog implements AuthenticationDialogIF{

	/** コンストラクタ。 */
	public AuthenticationOfflineDialog(final DialogSettings ds, final Activity parent) {
		// No content ID or preference key is involved, so the three-argument base constructor is
		// called with a null key.
		super(ds, parent, null);
	}

	private CallAuthenticationOfflineDialogIF offlineCallback;

	/**
	 * コールバックを設定する。
	 * @param callback コールバック。
	 */
	public void setCallback(final CallAuthenticationOfflineDialogIF callback) {
		// This overload stores a separate offline callback and leaves the inherited callback field
		// unset; both button handlers in this class use offlineCallback.
		this.offlineCallback = callback;
	}

	@Override
	protected View getCustumView() {
		final LinearLayout linearVertical = new LinearLayout(parent);
		linearVertical.setOrientation(LinearLayout.VERTICAL);

		final TextView label = new TextView(parent);
		String temp;
		// A null or empty content name selects the no-name label; otherwise the name is formatted
		// into LI_DIALOG_LABEL_TOP.
		if (contentName == null || contentName.length() <= 0) {
			temp = PropertiesUtil.getString("LI_DIALOG_LABEL_TOP_NO_NAME");
		} else {
			temp = PropertiesUtil.getString("LI_DIALOG_LABEL_TOP", contentName);
		}
		label.setText(temp);
		label.setTextSize(labelTextSize);
		label.setTextColor(AuthDialogUISetting.getLabelColor());
		label.setWidth(labelWidth);
		linearVertical.addView(label);
		// The password goes into the inherited edit_id field, which checkInputParameter,
		// tapOkButton and the prefill all read. Its hint is the settings' AUTH password caption,
		// or the bundled password label when none is set.
		super.edit_id = new EditText(parent);
		if(ds.getPasswordCaption(DialogSettings.DialogType.AUTH, getDialogSettingsKeyString())!= null){
			super.edit_id.setHint(ds.getPasswordCaption(DialogSettings.DialogType.AUTH, getDialogSettingsKeyString()));
		}else{
			edit_id.setHint(PropertiesUtil.getString("LI_DIALOG_LABEL_PASSWORD"));
		}
		edit_id.setTextSize(editTextSize);
		edit_id.setWidth(editWidth);
		edit_id.setHeight(editHight);
		edit_id.setInputType(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
		edit_id.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(final View v, final int keyCode, final KeyEvent event){
				// Enter or Search on key down hides the soft keyboard and consumes the event, so
				// it does not trigger OK; other keys pass through.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {
					final InputMethodManager imm =
						(InputMethodManager)parent.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});
		linearVertical.addView(edit_id);

		return linearVertical;
	}

	@Override
	protected String getDialogTitle() {
		// The title is the settings title for the password key when one is set, otherwise the
		// bundled LI_DIALOG_TITLE_USERID_AND_PASS string.
		if(ds.getDialogTitle(DialogSettings.DialogType.AUTH, getDialogSettingsKeyString()) != null){
			return ds.getDialogTitle(DialogSettings.DialogType.AUTH, getDialogSettingsKeyString());
		} else
			return PropertiesUtil.getString("LI_DIALOG_TITLE_USERID_AND_PASS");
	}

	@Override
	protected boolean checkInputParameter() {
		// Only emptiness is checked, so any non-empty text, even whitespace, passes.
		final int id_length = edit_id.getText().toString().length();
		return (id_length != 0);
	}

	@Override
	protected boolean authenticate() {
		// Returns true without checking anything, and the overridden tapOkButton here never calls
		// it.
		return true;
	}

	@Override
	protected void saveUserInfo() {
	}

	@Override
	protected void isAutoAuthenticateFromViewer() {
		if (UserInfoManager.getInstance().isAutoAuthentication() == UserInfoManager.AuthenticateParamKind.OFFLINE) {
			// Called from onPrepareDialog, so the stored password is filled in again each time the
			// dialog is shown, replacing any typed text.
			edit_id.setText(UserInfoManager.getInstance().getPassword());
		}
	}

	@Override
	protected void tapOkButton() {
		// Empty input and a callback result other than the success code both show the same
		// password error; on success nothing more happens in this method.
		if (!checkInputParameter()) {
			showErrDialog(PropertiesUtil.getString("LI_DIALOG_STRING_CHECK_ERROR_TITLE"),
					PropertiesUtil.getString("LI_DIALOG_STRING_CHECK_ERROR_PASSWORD_STR"));
			return;
		}
		final String offlinePw = edit_id.getText().toString();
		// The callback does the actual check and returns a code, which is compared with its own
		// getSuccessCode().
		int result = offlineCallback.authOfflineDialogPushOkButton(offlinePw);
		if (result != offlineCallback.getSuccessCode()) {
			showErrDialog(PropertiesUtil.getString("LI_DIALOG_STRING_CHECK_ERROR_TITLE"),
					PropertiesUtil.getString("LI_DIALOG_STRING_CHECK_ERROR_PASSWORD_STR"));
		}
	}

	@Override
	protected void tapCancelButton() {
		// Cancel goes to the offline callback instead of the base callback.
		offlineCallback.authOfflineDialogCancelDialog();
	}

	@Override
	protected String getDialogSettingsKeyString() {
		// This key selects the dialog_settings item used for the title and the password caption.
		return "password";
	}

}
