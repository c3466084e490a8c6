/*
 * Decides how a license is obtained before any dialog appears. It first tries automatic
 * authentication with parameters held by UserInfoManager, then with credentials saved under a
 * preference key, and only then either reports to the callback or shows the dialog subclass that
 * matches the footer's network authentication mode. An offline variant does the same with a single
 * password. When dialogs are enabled and the current thread is not the main thread and has no
 * Looper, both entry points prepare one and later block in Looper.loop(), so the OK callback of a
 * successful automatic path runs only after that loop ends.
 */
package jp.co.ralbedor.android.vallerex.license.dialog;

import android.app.Activity;
import android.os.Looper;

import java.util.List;

import jp.co.ralbedor.android.vallerex.CDLog;
import jp.co.ralbedor.android.vallerex.UserInfoManager;
import jp.co.ralbedor.android.vallerex.capsule.cap.CapsuleFooterFlag;
import jp.co.ralbedor.android.vallerex.capsule.cap.CapsuleServiceInfo;
import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.license.authenticate.Authentication;
import jp.co.ralbedor.android.vallerex.license.util.SaveProperty;

public class AuthenticationDialogDistribution {

	public static void showAuthenticationDialog(
			CapsuleServiceInfo kapsuleServiceInfo, CapsuleFooterFlag kapsuleServiceFlag,
			String contentId,
			List<String> policies,
			CallAuthenticationDialogIF caif,
			Authentication auth,
			Activity parent, final String contentName, String preferenceKey) {
		// An errorCode of 0 means no LicenseException was caught; a non-zero code and its message
		// are passed to authDialogError later when no dialog is used.
		String errorMessage = null;
		int errorCode = 0;
		boolean authenticated = false;
		boolean useUi = false;

		// 認証ダイアログを使う場合で、UIスレッド以外かつLooperが無い場合はLooperを準備する。
		if (UserInfoManager.getInstance().isUseDialog()) {
			// The main-thread check compares the current thread with the thread of the parent's
			// main Looper. useUi records that this call prepared a Looper and must therefore run
			// Looper.loop() itself.
			boolean isUi = Thread.currentThread().equals(parent.getMainLooper().getThread());
			if(isUi == false) {
				if(Looper.myLooper() == null) {
					useUi = true;
					CDLog.d("Authentication Dialog", "No UI Thread!! Call Looper.prepare()");
					Looper.prepare();
				}
			}
		}

		try {
			// The kind of automatic parameter decides what is read: the license ID, the user ID,
			// or the user ID and password. Any other kind skips this first attempt.
			UserInfoManager.AuthenticateParamKind autoKind = UserInfoManager.getInstance().isAutoAuthentication();
			String licenseId = null;
			String userId = null;
			String userPassword = null;
			boolean hasAutoParams = true;
			if (autoKind == UserInfoManager.AuthenticateParamKind.LICENSE_ID) {
				licenseId = UserInfoManager.getInstance().getLicenseId();
			} else if (autoKind == UserInfoManager.AuthenticateParamKind.USER_ID) {
				userId = UserInfoManager.getInstance().getUserId();
			} else if (autoKind == UserInfoManager.AuthenticateParamKind.USER_ID_AND_PASS) {
				userId = UserInfoManager.getInstance().getUserId();
				userPassword = UserInfoManager.getInstance().getPassword();
			} else {
				hasAutoParams = false;
			}

			if (hasAutoParams) {
				// setAuthenticationParams both takes the parameters and returns whether
				// authentication succeeded; a LicenseException leaves authenticated false and
				// records its code and message.
				authenticated = auth.setAuthenticationParams(contentId, licenseId, policies, userId, userPassword);
			}
		} catch (LicenseException e) {
			errorCode = e.getErrorCode();
			errorMessage = e.getMessage();
		}

		// 自動認証の場合
		if (authenticated) {
			if (UserInfoManager.getInstance().isUseDialog()) {
				// 発行済みダイアログを表示。
				auth.serviceContext.licenseManager.showIssueDialog(parent);
			}

			if(useUi) {
				CDLog.d("Authentication Dialog", "Call Looper.loop()");
				// Looper.loop() blocks until this thread's Looper is quit, so the OK callback
				// below runs only after that.
				Looper.loop();
			}

			// OKボタン押下時と同じ処理。
			caif.authDialogPushOkButton();
		} else {
			// コンテントIDがあればプリファレンスのキーに付加する。
			String valueStr = kapsuleServiceInfo.getInfoStringWithId(1);
			// When the service info string with id 1 is present, it is appended to the preference
			// key after an underscore: key "auth" with value "ABC" gives "auth_ABC". The saved
			// flags and credentials below are read under this extended key, and the dialog
			// receives it too.
			if( valueStr != null && !valueStr.isEmpty() ) {
				preferenceKey = preferenceKey + '_' + valueStr;
			}
			// Saved-credential login is skipped whenever the footer requires a license ID. In
			// user-ID mode it also needs the footer's auto-save option, the saved
			// auto-authentication flag and the saved-ID flag.
			try {
				//フッターがライセンスIDで認証の場合は保存情報で自動認証しない
				if(!kapsuleServiceFlag.isNetworkAuthByLisenceId()) {
					//フッターがユーザIDで認証、ユーザID自動認証設定あり、ユーザ情報自動認証ON
					if(kapsuleServiceFlag.isNetworkAuthByUserId() && kapsuleServiceFlag.isDisplayAutoSaveOption()
							&& SaveProperty.getAutoAuthentication(preferenceKey)) {
						//ユーザIDを使う
						if(SaveProperty.getSaveId(preferenceKey)) {
							authenticated = auth.setAuthenticationParams(contentId, null, policies, SaveProperty.getUserId(preferenceKey), null);
						}

					//フッターがユーザーIDとパスワードで認証、ユーザ情報自動認証ON、ユーザID、パスワードがnullでない
					} else if(kapsuleServiceFlag.isNetworkAuthByUserIdAndPass() && SaveProperty.getAutoAuthentication(preferenceKey)
							&& (SaveProperty.getSaveId(preferenceKey)) && (SaveProperty.getUserId(preferenceKey) != null && SaveProperty.getPassword(preferenceKey) != null) ) {
						// In user-ID-and-password mode both saved values must be non-null, and the
						// saved password is reversed through getStringFromPassword before it is
						// used.
						authenticated = auth.setAuthenticationParams(contentId, null, policies, SaveProperty.getUserId(preferenceKey), AtuhenticationDialogUtil.getStringFromPassword(SaveProperty.getPassword(preferenceKey)));
					}
				}
			} catch (LicenseException e) {
				// A failure here overwrites any code from the first attempt; if this attempt
				// throws nothing, the first attempt's code and message are kept.
				errorCode = e.getErrorCode();
				errorMessage = e.getMessage();
			}

			// 自動認証の場合
			if (authenticated) {
				if (UserInfoManager.getInstance().isUseDialog()) {
					// 発行済みダイアログを表示。
					auth.serviceContext.licenseManager.showIssueDialog(parent);
				}

				if(useUi) {
					CDLog.d("Authentication Dialog", "Call Looper.loop()");
					Looper.loop();
				}

				// OKボタン押下時と同じ処理。
				caif.authDialogPushOkButton();
			} else {
				// 認証ダイアログを出さない設定の場合
				if (!UserInfoManager.getInstance().isUseDialog()) {
					// ここに来る場合でエラー処理を行っている場合は、エラー情報を返す。
					if (errorCode != 0) {
						// Without a dialog, a recorded error goes to authDialogError and anything
						// else is reported as a cancel. For example, having no automatic
						// parameters and no saved credentials ends in authDialogPushCancelButton.
						caif.authDialogError(errorCode, errorMessage);
					// エラーが無い場合は、キャンセル処理。 
					} else {
						caif.authDialogPushCancelButton();
					}
				// 認証ダイアログを出す設定の場合
				} else {
					// The dialog settings come from CustomXMLReader for this service. The dialog
					// class follows the footer's mode, checked in the order license ID, user ID,
					// then user ID and password, and a footer with none of these throws
					// IllegalStateException.
					DialogSettings ds = CustomXMLReader.readCustomXML(
							kapsuleServiceInfo, kapsuleServiceFlag);
					AuthenticationDialog ad = null;

					// OKボタンを押したときの動作を入れるオブジェクトをセット。
					if (kapsuleServiceFlag.isNetworkAuthByLisenceId()) {
						ad = new LicenseIdDialogView(ds, contentId, parent, preferenceKey);
					} else if (kapsuleServiceFlag.isNetworkAuthByUserId()) {
						ad = new UserIdDialogView(ds, contentId, parent, preferenceKey);
					} else if (kapsuleServiceFlag.isNetworkAuthByUserIdAndPass()) {
						ad = new UserIdAndPassDialogView(ds, contentId, parent, preferenceKey);
					} else {
						throw new IllegalStateException();
					}
					// tapOkButton relies on the authentication object and the callback set here,
					// so they are injected before showDialog(0).
					ad.setAuth(auth);
					ad.setCallback(caif);
					// CDCFのルールを指定。
					ad.setPolicies(policies);
					// コンテント名
					ad.setContentName(contentName);
					// ダイアログを表示。
					ad.showDialog(0);

					if(useUi) {
						CDLog.d("Authentication Dialog", "Call Looper.loop()");
						// On a thread whose Looper was prepared above, this call does not return
						// until that Looper is quit.
						Looper.loop();
					}
				}
			}
		}
	}

