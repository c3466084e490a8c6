/*
 * Obtains a content license before a document opens, first silently with the login ID and password
 * saved in LoginPreferences, then, when the user started the open, through a login dialog.
 * openDocument builds a ContentFacade and a CapsuleServiceInfo, calls load with a LicenseCallback,
 * and reads the loaded, cancelled and errorMessage fields that the callback sets. The dialog runs
 * on the UI thread while openDocument blocks on a CountDownLatch that the dialog's buttons
 * release, so openDocument must be called off the UI thread or it would wait forever.
 */
package drm.login;

import app.document.Document;
import app.document.DocumentOpener;
import app.error.ErrorCode;
import app.error.ContentException;
import app.viewer.AppContainer;
import app.viewer.ErrorResult;
import app.viewer.LicenseResult;
import util.PermissionHelper;

import com.ixtezo.dlsiteviewer.R;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import jp.co.ralbedor.android.vallerex.ValleRexError;
import jp.co.ralbedor.android.vallerex.ValleRexHandlerIF;
import jp.co.ralbedor.android.vallerex.ValleRexLicenseInfo;
import jp.co.ralbedor.android.vallerex.UserInfoManager;
import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;
import jp.co.ralbedor.android.vallerex.capsule.ContentFacade;
import jp.co.ralbedor.android.vallerex.capsule.ContentFacadeFactory;

public class DrmLicenseLoader implements DocumentOpener
{

	private ContentFacade facade;

	/**
	 * Set by LicenseCallback when a license was obtained; reset to false at the start of each
	 * openDocument.
	 */
	private boolean loaded;

	/**
	 * Set when the license service reports code 10031 or the user presses cancel; openDocument
	 * then returns CANCELED.
	 */
	private boolean cancelled;

	private CapsuleServiceInfo serviceInfo;

	/**
	 * Holds the latch on the UI thread: openDocument's posted Runnable stores it there and the
	 * dialog buttons read it there, so both sides see the same latch.
	 */
	private static final ThreadLocal<CountDownLatch> latchHolder = new ThreadLocal<CountDownLatch>();

	/**
	 * Text for the dialog's error area; each callback clears it and fills it only on failure.
	 */
	private String errorMessage = null;


