/*
 * Holds the text and URLs for the license dialogs, together with four flags for saved login and
 * auto-authentication. Auth dialog text is kept per language and then per message key; common
 * dialog text is kept per language only. The constructor seeds both tables under the device
 * language from the service info, and CustomXMLParser later overwrites fields through the setters.
 * Each setter reads the current entry for its type, key and language, changes one field and stores
 * the entry back. Each getter reads from the device-language entry.
 */
package jp.co.ralbedor.android.vallerex.license.dialog;

import java.util.HashMap;
import java.util.Locale;

import jp.co.ralbedor.android.vallerex.capsule.cap.CapsuleFooterFlag;
import jp.co.ralbedor.android.vallerex.capsule.cap.CapsuleServiceInfo;

public class DialogSettings {
	public static final String DIALOG_MESSAGES_DEFAULT_KEY_STRING = "default";
	public static final String DIALOG_MESSAGES_KEY_LICENSE_ID = "licenseid";
	public static final String DIALOG_MESSAGES_KEY_USER_ID = "userid";
	public static final String DIALOG_MESSAGES_KEY_PASSWORD = "password";
	public static final String DIALOG_MESSAGES_KEY_USER_ID_AND_PASSWORD = "userid+password";

	public enum DialogType {
		AUTH, COMMON
	}
	