	public static void showAuthenticationOfflineDialog(
			CapsuleServiceInfo kapsuleServiceInfo, CapsuleFooterFlag kapsuleServiceFlag,
			CallAuthenticationOfflineDialogIF caodif,
			Activity parent) {
		// result starts one below the success code, so it matches success only if the automatic
		// offline attempt returns it; for example, a success code of 0 starts result at -1.
		int result = caodif.getSuccessCode() - 1;
		boolean useUi = false;

		// With OFFLINE automatic authentication, the stored password is tried through the callback
		// without any dialog, and success returns at once, before any Looper is prepared.
		if (UserInfoManager.getInstance().isAutoAuthentication() == UserInfoManager.AuthenticateParamKind.OFFLINE) {
			String offlinePw = UserInfoManager.getInstance().getPassword();
			result = caodif.authOfflineDialogPushOkButton(offlinePw);
		}
		if (result == caodif.getSuccessCode()) {
			return;
		}

		// 認証ダイアログを出さない設定の場合
		if (!UserInfoManager.getInstance().isUseDialog()) {
			// When dialogs are disabled, a failed or missing automatic attempt is reported as a
			// cancel.
			caodif.authOfflineDialogCancelDialog();
		// 認証ダイアログを出す設定の場合
		} else {
			// The Looper is prepared only on this dialog path, whereas showAuthenticationDialog
			// prepares it before trying automatic authentication.
			boolean isUi = Thread.currentThread().equals(parent.getMainLooper().getThread());
			if(isUi == false) {
				if(Looper.myLooper() == null) {
					useUi = true;
					CDLog.d("Authentication Dialog", "No UI Thread!! Call Looper.prepare()");
					Looper.prepare();
				}
			}

			DialogSettings ds = CustomXMLReader.readCustomXML(
					kapsuleServiceInfo, kapsuleServiceFlag);
			AuthenticationOfflineDialog ad = null;
			// The offline dialog takes only the settings and the parent, and its callback is the
			// offline interface rather than CallAuthenticationDialogIF.
			ad = new AuthenticationOfflineDialog(ds, parent);
			ad.setCallback(caodif);
			// ダイアログを表示。
			ad.showDialog(0);
		}

		if(useUi) {
			CDLog.d("Authentication Dialog", "Call Looper.loop()");
			// useUi can be true only on the dialog path, and this call blocks until the thread's
			// Looper is quit.
			Looper.loop();
		}
	}

}
