/*
 * Entry points that decide whether an authentication or password dialog is needed and, if so, show
 * it on the proper thread. authenticate first tries silent authentication from UserInfoManager
 * settings, then saved credentials, and only then the dialog chosen from AuthSettings.
 * authenticateOrShowDialog does the same for an offline password check through an AuthValidator.
 * On the main thread, both show their dialog directly. From another thread, they post to the main
 * looper a runnable carrying a handler for the calling thread, so the dialog's button actions
 * later run on that calling thread.
 */
package app.license.alert;

import flags.AuthSettings;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import compat.HandlerFactory;
import jp.co.ralbedor.android.vallerex.UserInfoManager;
import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;
import jp.co.ralbedor.android.vallerex.license.util.SaveProperty;
import jp.co.ralbedor.android.vallerex.license.LicenseException;
import license.LicenseManager;

public abstract class AuthLauncher {

	/**
	 * Forwards directly to the private show method; the poster runnables call it once they run on
	 * the main thread.
	 */
	static void postPasswordDialog(Handler h,
			CapsuleServiceInfo capsuleServiceInfo,
			AuthSettings authSettings, final AuthValidator validator,
			Activity activity) {
		showPasswordDialog(h, capsuleServiceInfo, authSettings, validator,
				activity);
	}

	static void postAuthDialog(Handler h,
			CapsuleServiceInfo capsuleServiceInfo,
			AuthSettings settings, String scope,
			Activity parentActivity, String userId, LicenseManager manager,
			AuthCallback callback, List licenseList, String host) {
		showAuthDialog(h, capsuleServiceInfo, settings, scope, parentActivity,
				userId, manager, callback, licenseList, host);
	}

	private static void showPasswordDialog(Handler handler,
			CapsuleServiceInfo capsuleServiceInfo,
			AuthSettings settings, AuthValidator validator,
			Activity parentActivity) {
		// The prompt's user name comes from the capsule info, or stays null when there is none.
		String userName = capsuleServiceInfo != null ? capsuleServiceInfo
				.getInfoStringWithId(22) : null;
		PasswordDialog d = new PasswordDialog(XmlConfigLoader.load(
				capsuleServiceInfo, settings), parentActivity);
		d.setUserName(userName);
		d.setValidator(validator);
		d.setHandler(handler);
		// On the first call, onCreateDialog builds the dialog; then it is prepared and shown.
		d.showDialog(0);
	}

	private static void showAuthDialog(Handler handler,
			CapsuleServiceInfo capsuleServiceInfo,
			AuthSettings settings, String scope,
			Activity parentActivity, String userId, LicenseManager manager,
			AuthCallback callback, List licenseList, String host) {

		// The variant follows the first enabled mode, in the order license ID, user ID, then user
		// ID with password. Settings with none of these are rejected with IllegalStateException
		// before any dialog exists.
		LocalizedStrings config = XmlConfigLoader.load(capsuleServiceInfo,
				settings);
		AuthDialogBase d;
		if (settings.hasLicenseIdAuth()) {
			d = new ClientIdentity(config, scope, parentActivity, userId);
		} else if (settings.hasUserIdAuth()) {
			d = new UserIdDialog(config, scope, parentActivity, userId);
		} else if (settings.hasUserIdPasswordAuth()) {
			d = new UserIdPasswordDialog(config, scope, parentActivity, userId);
		} else {
			// not allowed configuration.
			throw new IllegalStateException();
		}
		// Every setter runs before showDialog, so the dialog's buttons and field prefill see these
		// values.
		d.setAuthManager(manager);
		d.setResultCallback(callback);
		d.setLicenseList(licenseList);
		// The login URL passed to authenticate arrives here as host and becomes the dialog's user
		// name.
		d.setUserName(host);
		d.setHandler(handler);
		
		d.showDialog(0);
	}