	@Override
	public ErrorResult openDocument(Document document, boolean fromUser, final Activity activity) throws ContentException
	{
		if(document.getInfo().isContentUri())
			facade = ContentFacadeFactory.createContentFacade(document.getInfo().getUri());
		else
			facade = ContentFacadeFactory.createContentFacade(new File(document.getInfo().getPath()));

		if (facade == null)
		{
			throw new ContentException(ErrorCode.VE_02049);
		}
		serviceInfo = new CapsuleServiceInfo();

		UserInfoManager userInfo = UserInfoManager.getInstance();
		loaded = false;
		cancelled = false;
		errorMessage = "";

		final LoginPreferences prefs = LoginPreferences.getInstance(activity);
		final String userId = prefs.getUserId();
		final String password = prefs.getPassword();

		if (TextUtils.isEmpty(userId) == false && TextUtils.isEmpty(password) == false)
		{
			userInfo.setUserId(userId);
			userInfo.setPassword(password);

			// On legacy-storage devices without write permission the license load is skipped and
			// SUCCESS is returned at once.
			if (PermissionHelper.isLegacyStorage(AppContainer.getInstance().getContext()))
			{
				PermissionHelper.getInstance();
				if (!PermissionHelper.hasPermission(AppContainer.getInstance().getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
					return LicenseResult.SUCCESS;
				}
			}

			// The flags are read right after load returns, so the outcome is whatever
			// LicenseCallback has set by then; a failure falls through to the dialog, or to FAILED
			// when fromUser is false.
			facade.load(serviceInfo, null, new LicenseCallback());

			if (loaded)
			{
				facade.unload();
				return LicenseResult.SUCCESS;
			}
		}

		// Reached when no credentials are saved or the saved ones did not obtain a license; only a
		// user-started open may prompt.
		if (fromUser)
		{
			final CountDownLatch latch = new CountDownLatch(1);

			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					showLoginDialog(activity, userId, password, false, false);
					// The latch is stored within the same Runnable that shows the dialog, so it is
					// in place before any button click, which runs later on this thread.
					latchHolder.set(latch);
				}
			});
			try
			{
				latch.await();
			}
			catch (InterruptedException ex)
			{
				// After an interrupt neither flag may be set, and the method then returns FAILED.
				Thread.currentThread().interrupt(); // set interrupt flag      
			}
			if (loaded)
			{
				return LicenseResult.SUCCESS;
			}
			else if (cancelled)
			{
				return LicenseResult.CANCELED;
			}
		}

		return LicenseResult.FAILED;
	}

	/**
	 * Builds and shows one login dialog; a bad entry shows a fresh dialog with the entered text
	 * and hints, so each retry is a new dialog while the latch stays held.
	 */
	private void showLoginDialog(final Activity activity, String userId, String password, boolean invalidUserId, boolean invalidPassword)
	{
		final View view = View.inflate(activity, R.layout.login_dialog, null);

		final EditText userIdField = (EditText) view.findViewById(R.id.user_id);
		final EditText passwordField = (EditText) view.findViewById(R.id.password);

		if (!TextUtils.isEmpty(userId))
		{
			userIdField.setText(userId);
		}
		if (!TextUtils.isEmpty(password))
		{
			passwordField.setText(password);
		}

		final TextView emptyMsgUserId = (TextView)view.findViewById(R.id.empty_msg_user_id);
		final TextView emptyMsgPassword = (TextView)view.findViewById(R.id.empty_msg_password);
		final TextView errorTextView = (TextView)view.findViewById(R.id.error_text);
		if (invalidUserId)
		{
			emptyMsgUserId.setVisibility(View.VISIBLE);
		}
		if (invalidPassword)
		{
			emptyMsgPassword.setVisibility(View.VISIBLE);
		}
		// On the first dialog errorMessage is the empty string set by openDocument; after a failed
		// load it holds the callback's text.
		if (TextUtils.isEmpty(errorMessage)) {
			errorTextView.setVisibility(View.GONE);
		}
		else {
			errorTextView.setText(errorMessage);
			errorTextView.setVisibility(View.VISIBLE);
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(R.string.login_dialog_title).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface di, int whichButton)
			{
				String id = userIdField.getText().toString();
				String pass = passwordField.getText().toString();
				boolean invalidUserId = TextUtils.isEmpty(id);
				boolean invalidPassword = TextUtils.isEmpty(pass);
				// With either field empty no load is tried; the dialog comes back with a hint on
				// each empty field.
				if (invalidUserId || invalidPassword)
				{
					showLoginDialog(activity, id, pass, invalidUserId, invalidPassword);
					return;
				}

				UserInfoManager userInfo = UserInfoManager.getInstance();
				userInfo.setUserId(id);
				userInfo.setPassword(pass);
				facade.load(serviceInfo, null, new LicenseCallback());
				// Only credentials that obtained a license are saved. Code 10031 releases the
				// latch without saving; any other failure reshows the dialog with errorMessage and
				// keeps openDocument waiting.
				if (loaded)
				{
					facade.unload();
					final LoginPreferences prefs = LoginPreferences.getInstance(activity);
					prefs.setUserId(id);
					prefs.setPassword(pass);
				}
				else if (cancelled)
				{
					;
				}
				else
				{
					showLoginDialog(activity, id, pass, false, false);
					return;
				}
				latchHolder.get().countDown();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface di, int whichButton)
			{
				cancelled = true;
				latchHolder.get().countDown();
			}
		}).setCancelable(false).setView(view);

		final AlertDialog dialog = builder.create();

		// Focus goes to the first field still to fill, the user ID when none was given, else the
		// password; gaining focus forces the soft keyboard open.
		if (TextUtils.isEmpty(userId))
		{
			userIdField.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				public void onFocusChange(View v, boolean hasFocus)
				{
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			});
			userIdField.requestFocus();
		}
		else
		{
			passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				public void onFocusChange(View v, boolean hasFocus)
				{
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			});
			passwordField.requestFocus();
		}

		final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Enter on the password field only hides the keyboard; it does not press OK.
		passwordField.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER)
				{
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return true;
				}
				else
					return false;
			}
		});

		dialog.show();
	}

	class LicenseCallback implements ValleRexHandlerIF
	{
		@Override
		public void handle(ValleRexError err, ValleRexLicenseInfo license)
		{
			// Codes map as follows: 0 sets loaded, 10031 sets cancelled, 20001 to 20005 and 4 get
			// the EI_01039 message carrying the code, and anything else keeps the library's
			// message. For example, code 99 with "Invalid user ID" under an English locale gives
			// "Invalid login ID [99]".
			errorMessage = null;
			if (err.getErrCode() == 0)
			{
				loaded = true;
			}
			else if (err.getErrCode() == 10031)
			{
				cancelled = true;
			}
			else if (err.getErrCode() == 20001
				|| err.getErrCode() == 20002
				|| err.getErrCode() == 20003
				|| err.getErrCode() == 20004
				|| err.getErrCode() == 20005
				|| err.getErrCode() == 4)
			{
				ContentException error = new ContentException(ErrorCode.EI_01039, String.valueOf(err.getErrCode()));
				errorMessage = error.getMessage();
			}
			else
			{
				// Only the language part of the default locale decides which wording is replaced.
				String lang = Locale.getDefault().getLanguage();
				String message = err.getErrMessage();
				if ("ja".equals(lang))
				{
					message = message.replaceAll("ユーザID", "ログインID");
				}
				else
				{
					message = message.replaceAll("user ID", "login ID");
				}
				errorMessage = message + " [" + err.getErrCode() + "]";
			}
		}
	}

}
