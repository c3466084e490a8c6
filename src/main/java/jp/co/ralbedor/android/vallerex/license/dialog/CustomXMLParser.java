/*
 * Acts as a SAX content handler that copies custom dialog XML into a DialogSettings instance.
 * startElement keeps the current context in four fields: diclang from the ui element's lang
 * attribute, type and dickey from authDialog or common, and tag from the inner element names.
 * element2Object takes a caption or url element name and sends the text held in elementValue to
 * the DialogSettings setter chosen by that context. Captions for the license ID, user ID and
 * password fields first lose their keyboard mnemonic and any trailing colon.
 */
package jp.co.ralbedor.android.vallerex.license.dialog;

import java.util.Locale;

import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;

import org.xml.sax.Attributes;

public class CustomXMLParser extends CypherXmlParser {
	private final String TAG_UI = "ui";
	private final String TAG_AUTH_DIALOG = "authDialog";
	private final String TAG_COMMON = "common";
	private final String TAG_PURCHASE_BUTTON  = "purchaseButton";
	private final String TAG_SUPPORT_BUTTON = "supportButton";
	private final String TAG_AUTH_MESSAGE = "authMessage";
	private final String TAG_LICENSE_ID  = "licenseid";
	private final String TAG_USER_ID = "userid";
	private final String TAG_PASSWROD  = "password";
	private final String TAG_CAPTION = "caption";
	private final String TAG_URL  = "url";

	/**
	 * Selects which DialogSettings field the next caption or url is written to. startElement sets
	 * it and nothing clears it, so it holds until another recognised element starts.
	 */
	private enum Tag {
		dialogtitle, purchaseButton, supportButton, authMessage, licenseid, userid, password
	}

	/**
	 * Message key for auth dialog text. Each authDialog start replaces it with its type attribute,
	 * or with the default key when there is none.
	 */
	private String dickey = DialogSettings.DIALOG_MESSAGES_DEFAULT_KEY_STRING;
	/**
	 * Stays null until a ui element is seen; DialogSettings then treats null as the device
	 * language.
	 */
	private String diclang = null;
	private Tag tag = null;
	private DialogSettings.DialogType type = null;
	
	/**
	 * Matches the single character a mnemonic marker may carry: a word character, a dot or an @.
	 */
	private final String MNEMONIC_CHARS = "[\\w\\.@]";

	public CustomXMLParser(DialogSettings parseResult) {
		super();
		// The setter casts below depend on the inherited parseResult being this DialogSettings.
		this.parseResult = parseResult;
	}

	/**
	 * Text containing one of these entity references must not have its & read as a mnemonic.
	 */
	private boolean containsHtmlReference(String origin) {
		return (origin.contains("&lt;")
				|| origin.contains("&gt;")
				|| origin.contains("&amp;")
				|| origin.contains("&quot;")
				|| origin.contains("&yen;")
				|| origin.contains("&nbsp;"));
	}

	/**
	 * Recognises query-string-like text such as "buy?id=1&x=2": it needs ?, = and &, and must
	 * contain neither "? " nor "?=".
	 */
	private boolean containsUrlParameters(String origin) {
		return (!(origin.contains("? ")
				  || origin.contains("?="))
				&& origin.contains("?")
				&& origin.contains("=")
				&& origin.contains("&"));
	}

	/**
	 * An & counts as a Western mnemonic unless it is followed by a space, appears tripled, or
	 * belongs to an entity or a query string. For example, "&Save" counts and "Q & A" does not.
	 */
	private boolean hasEnMnemonic(String origin) {
		return (origin.contains("&")
				&& !(origin.contains("& ")
				     || origin.contains("&&&")
						 || containsHtmlReference(origin)
						 || containsUrlParameters(origin)));
	}

	/**
	 * Matches a parenthesised marker such as "Name(&N)"; the (?s) flag lets the text span line
	 * breaks.
	 */
	private boolean hasJaMnemonic(String origin) {
		return (origin.contains("(&")
				&& origin.matches("(?s)^.*?\\(\\&" + MNEMONIC_CHARS + "\\).*$"));
	}

	/**
	 * Removes only the first & that precedes a mnemonic character and keeps the character, so
	 * "&Save" becomes "Save".
	 */
	private String removeEnMnemonic(String origin) {
		return origin.replaceFirst(
				"\\&(" + MNEMONIC_CHARS + ")",
				"$1");
	}

	/**
	 * Removes the first "(&X)" marker, then any empty "(&)", so "Name(&N)" becomes "Name".
	 */
	private String removeJaMnemonic(String origin) {
		return origin.replaceFirst("\\(\\&" + MNEMONIC_CHARS + "\\)", "")
				.replaceFirst("\\(\\&\\)", "");
	}