	/**
	 * ログイン画面を表示しユーザにパスワードの入力を促します。
	 * 
	 * @param capsuleServiceInfo
	 *            サービス
	 * @param settings
	 *            ログイン画面に関する設定
	 * @param parentActivity
	 *            ログイン画面表示時に実行されるすべての処理のコンテキストを提供するアクティビティ
	 */
	public static void authenticateOrShowDialog(
			CapsuleServiceInfo capsuleServiceInfo,
			AuthSettings settings, final AuthValidator validator,
			final Activity parentActivity) {

		// ステータスコードと必ず異なる値
		int failed = validator.getStatusCode() - 1;

		// userIdとpwのOffline認証が許可さている場合は所定のOffline認証を行う
		int result = failed;
		// result starts at the status code minus one, so it can only match after the offline check
		// actually runs; for example, status 5 starts result at 4. If the saved password passes,
		// result equals the status code and no dialog appears.
		if (UserInfoManager.getInstance().isAutoAuthentication() == UserInfoManager.AuthenticateParamKind.OFFLINE) {
			result = validator.checkPassword(UserInfoManager.getInstance()
					.getPassword());
		}

		// 結果がステータスコードと一致した場合はここで処理を終了する
		if ((result == validator.getStatusCode())) {
			return;
		}

		// ログイン画面を表示しないパラメーター設定がされている場合
		if (!UserInfoManager.getInstance().isUseDialog()) {
			// When dialogs are turned off and no offline check succeeded, the validator is told
			// the prompt was cancelled.
			validator.onCancelled();
			return;
		}

		// メインスレッドでパスワードダイアログを表示する
		final Handler handler = HandlerFactory.create(Looper.getMainLooper());
		// Off the main thread, the dialog is posted to the main looper. The runnable carries a
		// handler for the calling thread, so confirm and cancel later run on that thread.
		if (!Thread.currentThread()
				.equals(parentActivity.getMainLooper().getThread())) {
			class PasswordDialogPoster implements Runnable {
				Handler handler;

				PasswordDialogPoster(Handler h) {
					this.handler = h;
				}

				public void run() {
					postPasswordDialog(this.handler,
							capsuleServiceInfo, settings, validator,
							parentActivity);
				}
			}
			// A thread without a looper gets one here. Looper.loop then keeps this thread
			// processing messages and does not return until that looper quits, so the dialog's
			// button actions run on this waiting thread.
			if (Looper.myLooper() == null) {
				Looper.prepare();
				handler.post(new PasswordDialogPoster(HandlerFactory.create(Looper.myLooper())));
				Looper.loop();
			} else {
				// A thread that already has a looper just posts and returns at once, leaving its
				// own loop to deliver the button actions.
				handler.post(new PasswordDialogPoster(HandlerFactory.create(Looper
						.myLooper())));
			}
		} else {
			// On the main thread, the dialog is shown immediately and its buttons post back to the
			// main looper.
			showPasswordDialog(handler, capsuleServiceInfo, settings, validator,
					parentActivity);
		}
	}

	/**
	 * 表示する認証情報入力画面を選択し表示する
	 */
	private static void runAuthDialogOnMainThread(
			CapsuleServiceInfo capsuleServiceInfo,
			AuthSettings settings, final String scope, final Activity parentActivity,
			final String userId, final LicenseManager manager,
			final AuthCallback callback, final List licenseList,
			final String host) {
		// メインスレッド以外からはメインスレッドのHandler経由でダイアログを表示する
		Handler handler = HandlerFactory.create(Looper.getMainLooper());
		// Same thread handling as authenticateOrShowDialog, except that the calling thread's
		// handler is made with new Handler rather than HandlerFactory.
		if (!Thread.currentThread()
				.equals(parentActivity.getMainLooper().getThread())) {
			class AuthDialogPoster implements Runnable {
				Handler handler;

				AuthDialogPoster(Handler h) {
					this.handler = h;
				}

				public void run() {
					postAuthDialog(this.handler, capsuleServiceInfo,
							settings, scope, parentActivity, userId,
							manager, callback, licenseList, host);
				}
			}
			// As with the password dialog, this thread blocks in Looper.loop.
			if (Looper.myLooper() == null) {
				Looper.prepare();
				handler.post(new AuthDialogPoster(new Handler(Looper.myLooper())));
				Looper.loop();
			} else {
				handler.post(new AuthDialogPoster(new Handler(Looper
						.myLooper())));
			}
		} else {
			showAuthDialog(handler, capsuleServiceInfo, settings, scope,
					parentActivity, userId, manager, callback, licenseList,
					host);
		}
	}

