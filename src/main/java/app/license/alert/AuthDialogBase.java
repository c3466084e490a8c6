/*
 * Base for the modal authentication dialogs. A subclass builds the content view, names its
 * configuration key and decides when input is usable. This class builds the managed AlertDialog,
 * routes OK and Cancel through a Handler, and reports errors. The launcher sets the manager,
 * callback, license list, user name and handler before calling showDialog(0). onCreateDialog
 * builds the dialog once, and onPrepareDialog refills the fields on every showing. OK leads to
 * confirm, which checks the input and then hands the callback to the license manager's own dialog;
 * error alerts show on the main thread and, once dismissed, reopen the main dialog.
 */
package app.license.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.List;

import jp.co.ralbedor.android.vallerex.license.LicenseException;
import license.LicenseManager;
import vallerex.device.Messages;
import style.Theme;

public abstract class AuthDialogBase extends Activity {

	/**
	 * Localized strings parsed from the dialog XML, looked up by the key from getKeyName(); code
	 * here treats a null lookup as not configured and falls back to Messages.
	 */
	protected final LocalizedStrings store;

	/**
	 * Null when the three-argument constructor is used.
	 */
	protected final String scope;

	/**
	 * Activity that hosts every widget, dialog and view intent created here; it is a separate
	 * object from this one, even though the class itself extends Activity.
	 */
	protected final Activity activity;

	protected String defaultText = null;

	/**
	 * Built in onCreateDialog.
	 */
	private Dialog dialog;

	/**
	 * Thread on which the OK and Cancel actions run; while it is null, those buttons do nothing
	 * beyond the dialog's own dismissal.
	 */
	protected Handler handler;

	/**
	 * Shown in a subclass's prompt; the launcher passes either capsule info text or the login URL
	 * here.
	 */
	protected String userName;

	protected LicenseManager authManager;

	/**
	 * Input widgets are created by a subclass's createContentView, so they stay null until the
	 * dialog's view has been built.
	 */
	protected EditText mainInput;

	protected EditText subInput;

	protected CheckBox mainCheckBox;

	protected CheckBox subCheckBox;

	protected CheckBox extraCheckBox;

