/*
 * Edits a user id and, unless passwordEnabled is cleared, a password, stored encrypted in this
 * preference's SharedPreferences under "UserId" and "Password". When the dialog view binds,
 * loadCredentials reads the stored strings, decrypts them with the app's CredentialCipher and
 * fills the fields. On a positive close, validateInputs reads the fields; if validation is on and
 * a field is empty, it marks error labels and reopens the dialog. Otherwise saveCredentials
 * encrypts, commits and clears the in-memory copies. Each cipher failure becomes a
 * ContentException with its own error code, shown to the user as a toast.
 */
package jp.co.zalsavel.viewer.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.viewer.AppContainer;
import com.ixtezo.dlsiteviewer.R;
import crypto.CredentialCipher;
import app.error.ErrorCode;
import app.error.ContentException;
import base.BaseActivity;
import util.ToastHelper;

public class LoginInfoDialogPreference extends DialogPreference {
	
	private EditText userIdEdit, passwordEdit;
	private TextView userIdLabel, passwordLabel;
	/**
	 * Error label visibility set by validateInputs and applied on the next onBindDialogView, which
	 * is how a reopened dialog shows what was missing.
	 */
	private int userIdVisibility = View.GONE;
	private int passwordVisibility = View.GONE;
	protected boolean passwordEnabled = true;
	protected boolean validationEnabled = false;
	
	/**
	 * Plaintext held between readInputs and saveCredentials. These values also serve as defaults
	 * in loadCredentials, so typed text survives a reopen when no stored value exists.
	 */
	private String userId = "";
	private String password = "";
	
	public LoginInfoDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindDialogView(View view) {
		userIdEdit = (EditText)view.findViewById(R.id.userIdEdit);
		passwordEdit = (EditText)view.findViewById(R.id.passwordEdit);
		userIdLabel = (TextView)view.findViewById(R.id.invalidUserIdLabel);
		passwordLabel = (TextView)view.findViewById(R.id.invalidPasswordLabel);
		
		// Hides the whole password row when the password is not used.
		if(!this.passwordEnabled){
			((TextView)view.findViewById(R.id.passwordLabel)).setVisibility(View.GONE);
			passwordEdit.setVisibility(View.GONE);
			passwordLabel.setVisibility(View.GONE);
		}
		
		try {
			loadCredentials();
		} catch (ContentException e) {
			// If loading fails, the labels are left as inflated, but super is still called so the
			// dialog binds normally.
			BaseActivity.makeToast(R.string.error, e.getLocalizedMessage(), getContext()).show();
			super.onBindDialogView(view);
			return;
		}
		
		userIdLabel.setVisibility(this.userIdVisibility);
		if (this.passwordEnabled) {
			passwordLabel.setVisibility(this.passwordVisibility);
		}
		
		super.onBindDialogView(view);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}	
	