	/**
	 * 認証および認証結果取得の主要ロジック
	 */
	public static void authenticate(CapsuleServiceInfo capsuleServiceInfo,
			AuthSettings settings, final String scope,
			final List licenseList, final AuthCallback callback,
			final LicenseManager authenticator,
			final Activity parentActivity, final String login_url,
			final String host) {
		int errorCode;
		String errorMessage;
		try {
            // Silent authentication comes first. A true result goes to the license manager's
            // dialog when dialogs are enabled; otherwise it is reported straight to the callback
            // as success.
            boolean result = tryAutoAuthenticate(authenticator, scope, licenseList);
			if (result) {

                if (UserInfoManager.getInstance().isUseDialog()) {
                    authenticator.serviceContext.licenseManager.showDialog(parentActivity, callback);
                }
                // 認証画面なしの場合
                else {
                    callback.onSuccess();
                }
                return;
            }
			// A plain false result leaves errorCode at 0, which later means cancel rather than
			// error.
			errorCode = 0;
			errorMessage = null;
		} catch (LicenseException e) {
			errorCode = e.getErrorCode();
			errorMessage = e.getMessage();
		}
		// Saved credentials and the dialog are tried only when dialogs are enabled and an activity
		// exists. The saved-property key is built from host and the capsule info.
		if (UserInfoManager.getInstance().isUseDialog() && parentActivity != null) {
			String savedKey = SaveProperty.appendServiceId(host, capsuleServiceInfo);
			// SaveProperty gets the application context before any saved value is read.
			SaveProperty.initialize(parentActivity.getApplicationContext());
			// A LicenseException from the saved credentials is swallowed, so the dialog still
			// appears.
			try {
				// 保存されたIDPASSで認証できるか試す
                if (tryStoredCredentials(savedKey, settings, authenticator, scope, licenseList)) {
					authenticator.serviceContext.licenseManager.showDialog(parentActivity, callback);
					return;
				}
			} catch (LicenseException ex) {
				// 保存されたIDPASSで認証できない場合はダイアログを表示する
			}
            // The saved-property key becomes the dialog's user id and login_url its host. This
            // path returns without calling the callback, and the dialog reports the result later.
            runAuthDialogOnMainThread(capsuleServiceInfo, settings, scope,
                    parentActivity, savedKey, authenticator,
                    callback, licenseList, login_url);
            return;
		}
		// Without a dialog, an earlier LicenseException is reported with its code and message,
		// while a plain false result is reported as a cancel.
		if (errorCode != 0) {
			callback.onError(errorCode, errorMessage);
		} else {
			callback.onCancel();
		}
	}

    /**
     * 自動認証の試行する
     */
    private static boolean tryAutoAuthenticate(LicenseManager authenticator, String scope,
                                               List licenseList) throws LicenseException {
        // Chooses credentials by the configured auto-authentication kind: license ID only, user ID
        // only, or user ID with password. Any other kind, OFFLINE included, returns false without
        // contacting the license manager.
        UserInfoManager.AuthenticateParamKind kind = UserInfoManager
                .getInstance().isAutoAuthentication();
        if (kind == UserInfoManager.AuthenticateParamKind.LICENSE_ID) {
            // ライセンスIDで自動認証が許可されている場合はライセンスID認証
            return authenticator.authenticate(scope, UserInfoManager
                            .getInstance().getLicenseId(),
                    licenseList, null, null);

        } else if (kind == UserInfoManager.AuthenticateParamKind.USER_ID) {
            // userIdのみの認証が許可さている場合はuserId認証
            return authenticator.authenticate(scope, null, licenseList,
                    UserInfoManager.getInstance().getUserId(),
                    null);

        } else if (kind == UserInfoManager.AuthenticateParamKind.USER_ID_AND_PASS) {
            // userIdとpwの認証が許可さている場合はuserIdとpw認証
            return authenticator.authenticate(scope, null, licenseList,
                    UserInfoManager.getInstance().getUserId(),
                    UserInfoManager.getInstance().getPassword());
        }

        return false;
    }

    /**
     * 保存されたIDPASSで認証が通るか否か
     */
    private static boolean tryStoredCredentials(String host, AuthSettings settings, LicenseManager authenticator,
                                                String scope, List licenseList) throws LicenseException {
        // License-ID configurations never use saved values. The other two modes need both
        // allowAutoAuth and the saved auto flag for this key. A missing saved value yields false
        // without any authentication call, because && stops early.
        if (settings.hasLicenseIdAuth()) {
            return false;

        } else if (settings.hasUserIdAuth() && settings.allowAutoAuth()
                && SaveProperty.getAutoAuth(host)) {
            // host is reused here to hold the saved user id.
            host = SaveProperty.getUserId(host);
            return (host != null && authenticator.authenticate(scope, null, licenseList, host, null));

        } else if (settings.hasUserIdPasswordAuth() && settings.allowAutoAuth()
                && SaveProperty.getAutoAuth(host)) {
            String userId = SaveProperty.getUserId(host);
            String password = SaveProperty.getPassword(host);
            // The saved password is reversed with StringReverser.reverseText before it is sent.
            return (userId != null && password != null && authenticator.authenticate(scope, null, licenseList, userId,
                    StringReverser.reverseText(password)));

        }
        return false;
    }

}