	/**
	 * One set of dialog strings. Cloning is a shallow field copy, which is enough because every
	 * field is a String.
	 */
	private class DialogMessages
			implements Cloneable {
		public String dialogTitle = null;
		public String message = null;
		public String licenseIdCaption = null;
		public String userIdCaption = null;
		public String passwordCaption = null;
		public String buyButtonCaption = null;
		public String supportButtonCaption = null;
		public String buyUrl = null;
		public String supportUrl = null;
		@Override
		public DialogMessages clone() {
			DialogMessages clone = null;
			try {
				clone =  (DialogMessages) super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return clone;
		}
		public DialogMessages() {
		}
		/**
		 * Fills every field except dialogTitle from the service info, so the title has no default.
		 */
		public DialogMessages(CapsuleServiceInfo meta_info) {
			message = meta_info.getInfoStringWithId(7);
			licenseIdCaption = meta_info.getInfoStringWithId(10);
			userIdCaption = meta_info.getInfoStringWithId(10);
			passwordCaption = meta_info.getInfoStringWithId(11);
			buyButtonCaption = meta_info.getInfoStringWithId(8);
			supportButtonCaption = meta_info.getInfoStringWithId(9);
			buyUrl = meta_info.getInfoStringWithId(3);
			supportUrl = meta_info.getInfoStringWithId(6);
		}
	}

	/**
	 * Copied from the footer flags in the constructor; all four stay false when no flags are
	 * given.
	 */
	private boolean autoAuthOptionDisplay;
	private boolean autoAuthOptionCheck;
	private boolean saveUserId;
	private boolean savePassword;
	public boolean isAutoAuthOptionDisplay() {
		return autoAuthOptionDisplay;
	}

	public boolean isAutoAuthOptionCheck() {
		return autoAuthOptionCheck;
	}

	public boolean isSaveUserId() {
		return saveUserId;
	}

	public boolean isSavePassword() {
		return savePassword;
	}

	/**
	 * Maps a language code to a map of message key to messages. The key "default" is the fallback
	 * for auth lookups.
	 */
	private HashMap<String, HashMap<String, DialogMessages>> authDialogMessagesDic = new  HashMap<String, HashMap<String, DialogMessages>>();
	/**
	 * Maps a language code to the common dialog's messages.
	 */
	private HashMap<String, DialogMessages> commonDialogMessagesDic = new HashMap<String, DialogMessages>();

	private DialogMessages getAuthDialogMessages(String dickey, String diclang) {
		// A null language means the device language, matching where the constructor stored the
		// defaults.
		diclang = (diclang != null) ? diclang : Locale.getDefault().getLanguage();

		// If there is no entry for the language, the result is null; no other language is tried.
		if (!authDialogMessagesDic.containsKey(diclang)) {return null;}
		HashMap<String, DialogMessages> authDialogMessages = authDialogMessagesDic.get(diclang);
		if (dickey != null && authDialogMessages.containsKey(dickey)) {
			return authDialogMessages.get(dickey);
		}
		// A missing key falls back to a clone of the default entry. A setter that edits the clone
		// and stores it under the new key therefore leaves the default untouched. For example,
		// setting a message for key "userid" copies the default's title and captions and changes
		// only the message.
		if (authDialogMessages.containsKey(DIALOG_MESSAGES_DEFAULT_KEY_STRING)) {
			return authDialogMessages.get(DIALOG_MESSAGES_DEFAULT_KEY_STRING).clone();
		}
		return null;
	}
	private DialogMessages getCommonDialogMessages(String diclang) {
		diclang = (diclang != null) ? diclang : Locale.getDefault().getLanguage();
		if (commonDialogMessagesDic.containsKey(diclang)) {
			return commonDialogMessagesDic.get(diclang);
		}
		return null;
	}
	/**
	 * Any type other than AUTH or COMMON, including null, finds nothing.
	 */
	private DialogMessages getDialogMssages(DialogType dialogType, String dickey, String diclang) {
		if (dialogType == DialogType.AUTH) {
			return getAuthDialogMessages(dickey, diclang);
		} else if (dialogType == DialogType.COMMON) {
			return getCommonDialogMessages(diclang);
		}
		return null;
	}

	/**
	 * Writes using the same null fallbacks as the lookups and creates a language's auth map on
	 * first use. A null dialog type stores nothing.
	 */
	private void setDialogMessages(DialogMessages dialogMessages, DialogType dialogType, String dickey, String diclang) {
		diclang = (diclang != null) ? diclang : Locale.getDefault().getLanguage();
		dickey = (dickey != null) ? dickey : DIALOG_MESSAGES_DEFAULT_KEY_STRING;
		if (dialogType == DialogType.AUTH) {
			HashMap<String, DialogMessages> authDialogMessages = authDialogMessagesDic.get(diclang);
			if(authDialogMessages == null) {
				authDialogMessages = new HashMap<String, DialogMessages>();
			}
			authDialogMessages.put(dickey, dialogMessages);
			authDialogMessagesDic.put(diclang, authDialogMessages);
		} else if (dialogType == DialogType.COMMON) {
			commonDialogMessagesDic.put(diclang, dialogMessages);
		}
	}

	public DialogSettings(CapsuleServiceInfo meta_info, CapsuleFooterFlag footer_flag) {
		super();
		// Without service info, both tables start empty and the getters return null until the
		// setters fill them.
		if (meta_info != null) {
			DialogMessages dialogMessages = new DialogMessages(meta_info);
			HashMap<String, DialogMessages> authDialogMessages = new HashMap<String, DialogMessages>();
			authDialogMessages.put(DIALOG_MESSAGES_DEFAULT_KEY_STRING, dialogMessages);
			authDialogMessagesDic.put(Locale.getDefault().getLanguage(), authDialogMessages);
			// The common table gets its own copy, so later edits to one dialog type do not show in
			// the other.
			commonDialogMessagesDic.put(Locale.getDefault().getLanguage(), dialogMessages.clone());
		}
		if (footer_flag != null) {
			saveUserId = footer_flag.isSaveUserId();
			savePassword = footer_flag.isSavePassword();
			autoAuthOptionDisplay = footer_flag.isDisplayAutoSaveOption();
			autoAuthOptionCheck = footer_flag.isCheckAutoSaveOption();
		}
	}
	
	/**
	 * Getters pass a null language, so they read the device-language entry; text parsed under
	 * another lang is stored but not returned here.
	 */
	public String getMessage(DialogType dialogType, String dickey) {
		DialogMessages dialogMessages = getDialogMssages(dialogType, dickey, null);
		if (dialogMessages != null) {
			return dialogMessages.message;
		}
		return null;
	}

	/**
	 * If no entry exists for the type, key and language, a new empty one is made, so only this
	 * field gets set. The other setters below follow the same steps.
	 */
	public void setMessage(String message, DialogType dialogType, String dickey, String diclang) {
		DialogMessages dialogMessages = getDialogMssages(dialogType, dickey, diclang);
		if (dialogMessages == null) {
			dialogMessages = new DialogMessages();
		}
		dialogMessages.message = message;
		setDialogMessages(dialogMessages, dialogType, dickey, diclang);
	}

	public String getLicenseIdCaption(DialogType dialogType, String dickey) {
		DialogMessages dialogMessages = getDialogMssages(dialogType, dickey, null);
		if (dialogMessages != null) {
			return dialogMessages.licenseIdCaption;
		}
		return null;
	}

	public void setLicenseIdCaption(String licenseIdCaption, DialogType dialogType, String dickey, String diclang) {
		DialogMessages dialogMessages = getDialogMssages(dialogType, dickey, diclang);
		if (dialogMessages == null) {
			dialogMessages = new DialogMessages();
		}
		dialogMessages.licenseIdCaption = licenseIdCaption;
		setDialogMessages(dialogMessages, dialogType, dickey, diclang);
	}

	public String getUserIdCaption(DialogType dialogType, String dickey) {
		DialogMessages dialogMessages = getDialogMssages(dialogType, dickey, null);
		if (dialogMessages != null) {
			return dialogMessages.userIdCaption;
		}
		return null;
	}

	public void setUserIdCaption(String userIdCaption, DialogType dialogType, String dickey, String diclang) {
		DialogMessages dialogMessages = getDialogMssages(dialogType, dickey, diclang);
		if (dialogMessages == null) {
			dialogMessages = new DialogMessages();
		}
		dialogMessages.userIdCaption = userIdCaption;
		setDialogMessages(dialogMessages, dialogType, dickey, diclang);
	}

	public String getPasswordCaption(DialogType dialogType, String dickey) {
		DialogMessages dialogMessages = getDialogMssages(dialogType, dickey, null);
		if (dialogMessages != null) {
			return dialogMessages.passwordCaption;
		}
		return null;
	}

	public void setPasswordCaption(String passwordCaption, DialogType dialogType, String dickey, String diclang) {
		DialogMessages dialogMessages = getDialogMssages(dialogType, dickey, diclang);
		if (dialogMessages == null) {
			dialogMessages = new DialogMessages();
		}
		dialogMessages.passwordCaption = passwordCaption;
		setDialogMessages(dialogMessages, dialogType, dickey, diclang);
	}

	public String getDialogTitle(DialogType dialogType, String dickey) {
		DialogMessages dialogMessages = getDialogMssages(dialogType, dickey, null);
		if (dialogMessages != null) {
			return dialogMessages.dialogTitle;
		}
		return null;
	}

	public void setDialogTitle(String dialogTitle, DialogType dialogType, String dickey, String diclang) {
		DialogMessages dialogMessages = getDialogMssages(dialogType, dickey, diclang);
		if (dialogMessages == null) {
			dialogMessages = new DialogMessages();
		}
		dialogMessages.dialogTitle = dialogTitle;
		setDialogMessages(dialogMessages, dialogType, dickey, diclang);
	}

	public String getBuyButtonCaption(DialogType dialogType, String dickey) {
		DialogMessages dialogMessages = getDialogMssages(dialogType, dickey, null);
		if (dialogMessages != null) {
			return dialogMessages.buyButtonCaption;
		}
		return null;
	}

	public void setBuyButtonCaption(String buyButtonCaption, DialogType dialogType, String dickey, String diclang) {
		DialogMessages dialogMessages = getDialogMssages(dialogType, dickey, diclang);
		if (dialogMessages == null) {
			dialogMessages = new DialogMessages();
		}
		dialogMessages.buyButtonCaption = buyButtonCaption;
		setDialogMessages(dialogMessages, dialogType, dickey, diclang);
	}

	public String getSupportButtonCaption(DialogType dialogType, String dickey) {
		DialogMessages dialogMessages = getDialogMssages(dialogType, dickey, null);
		if (dialogMessages != null) {
			return dialogMessages.supportButtonCaption;
		}
		return null;
	}

	public void setSupportButtonCaption(String supportButtonCaption, DialogType dialogType, String dickey, String diclang) {
		DialogMessages dialogMessages = getDialogMssages(dialogType, dickey, diclang);
		if (dialogMessages == null) {
			dialogMessages = new DialogMessages();
		}
		dialogMessages.supportButtonCaption = supportButtonCaption;
		setDialogMessages(dialogMessages, dialogType, dickey, diclang);
	}

	public String getBuyUrl(DialogType dialogType, String dickey) {
		DialogMessages dialogMessages = getDialogMssages(dialogType, dickey, null);
		if (dialogMessages != null) {
			return dialogMessages.buyUrl;
		}
		return null;
	}

	/**
	 * URLs use the same lookup as captions, so setting a URL for a new auth key also copies the
	 * default's other fields under that key.
	 */
	public void setBuyUrl(String buyUrl, DialogType dialogType, String dickey, String diclang) {
		DialogMessages dialogMessages = getDialogMssages(dialogType, dickey, diclang);
		if (dialogMessages == null) {
			dialogMessages = new DialogMessages();
		}
		dialogMessages.buyUrl = buyUrl;
		setDialogMessages(dialogMessages, dialogType, dickey, diclang);
	}

	public String getSupportUrl(DialogType dialogType, String dickey) {
		DialogMessages dialogMessages = getDialogMssages(dialogType, dickey, null);
		if (dialogMessages != null) {
			return dialogMessages.supportUrl;
		}
		return null;
	}

	public void setSupportUrl(String supportUrl, DialogType dialogType, String dickey, String diclang) {
		DialogMessages dialogMessages = getDialogMssages(dialogType, dickey, diclang);
		if (dialogMessages == null) {
			dialogMessages = new DialogMessages();
		}
		dialogMessages.supportUrl = supportUrl;
		setDialogMessages(dialogMessages, dialogType, dickey, diclang);
	}
}
