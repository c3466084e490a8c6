/*
 * Password prompt whose OK checks the typed text with an AuthValidator instead of the license
 * manager, and whose Cancel reports to that validator. It builds a scrollable form with a
 * description, a masked input, and optional purchase and support buttons. All labels come from the
 * store's password entry, with built-in message fallbacks. With OFFLINE auto-authentication, the
 * field is refilled from UserInfoManager each time the dialog is shown. AuthLauncher creates it,
 * sets the validator, user name and handler, then calls showDialog(0).
 */
package app.license.alert;

import android.app.Activity;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import vallerex.device.CaseUtils;
import vallerex.device.Messages;
import style.Theme;
import jp.co.ralbedor.android.vallerex.UserInfoManager;

public class PasswordDialog extends AuthDialogBase {

	/**
	 * Must be set before OK or Cancel is pressed, because confirm and onCancel both use it.
	 */
	private AuthValidator validator;

	public PasswordDialog(LocalizedStrings config, Activity activity) {
		super(config, activity, null);
	}

	/**
	 * The screen metrics feed dpToPixels for the padding, while the widths and height set on the
	 * widgets below are plain pixel values.
	 */
	protected View createContentView() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(
				displayMetrics);

		LinearLayout view = new LinearLayout(this.activity);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		view.setPadding(AuthDialogBase.dpToPixels(8, displayMetrics),
				AuthDialogBase.dpToPixels(4, displayMetrics), AuthDialogBase
						.dpToPixels(8, displayMetrics), AuthDialogBase
						.dpToPixels(4, displayMetrics));

		// Password description
		TextView userDescription = new TextView(this.activity);
		String key = this.getKeyName();
		String text = this.store.getDescription(key);
		// hint is the password caption from XML, stored through setNotice. It names the field in
		// the description, the input hint and the title.
		String hint = this.store.getNotice(key);
		// The configured description wins. Otherwise a built-in sentence names the field, and it
		// includes the user name only when one is set.
		if (text != null) {
			userDescription.setText(text);
		} else {
			String placeHolder = null;
			if (hint != null) {
				placeHolder = hint;
			} else {
				placeHolder = Messages.getMessage("LI_DIALOG_LABEL_PASSWORD");
			}
			if (this.userName == null || this.userName.length() <= 0) {
				userDescription.setText(Messages.getMessage(
						"LI_DIALOG_LABEL_PASSWORD_TOP_NO_NAME",
						placeHolder));
			} else {
				userDescription.setText(Messages.getMessage(
						"LI_DIALOG_LABEL_PASSWORD_TOP", this.userName,
						placeHolder));
			}
		}
		userDescription.setTextSize(12);
		userDescription.setTextColor(Theme.getTextColor());
		userDescription.setWidth(295);
		view.addView(userDescription);

		// Password input
		this.mainInput = new EditText(this.activity);
		if (hint != null) {
			this.mainInput.setHint(hint);
		} else {
			this.mainInput.setHint(CaseUtils.capitalize(Messages
					.getMessage("LI_DIALOG_LABEL_PASSWORD")));
		}
		this.mainInput.setTextSize(15);
		this.mainInput.setWidth(290);
		this.mainInput.setHeight(35);
		// Text input with the password variation, so typed characters are masked.
		this.mainInput.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		// On key-down of Enter or Search, the soft keyboard is hidden and the event is consumed,
		// so the key never reaches the field. Other keys, and key-up events, pass through.
		this.mainInput.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent evernt) {
				if (evernt.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
					case KeyEvent.KEYCODE_SEARCH:
						InputMethodManager imm = (InputMethodManager) PasswordDialog.this.activity
								.getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						return true;
					}
				}
				return false;
			}
		});

		view.addView(this.mainInput);

		String extraUrl = this.store.getExtraValue(key);
		String supportUrl = this.store.getExtra(key);
		// The button row appears only when at least one URL is configured. Each button has width 0
		// and weight 1, so one or two buttons share the row evenly.
		if (extraUrl != null || supportUrl != null) {
			LinearLayout extras = new LinearLayout(this.activity);
			extras.setPadding(AuthDialogBase.dpToPixels(4, displayMetrics),
					AuthDialogBase.dpToPixels(4, displayMetrics),
					AuthDialogBase.dpToPixels(4, displayMetrics),
					AuthDialogBase.dpToPixels(4, displayMetrics));
			extras.setLayoutParams(new ViewGroup.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(
					0, LayoutParams.FILL_PARENT, 1.0f);
			extras.setOrientation(LinearLayout.HORIZONTAL);
			if (extraUrl != null) {
				super.createPurchaseButton();
				extras.addView(this.purchaseButton, buttonLayout);

			}
			if (supportUrl != null) {
				super.createSupportButton();
				extras.addView(this.supportButton, buttonLayout);
			}
			view.addView(extras);
		}

		// The ScrollView keeps the whole form reachable when the dialog is shorter than its
		// content.
		ScrollView scrollView = new ScrollView(this.activity);
		scrollView.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		scrollView.addView(view);

		return scrollView;
	}

	protected String getKeyName() {
		return "password";
	}

	protected boolean canAuthenticate() {
		return true;
	}

	/**
	 * A configured XML title wins; otherwise the built-in title names the field, using hint when
	 * present.
	 */
	protected String getDialogTitle() {
		String hint = this.store.getNotice(this.getKeyName());
		return this.resolveLabel(Messages.getMessage("LI_DIALOG_TITLE_PASSWORD",
				(hint == null ? Messages.getMessage("LI_DIALOG_LABEL_PASSWORD")
						: hint)));
	}

	protected boolean isInputPresent() {
		return this.mainInput.getText().toString().length() != 0;
	}

	protected void beforeAuthenticate() {
	}

	protected void onCancel() {
		this.validator.onCancelled();
	}

	/**
	 * Replaces the base flow. An empty field shows the check-error alert and stops; otherwise the
	 * validator checks the text. Only the result 10032 raises the same alert, whose OK reopens the
	 * form; any other result shows nothing here.
	 */
	protected void confirm() {
		String hint = this.store.getNotice(this.getKeyName());
		String message = null;
		if (hint != null) {
			message = Messages.getMessage("LI_DIALOG_STRING_CHECK_ERROR_MESSAGE",
					hint);
		} else {
			message = Messages
					.getMessage("LI_DIALOG_STRING_CHECK_ERROR_PASSWORD_STR");
		}
		if (!this.isInputPresent()) {
			this.showAlert(Messages
					.getMessage("LI_DIALOG_STRING_CHECK_ERROR_TITLE"), message);
			return;
		}
		int statusCode = this.validator.checkPassword(this.mainInput
				.getText().toString());
		if (statusCode == 10032) {
			this.showAlert(Messages
					.getMessage("LI_DIALOG_STRING_CHECK_ERROR_TITLE"), message);
		}
	}

	public void setValidator(AuthValidator v) {
		this.validator = v;
	}

	/**
	 * Runs before each showing, so with OFFLINE auto-authentication the stored password replaces
	 * whatever was typed.
	 */
	protected void prefillFields() {
		if (UserInfoManager.getInstance().isAutoAuthentication() == UserInfoManager.AuthenticateParamKind.OFFLINE) {
			this.mainInput.setText(UserInfoManager
					.getInstance().getPassword());
		}
	}

}