	/**
	 * Shows a simple alert whose OK button reopens the main dialog with showDialog(0), returning
	 * the user to the form. The managed dialog already exists by then, so it is only prepared
	 * again, which calls prefillFields.
	 */
	private void showMessageDialog(String title, String message) {
		new AlertDialog.Builder(this.activity).setTitle(title).setMessage(
				message).setPositiveButton(Messages
				.getMessage("LI_COMMON_BUTTON_OK"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AuthDialogBase.this.showDialog(0);
					}
				}).show();
	}

	/**
	 * Maps a license error code to a localized message, and several codes share one message. For
	 * example, 601 yields LI_AUTH_ERROR_CANNOT_CONNECT; any code not listed yields null, so
	 * callers pick their own fallback.
	 */
	protected CharSequence errorMessageFor(int errorCode) {
		CharSequence msg = null;
		switch (errorCode) {
		case 1209:
		case 1216:
		case 1222:
		case 1229:
			msg = Messages.getMessage("LI_AUTH_ERROR_NOT_FOUND");
			break;
		case 600:
		case 601:
		case 602:
		case 603:
			msg = Messages.getMessage("LI_AUTH_ERROR_CANNOT_CONNECT");
			break;
		case 613:
			msg = Messages.getMessage("LI_AUTH_ERROR_NOT_AVAILABLE");
			break;
		case 604:
		case 606:
			msg = Messages.getMessage("LI_AUTH_ERROR_BAD_RESPONSE");
			break;
		case 615:
			msg = Messages.getMessage("LI_AUTH_ERROR_ISSUE_CREDITS");
			break;
		case 605:
		case 607:
			msg = Messages.getMessage("LI_AUTH_ERROR_NOT_PURCHASE");
			break;
		case 616:
			msg = Messages.getMessage("LI_AUTH_ERROR_ISSUE_BEFORE_START");
			break;
		case 617:
			msg = Messages.getMessage("LI_AUTH_ERROR_ISSUE_AFTER_END");
			break;
		case 618:
			msg = Messages.getMessage("LI_AUTH_ERROR_COMMODITYINFO_NOT_FOUND");
			break;
		case 620:
			msg = Messages.getMessage("LI_AUTH_ERROR_FOR_OTHER_CONTENT");
			break;
		case 621:
			msg = Messages.getMessage("LI_AUTH_ERROR_UNALLOWABLE_TIMELAG");
			break;
		case 1239:
			msg = Messages.getMessage("LI_AUTH_ERROR_NOT_EFFECTIVE");
			break;
		case 622:
			msg = Messages.getMessage("LI_AUTH_ERROR_USER_ID_OR_PASSWORD");
			break;
		case 614:
			msg = Messages.getMessage("LI_AUTH_ERROR_MAX_PC");
			break;
		case 619:
		case 623:
			msg = Messages.getMessage("LI_AUTH_ERROR_NOT_PURCHASE");
			break;
		case 511:
			msg = Messages.getMessage("LI_COMM_PROXY_AUTH_FAILED");
			break;
		case 1241:
		case 1243:
		case 1244:
			msg = Messages.getMessage("LI_AUTH_ERROR_NOT_EFFECTIVE");
			break;
        case 1242:
            msg = Messages.getMessage("LI_LICSVR_LICENSE_NOT_AVAILABLE");
            break;
		}
		return msg;
	}

	/**
	 * Returns the title configured in XML, which AuthXmlHandler stores through setAfterFirstLine
	 * under the key from getKeyName(). Falls back to defaultTitle when none is configured.
	 */
	protected String resolveLabel(String defaultTitle) {
		String title = this.store.getAfterFirstLine(this.getKeyName());
		if (title == null) {
			title = defaultTitle;
		}
		return title;
	}

	/**
	 * Leaves scope null; PasswordDialog uses this constructor and also passes a null defaultText.
	 */
	public AuthDialogBase(LocalizedStrings store, Activity activity,
			String defaultText) {
		this.store = store;
		this.scope = null;
		this.activity = activity;
		this.defaultText = defaultText;
	}

	public AuthDialogBase(LocalizedStrings store, String scope,
			Activity activity, String defaultText) {
		this.store = store;
		this.scope = scope;
		this.activity = activity;
		this.defaultText = defaultText;
	}

	/**
	 * A mapped message for the code always wins. Otherwise a non-empty exception message is used;
	 * with neither, the generic unknown text gets the code appended, so code 999 with no message
	 * shows the unknown message followed by " [999]".
	 */
	protected void showError(LicenseException e) {
		String msg;
		if (e.getMessage() == null || e.getMessage().length() == 0) {
			CharSequence ss = errorMessageFor(e.getErrorCode());
			msg = ss != null ? ss.toString() : Messages
					.getMessage("LI_AUTH_ERROR_UNKNOWN")
					+ " ["
					+ String.valueOf(e.getErrorCode()) + "]";
		} else {
			CharSequence ss = errorMessageFor(e.getErrorCode());
			msg = ss != null ? ss.toString() : e.getMessage();
		}
		this.showAlert(Messages.getMessage("LI_AUTH_ERROR_TITLE"), msg);
	}

	/**
	 * Must be set before confirm runs, because confirm reaches the license manager through it.
	 */
	public void setAuthManager(LicenseManager m) {
		this.authManager = m;
	}

	/**
	 * Receives the result: confirm hands it to the license manager's dialog, and the default
	 * onCancel reports to it.
	 */
	protected AuthCallback resultCallback;

	public void setResultCallback(AuthCallback c) {
		this.resultCallback = c;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	protected List licenseList;

	public void setLicenseList(List list) {
		this.licenseList = list;
	}

	/**
	 * Runs on the handler's thread after OK, and does nothing when the input is empty. Otherwise
	 * canAuthenticate decides: if true, beforeAuthenticate runs and the callback goes to the
	 * license manager's dialog; if false, the generic unknown error is shown. A LicenseException
	 * thrown inside the try becomes an error alert through showError.
	 */
	protected void confirm() {
		if (this.isInputPresent()) {
			try {
				if (this.canAuthenticate()) {
					this.beforeAuthenticate();
					this.authManager.serviceContext.licenseManager.showDialog(activity, resultCallback);
				} else {
					this.showAlert(Messages.getMessage("LI_AUTH_ERROR_TITLE"),
							Messages.getMessage("LI_AUTH_ERROR_UNKNOWN"));
				}
			} catch (LicenseException e) {
				this.showError(e);
			}
		}
	}

	/**
	 * Subclass hooks: the title, whether input exists, whether it may be submitted (a
	 * LicenseException here is shown by showError), and a step run just before the hand-off.
	 */
	protected abstract String getDialogTitle();

	protected abstract boolean isInputPresent();

	protected abstract boolean canAuthenticate() throws LicenseException;

	protected abstract void beforeAuthenticate();

	public void setUserName(String userId) {
		this.userName = userId;
	}

	protected abstract View createContentView();

	/**
	 * Selects the store entry that every lookup uses, such as "password" in PasswordDialog.
	 */
	protected abstract String getKeyName();

	/**
	 * Converts density-independent pixels to pixels, rounding to the nearest by adding 0.5 before
	 * truncation; for example, 3 dp at density 1.5 gives 4.5 + 0.5, which is 5 pixels.
	 */
	protected static int dpToPixels(int dp, DisplayMetrics displayMetrics) {
		return (int) (dp * displayMetrics.density + 0.5f);
	}

	/**
	 * Default cancel path, run on the handler's thread; PasswordDialog replaces it to notify its
	 * validator instead.
	 */
	protected void onCancel() {
		this.resultCallback.onCancel();
	}

	protected Button purchaseButton;

	/**
	 * The caption comes from store.getKey or a default message. The URL is read and parsed once,
	 * right here, so every click opens that same URI with ACTION_VIEW.
	 */
	protected void createPurchaseButton() {

		 this.purchaseButton = new Button(this.activity);
		 this.purchaseButton.setTextSize(10);
		 this.purchaseButton.setTextColor(Theme.buttonTextColor());
		 String key = this.getKeyName();
		 String text = this.store.getKey(key);
		 if (text != null) {
		 this.purchaseButton.setText(text);
		 } else {
		 this.purchaseButton.setText(Messages.getMessage("LI_COMMON_BUTTON_PURCHASE"));
		 }
		 final Uri uri = Uri.parse(this.store.getExtraValue(key));
		 this.purchaseButton.setGravity(Gravity.CENTER);
		 this.purchaseButton.setOnClickListener(new View.OnClickListener() {
		 public void onClick(View v) {
		 AuthDialogBase.this.activity.startActivity(new Intent(Intent.ACTION_VIEW,
		 uri));
		 }
		 });
	}

	/**
	 * Builds the managed dialog once, whatever the id. The back key cannot cancel it, so the
	 * buttons are the only exits. Each button posts its work to handler instead of running it
	 * inside the click.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		this.dialog = new AlertDialog.Builder(this.activity).setCancelable(
				false).setTitle(this.getDialogTitle()).setView(
				this.createContentView()).setPositiveButton(
				Messages.getMessage("LI_COMMON_BUTTON_OK"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (AuthDialogBase.this.handler != null) {
							AuthDialogBase.this.handler.post(new Runnable() {
								public void run() {
									AuthDialogBase.this.confirm();
								}
							});
						}
					}
				}).setNegativeButton(
				Messages.getMessage("LI_COMMON_BUTTON_CANCEL"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (AuthDialogBase.this.handler != null) {
							AuthDialogBase.this.handler.post(new Runnable() {
								public void run() {
									AuthDialogBase.this.onCancel();
								}
							});
						}
					}
				}).create();
		return this.dialog;
	}

	/**
	 * Called before each showing, including the reopen after an error alert, so subclasses can
	 * refill their fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		this.prefillFields();
	}

	protected abstract void prefillFields();

	protected Button supportButton;

	/**
	 * The caption comes from store.getFooter or a default message. Unlike the purchase button, the
	 * support URL is looked up and parsed at click time.
	 */
	protected void createSupportButton() {
		 this.supportButton = new Button(this.activity);
		 this.supportButton.setTextSize(10);
		 this.supportButton.setTextColor(Theme.buttonTextColor());
		 String key = this.getKeyName();
		 String text = this.store.getFooter(key);
		 if (text != null) {
		 this.supportButton.setText(text);
		 } else {
		 this.supportButton.setText(Messages.getMessage("LI_COMMON_BUTTON_SUPPORT"));
		 }
		 this.supportButton.setGravity(Gravity.CENTER);
		 this.supportButton.setOnClickListener(new View.OnClickListener() {
		 public void onClick(View v) {
		 Uri uri = Uri.parse(AuthDialogBase.this.store.getExtra(AuthDialogBase.this.getKeyName()));
		 AuthDialogBase.this.activity.startActivity(new Intent(Intent.ACTION_VIEW,
		 uri));
		 }
		 });
	}
	
	/**
	 * Managed dialogs must be shown from the main thread. Off that thread, the alert is posted
	 * through a handler built from the main looper and appears later; on the main thread, it
	 * appears before this method returns.
	 */
	protected void showAlert(String title, String message) {
		final String title_ = title;
		final String message_ = message;
		final AuthDialogBase self = this;
		Runnable r = new Runnable() {
			public void run() {
				self.showMessageDialog(title_, message_);
			}
		};
		// to use showDialog to get the alert dialog managed,
		// make sure this is called by the main thread.
		Looper mainLooper = Looper.getMainLooper();
		Handler h = compat.HandlerFactory.create(mainLooper);
		Thread thread = Thread.currentThread();
		if (thread.getId() != mainLooper.getThread().getId()) {
			h.post(r);
		} else {
			r.run();
		}
	}
}
