/*
 * Provides the shared frame of a license authentication dialog: an AlertDialog with OK and Cancel
 * buttons, leaving the body view, title, input check, authentication and saving to subclasses.
 * Callers build a subclass, inject the Authentication, callback, policies and content name through
 * the setters, then call showDialog(0). onCreateDialog builds the dialog from getCustumView and
 * getDialogTitle, and onPrepareDialog runs isAutoAuthenticateFromViewer before each display. OK
 * runs tapOkButton, which chains the subclass hooks and reports LicenseException codes through
 * showErrDialog, whose own OK shows dialog id 0 again. Purchase and support buttons read captions
 * and URLs from DialogSettings using the subclass's settings key.
 */
package jp.co.ralbedor.android.vallerex.license.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.List;

import jp.co.ralbedor.android.vallerex.AuthDialogUISetting;
import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.license.authenticate.Authentication;
import jp.co.ralbedor.android.vallerex.license.util.PropertiesUtil;

/**
 * 認証ダイアログ。認証ダイアログの枠組みを提供する。
 *
 */
public abstract class AuthenticationDialog extends Activity implements AuthenticationDialogIF{

	/**
	 * ダイアログ。
	 */
	private Dialog instance;

	/**
	 * 親アクティビティ。
	 */
	protected final Activity parent;

	/**
	 * 設定。
	 */
	protected final DialogSettings ds;

	/**
	 * コンテントID。
	 */
	protected final String contentId;

	/**
	 * OK/キャンセルの実装を定義しているオブジェクト。
	 */
	protected CallAuthenticationDialogIF callback;

	/**
	 * 認証オブジェクト。
	 */
	protected Authentication auth;

	/**
	 * CDCFのルール。
	 */
	protected List<String> policies;

	/**
	 * コンテント名。
	 */
	protected String contentName;

	/**
	 * 「購入」ボタン。
	 */
	protected Button button_purchase;

	/**
	 * 「サポート」ボタン。
	 */
	protected Button button_support;

	/**
	 * 編集項目。複数存在する場合は左調になる。
	 */
	protected EditText edit_id;

	/**
	 * 編集項目。複数存在する場合は右調になる。
	 */
	protected EditText edit_pass;

	/**
	 * チェックボックス。複数存在する場合は左調になる。
	 */
	protected CheckBox check_left;

	/**
	 * チェックボックス。複数存在する場合は右調になる。
	 */
	protected CheckBox check_right;

	/**
	 * プリファレンスのキー値。
	 */
	protected String preferenceKey;

	/**
	 * コンストラクタ。
	 * @param ds 設定。
	 * @param parent 親アクティビティ。
	 * @param preferenceKey プリファレンスのキー。
	 */
	public AuthenticationDialog(final DialogSettings ds, final Activity parent, final String preferenceKey) {
		// The three-argument constructor leaves contentId null, so only subclasses built with the
		// four-argument form have a content ID.
		this.ds = ds;
		this.contentId = null;
		this.parent = parent;
		this.preferenceKey = preferenceKey;
	}

	/**
	 * コンストラクタ。
	 * @param ds 設定。
	 * @param contentId コンテントID。
	 * @param parent 親アクティビティ。
	 * @param preferenceKey プリファレンスのキー。
	 */
	public AuthenticationDialog(final DialogSettings ds, final String contentId, final Activity parent, final String preferenceKey) {
		this.ds = ds;
		this.contentId = contentId;
		this.parent = parent;
		this.preferenceKey = preferenceKey;
	}