	/**
	 * Reads each key with the current field as default, decrypts only stored non-empty values,
	 * then copies the results into the EditTexts. It therefore depends on onBindDialogView having
	 * found those views first.
	 */
	private void loadCredentials() throws ContentException {
		SharedPreferences pref = getPreferenceManager().getSharedPreferences();
		userId   = pref.getString("UserId"  , userId  );
		if (this.passwordEnabled) {
			password = pref.getString("Password", password);
		}
		
		try {
			CredentialCipher cipher = AppContainer.getInstance().getCipher();
			// Only stored values are encrypted; without one the field keeps the text read from the
			// dialog (shown again after a failed validation).
			if (!userId.equals("") && pref.contains("UserId")){
				userId = cipher.decrypt(userId);
			}
			if (this.passwordEnabled) {
				if (!password.equals("") && pref.contains("Password")){
					password = cipher.decrypt(password);
				}
			}
		} catch (InvalidKeyException e) {
			throw new ContentException(e, ErrorCode.VE_01011);
		} catch (NoSuchAlgorithmException e) {
			throw new ContentException(e, ErrorCode.VE_01012);
		} catch (InvalidKeySpecException e) {
			throw new ContentException(e, ErrorCode.VE_01013);
		} catch (NoSuchPaddingException e) {
			throw new ContentException(e, ErrorCode.VE_01014);
		} catch (InvalidAlgorithmParameterException e) {
			throw new ContentException(e, ErrorCode.VE_01015);
		} catch (BadPaddingException e) {
			throw new ContentException(e, ErrorCode.VE_01016);
		} catch (IllegalBlockSizeException e) {
			throw new ContentException(e, ErrorCode.VE_01017);
		} catch (UnsupportedEncodingException e) {
			throw new ContentException(e, ErrorCode.VE_01018);
		}
	
		userIdEdit.setText(userId);
		if (this.passwordEnabled) {
			passwordEdit.setText (password);
		}
	}
	
	
	/**
	 * Always reads the inputs first, so the values are captured even when validation is off, in
	 * which case it returns true. For example, with a user id of "a" and an empty password, the
	 * user id label goes GONE, the password label goes VISIBLE and the result is false.
	 */
	private boolean validateInputs() {
		readInputs();
		boolean val = true;

		if (this.validationEnabled) {
			if (userId.equals("")){
				this.userIdVisibility = View.VISIBLE;
				val = false;
			} else {
				this.userIdVisibility = View.GONE;
			}
			
			if (this.passwordEnabled && password.equals("")){
				this.passwordVisibility = View.VISIBLE;
				val = false;
			} else {
				this.passwordVisibility = View.GONE;
			}
			
		}
		
		return val;
	}
	
	protected void saveCredentials() throws ContentException {
		// Both keys are written in a single commit; the "Password" key is left untouched when
		// passwordEnabled is false.
		SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
		
		try {
			CredentialCipher cipher = AppContainer.getInstance().getCipher();

			editor.putString("UserId"  , cipher.encrypt(userId  ));
			if (this.passwordEnabled) {
				editor.putString("Password", cipher.encrypt(password));
			}
			editor.commit();
			
			// プリファレンスに保存したら変数からフィールドをクリアする
			userId = "";
			password = "";
			return;

		} catch (InvalidKeyException e) {
			throw new ContentException(e, ErrorCode.VE_01019);
		} catch (NoSuchAlgorithmException e) {
			throw new ContentException(e, ErrorCode.VE_01020);
		} catch (InvalidKeySpecException e) {
			throw new ContentException(e, ErrorCode.VE_01021);
		} catch (NoSuchPaddingException e) {
			throw new ContentException(e, ErrorCode.VE_01022);
		} catch (InvalidAlgorithmParameterException e) {
			throw new ContentException(e, ErrorCode.VE_01023);
		} catch (BadPaddingException e) {
			throw new ContentException(e, ErrorCode.VE_01024);
		} catch (IllegalBlockSizeException e) {
			throw new ContentException(e, ErrorCode.VE_01025);
		} catch (UnsupportedEncodingException e) {
			throw new ContentException(e, ErrorCode.VE_01026);
		}
	}

	protected void readInputs() {
		// When the password is disabled, password keeps its previous value.
		userId   = userIdEdit.getText().toString();
		if (this.passwordEnabled) {
			password = passwordEdit.getText()  .toString();
		}
	}

	protected void handleDialogResult(boolean positiveResult) throws ContentException {
		if (positiveResult) {
			if (!validateInputs()) {
				// 入力チェックにエラーがあったらダイアログを再表示
				// validateInputs() で readInputs() を呼んでいるので再読み込みは不要
				showDialog(null);
				return;
			}
			
			this.saveCredentials();
			
		} else {
			// A cancel resets the error labels, so the next open shows no stale errors.
			userIdVisibility = View.GONE;
			if (this.passwordEnabled) {
				passwordVisibility = View.GONE;
			}
		}
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		try {
			// A save error is shown as a toast, and the superclass close handling still runs
			// afterwards.
			this.handleDialogResult(positiveResult);
		} catch (ContentException e) {
			ToastHelper.showOnMainThread(
					Toast.makeText(
							getContext(),
							e.getLocalizedMessage(),
							Toast.LENGTH_SHORT));
		}
		super.onDialogClosed(positiveResult);
	}
}