	private void setCaption(String caption) {
		if (tag == null) {
			return;
		}
		// Title, button and message text is stored exactly as given; only the three field captions
		// are trimmed.
		switch (tag) {
		case dialogtitle:
			((DialogSettings)parseResult).setDialogTitle(caption, type, dickey, diclang);
			break;
		case purchaseButton:
			((DialogSettings)parseResult).setBuyButtonCaption(caption, type, dickey, diclang);
			break;
		case supportButton:
			((DialogSettings)parseResult).setSupportButtonCaption(caption, type, dickey, diclang);
			break;
		case authMessage:
			((DialogSettings)parseResult).setMessage(caption, type, dickey, diclang);
			break;
		case licenseid:
			((DialogSettings)parseResult).setLicenseIdCaption(
					trimmingCaptionString(caption), type, dickey, diclang);
			break;
		case userid:
			((DialogSettings)parseResult).setUserIdCaption(
					trimmingCaptionString(caption), type, dickey, diclang);
			break;
		case password:
			((DialogSettings)parseResult).setPasswordCaption(
					trimmingCaptionString(caption), type, dickey, diclang);
			break;
		}
	}

	/**
	 * Only the two button contexts take a URL; a url element under any other tag is ignored.
	 */
	private void setUrl(String url) {
		if (tag == null) {return;}
		switch (tag) {
		case purchaseButton:
			((DialogSettings)parseResult).setBuyUrl(url, type, dickey, diclang);
			break;
		case supportButton:
			((DialogSettings)parseResult).setSupportUrl(url, type, dickey, diclang);
			break;
		}
	}

	/**
	 * The parenthesised form is checked first, so "ID(&I):" loses "(&I)" instead of being treated
	 * as a plain &. trimmingEndColon then turns it into "ID".
	 */
	private String trimmingCaptionString(String origin) {
		if (origin == null) {return null;}
		String new_str = origin;
		if (hasJaMnemonic(new_str)) {
			new_str = removeJaMnemonic(new_str);
		} else if (hasEnMnemonic(new_str)) {
			new_str = removeEnMnemonic(new_str);
		}
		new_str = trimmingEndColon(new_str);
		return new_str;
	}

	private String trimmingEndColon(String origin) {
		String new_str = origin;
		// Removes a single trailing colon, so "User:" becomes "User".
		if (new_str.lastIndexOf(":") == new_str.length() - 1) {
			new_str = new_str.substring(0, new_str.length() - 1);
		}
		return new_str;
	}

	@Override
	protected void element2Object(String name) {
		// The text comes from the inherited elementValue; element names other than caption and url
		// are ignored.
		String element = elementValue.toString();
		if (name.equals(TAG_CAPTION)) {
			setCaption(element);
		} else if (name.equals(TAG_URL)) {
			setUrl(element);
		}
	}

	// parsing前処理
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		super.startElement(uri, localName, qName, attributes);
		
		// A ui element without a lang attribute uses the device language, which is where the
		// DialogSettings getters look.
		if (localName.equals(TAG_UI)) {
			diclang = (attributes.getValue("lang") != null)
					? attributes.getValue("lang") : Locale.getDefault().getLanguage();
		} else if (localName.equals(TAG_AUTH_DIALOG)) {
			type = DialogSettings.DialogType.AUTH;
			tag = Tag.dialogtitle;
			// Each authDialog resets the key, so one without a type attribute does not carry over
			// the previous dialog's key.
			dickey = (attributes.getValue("type") != null) 
					? attributes.getValue("type") : DialogSettings.DIALOG_MESSAGES_DEFAULT_KEY_STRING;
		} else if (localName.equals(TAG_COMMON)) {
			// A common element leaves dickey unchanged; COMMON text is stored per language only,
			// so the key has no effect.
			type = DialogSettings.DialogType.COMMON;
			tag = Tag.dialogtitle;
		} else if (localName.equals(TAG_PURCHASE_BUTTON)) {
			tag = Tag.purchaseButton;
		} else if (localName.equals(TAG_SUPPORT_BUTTON)) {
			tag = Tag.supportButton;
		} else if (localName.equals(TAG_AUTH_MESSAGE)) {
			tag = Tag.authMessage;
		} else if (localName.equals(TAG_LICENSE_ID)) {
			tag = Tag.licenseid;
		} else if (localName.equals(TAG_USER_ID)) {
			tag = Tag.userid;
		} else if (localName.equals(TAG_PASSWROD)) {
			tag = Tag.password;
		}
	}
}