	/**
	 * OKボタン「タップ」の処理。
	 */
	protected void tapOkButton() {
		// The steps run in a fixed order: input check, authentication, saving user info, showing
		// the issued dialog, then the OK callback. Saving happens only after a successful
		// authenticate, and a LicenseException from any step skips the rest and goes to
		// showErrDialog(LicenseException).
		try {
			// A false check returns without any dialog or callback here, so any message about bad
			// input has to come from the subclass's checkInputParameter.
			if (!checkInputParameter()) {
				return;
			}
			if (authenticate()) {
				saveUserInfo();
				// auth and callback must already be set through setAuth and setCallback before OK
				// is tapped, because they are used here without a null check.
				auth.serviceContext.licenseManager.showIssueDialog(parent);
				callback.authDialogPushOkButton();
			} else {
				// A false result without an exception is shown with the generic unknown-error
				// text.
				showErrDialog(PropertiesUtil.getString("LI_AUTH_ERROR_TITLE"), PropertiesUtil.getString("LI_AUTH_ERROR_UNKNOWN"));
			}
		} catch (LicenseException e) {
			showErrDialog(e);
		}
	}

	/**
	 * キャンセルボタン「タップ」の処理。
	 */
	protected void tapCancelButton() {
		// Cancel only forwards to the callback set by setCallback.
		callback.authDialogPushCancelButton();
	}

	/**
	 * 入力パラメータの正当性をチェックする。
	 * @return 正当な値の場合は<code>true</code>を返す。不当な場合は<code>false</code>を返す。
	 */
	protected abstract boolean checkInputParameter();

	/**
	 * 認証してみる。
	 */
	protected abstract boolean authenticate();

	/**
	 * ユーザ情報を保存する。
	 */
	protected abstract void saveUserInfo();

	/**
	 * ライセンスマネージャからの自動認証機能が使われるかどうかを判別する。
	 */
	protected abstract void isAutoAuthenticateFromViewer();

	/**
	 * 認証オブジェクトを設定する。
	 * @param auth 認証オブジェクト。
	 */
	public void setAuth(final Authentication auth) {
		this.auth = auth;
	}

	/**
	 * コールバックを設定する。
	 * @param callback コールバック。
	 */
	public void setCallback(final CallAuthenticationDialogIF callback) {
		this.callback = callback;
	}

	/**
	 * CDCFのルールを設定する。
	 * @param policies CDCFのルール。
	 */
	public void setPolicies(final List<String> policies) {
		// The list reference is stored as given, without a copy, so later changes by the caller
		// are visible to subclasses.
		this.policies = policies;
	}

	/**
	 * コンテント名を設定する。
	 * @param contentName コンテント名。
	 */
	public void setContentName(final String contentName) {
		this.contentName = contentName;
	}

	/**
	 * ダイアログのタイトルを返す。
	 * @return ダイアログのタイトル。
	 */
	protected abstract String getDialogTitle();

	/**
	 * dialog_settings.xmlの設定値を参照するためのキー値を返す。
	 * dialog_settings内に、以下の形式で表記する。{aaaa} を取得するための値が「aaaa」になる。
	 * &lt;dialog_settings&gt;
	 * 	&lt;type name="auth"&gt;
	 * 	  &lt;item name = "{aaaa}"&gt;
	 * &lt;/dialog_settings&gt;
	 * @return dialog_settings.xmlの設定値を参照するためのキー値。
	 */
	protected abstract String getDialogSettingsKeyString();

	/**
	 * 「購入」ボタンを生成する。
	 */
	protected void createPurchaseButton() {
		// The button uses the parent activity as its context and the shared buttonTextSize
		// constant.
		button_purchase = new Button(parent);
		button_purchase.setTextSize(buttonTextSize);
		button_purchase.setTextColor(AuthDialogUISetting.getButtonLabelColor());

		// The caption is taken from the AUTH section for this subclass's key, then from the COMMON
		// section, then from the bundled LI_COMMON_BUTTON_PURCHASE string. For example, with no
		// AUTH caption but a COMMON one, the COMMON caption is used.
		final String keyStr = getDialogSettingsKeyString();
		String caption = ds.getBuyButtonCaption(DialogSettings.DialogType.AUTH, keyStr);
		if (caption == null) {
			caption = ds.getBuyButtonCaption(DialogSettings.DialogType.COMMON, keyStr);
		}
		if (caption != null) {
			button_purchase.setText(caption);
		} else {
			button_purchase.setText(PropertiesUtil.getString("LI_COMMON_BUTTON_PURCHASE"));
		}

		// The purchase URL uses the same AUTH-then-COMMON fallback but has no bundled default. It
		// is parsed once, when the button is built, rather than on each click.
		String urlStr = ds.getBuyUrl(DialogSettings.DialogType.AUTH, keyStr);
		if (urlStr == null) {
			urlStr = ds.getBuyUrl(DialogSettings.DialogType.COMMON, keyStr);
		}
		final Uri uri = Uri.parse(urlStr);
		button_purchase.setGravity(Gravity.CENTER);
		button_purchase.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// A click opens the URL with an ACTION_VIEW intent started from the parent
				// activity.
				parent.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});
	}

	/**
	 * 「サポート」ボタンを生成する。
	 */
	protected void createSupportButton() {
		button_support = new Button(parent);
		button_support.setTextSize(buttonTextSize);
		button_support.setTextColor(AuthDialogUISetting.getButtonLabelColor());
		// Unlike the purchase button, the support caption is looked up only in the AUTH section
		// before it falls back to LI_COMMON_BUTTON_SUPPORT, and the settings are queried twice for
		// it.
		if(ds.getSupportButtonCaption(DialogSettings.DialogType.AUTH, getDialogSettingsKeyString()) != null){
			button_support.setText(ds.getSupportButtonCaption(DialogSettings.DialogType.AUTH, getDialogSettingsKeyString()));	
		}else{
			button_support.setText(PropertiesUtil.getString("LI_COMMON_BUTTON_SUPPORT"));
		}

		button_support.setGravity(Gravity.CENTER);
		button_support.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// The support URL is read and parsed on every click, again only from the AUTH
				// section.
				final Uri uri = Uri.parse(ds.getSupportUrl(DialogSettings.DialogType.AUTH, getDialogSettingsKeyString()));
				parent.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});
	}

	/**
	 * カスタム用のView生成。
	 * @return View。
	 */
	protected abstract View getCustumView();

	/**
	 * エラーダイアログを表示する。
	 * @param le LicenseException。
	 */
	protected void showErrDialog(final LicenseException le) {
		// A mapped text for the error code always wins. Without one, a null or empty exception
		// message gives the unknown-error text with the code appended: code 999 gives the
		// LI_AUTH_ERROR_UNKNOWN text plus " [999]". Otherwise the non-empty exception message is
		// shown as is.
		CharSequence message;
		if (le.getMessage() == null || le.getMessage().length() == 0) {
			message = getErrMessage(le.getErrorCode());
			if (message == null) {
				message = PropertiesUtil.getString("LI_AUTH_ERROR_UNKNOWN") + " [" + le.getErrorCode() + "]";
			}
		} else {
			message = getErrMessage(le.getErrorCode());
			if (message == null) {
				message = le.getMessage();
			}
		}

		new AlertDialog.Builder(parent)
				.setTitle(PropertiesUtil.getString("LI_AUTH_ERROR_TITLE"))
				.setMessage(message)
				.setPositiveButton(PropertiesUtil.getString("LI_COMMON_BUTTON_OK"), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						// Confirming the error calls showDialog(0), so the authentication dialog
						// with id 0 comes back.
						showDialog(0);
					}
				})
				.show();
	}

	/**
	 * エラーメッセージの取得。
	 * @param errorCode エラーコード。
	 * @return エラーメッセージ。
	 */
	private CharSequence getErrMessage(final int errorCode) {
		// Known license error codes map to bundled message keys, and several codes share one key
		// (600 to 603, 604 to 606, 619 and 623, the 1209 group, 1239 to 1244). Any other code
		// returns null, so the caller falls back to the exception text or the unknown-error text.
		switch (errorCode) {
		case 310:
			return PropertiesUtil.getString("LI_DIALOG_STRING_CHECK_ERROR_USERID_STR");
		case 511:
			return PropertiesUtil.getString("LI_COMM_PROXY_AUTH_FAILED");
		case 600:
		case 601:
		case 602:
		case 603:
			return PropertiesUtil.getString("LI_AUTH_ERROR_CANNOT_CONNECT");
		case 604:
		case 605:
		case 606:
			return PropertiesUtil.getString("LI_AUTH_ERROR_BAD_RESPONSE");
		case 613:
			return PropertiesUtil.getString("LI_AUTH_ERROR_NOT_AVAILABLE");
		case 614:
			return PropertiesUtil.getString("LI_AUTH_ERROR_MAX_PC");
		case 615:
			return PropertiesUtil.getString("LI_AUTH_ERROR_ISSUE_CREDITS");
		case 616:
			return PropertiesUtil.getString("LI_AUTH_ERROR_ISSUE_BEFORE_START");
		case 617:
			return PropertiesUtil.getString("LI_AUTH_ERROR_ISSUE_AFTER_END");
		case 618:
			return PropertiesUtil.getString("LI_AUTH_ERROR_COMMODITYINFO_NOT_FOUND");
		case 619:
		case 623:
			return PropertiesUtil.getString("LI_AUTH_ERROR_NOT_PURCHASE");
		case 620:
			return PropertiesUtil.getString("LI_AUTH_ERROR_FOR_OTHER_CONTENT");
		case 621:
			return PropertiesUtil.getString("LI_AUTH_ERROR_UNALLOWABLE_TIMELAG");
		case 622:
			return PropertiesUtil.getString("LI_AUTH_ERROR_USER_ID_OR_PASSWORD");
		case 1209:
		case 1216:
		case 1222:
		case 1229:
			return PropertiesUtil.getString("LI_AUTH_ERROR_NOT_FOUND");
		case 1239:
		case 1240:
		case 1241:
		case 1242:
		case 1243:
		case 1244:
			return PropertiesUtil.getString("LI_AUTH_ERROR_NOT_EFFECTIVE");
		default:
			return null;
		}
	}

	/**
	 * エラーダイアログを表示する。
	 * @param title ダイアログのタイトル。
	 * @param message ダイアログのメッセージ。
	 */
	protected void showErrDialog(final String title, final String message) {
		// Builds the same error dialog as above with a caller-given title and message, and its OK
		// also brings back dialog id 0.
		new AlertDialog.Builder(parent)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(PropertiesUtil.getString("LI_COMMON_BUTTON_OK"), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						showDialog(0);
					}
				})
				.show();
	}

	/**
	 * 密度independentピクセル。
	 * @param dp 密度independentピクセル。
	 * @param metrics 解像度。
	 * @return ピクセル。
	 */
	protected static int px(final int dp, final DisplayMetrics metrics) {
		// Scales dp by the display density and adds 0.5 before truncating, which rounds positive
		// values to the nearest pixel. For example, 40 dp at density 1.5 gives 60.5 and then 60,
		// and at density 2.0 gives 80.5 and then 80.
		return (int)(dp * metrics.density + 0.5F);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// The dialog is built on the parent activity, cannot be cancelled with the back key
		// because of setCancelable(false), and takes its body and title from the subclass hooks;
		// every id produces the same dialog.
		instance = new AlertDialog.Builder(parent)
				.setCancelable(false)
				.setTitle(getDialogTitle())
				.setView(getCustumView())
				.setPositiveButton(PropertiesUtil.getString("LI_COMMON_BUTTON_OK"), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						// Both button listeners call overridable methods, so a subclass such as
						// the offline dialog can replace the OK and Cancel handling.
						tapOkButton();
					}
				})
				.setNegativeButton(PropertiesUtil.getString("LI_COMMON_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						tapCancelButton();
					}
				})
				.create();
		// The created dialog is also kept in the instance field.
		return instance;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// Runs before every display, so the subclass can prefill fields from
		// automatic-authentication settings each time the dialog appears.
		isAutoAuthenticateFromViewer();
	}
}
