/*
 * Fills a LocalizedStrings store from the dialog configuration XML during a SAX parse.
 * startElement tracks three pieces of state: the language from a ui element, the dialog type from
 * an authDialog element (or _common for a common element), and the item that following values
 * belong to. element2Object routes the text of a caption or url element to the store setter chosen
 * by that item, tagged with the current type and language. The store given to the constructor
 * becomes parseResult and receives every value.
 */
package app.license.alert;

import org.xml.sax.Attributes;

import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;

public class AuthXmlHandler extends CypherXmlParser {

	/**
	 * Items that a caption or url can belong to; dialogtitle is selected by the authDialog and
	 * common elements themselves.
	 */
	private enum ElementType {
		dialogtitle, purchaseButton, supportButton, authMessage, licenseid, userid, password;
	};

	private final String uiTag = "ui";

	private final String authDialogTag = "authDialog";

	private final String commonTag = "common";

	private final String purchaseButtonTag = "purchaseButton";

	private final String supportButtonTag = "supportButton";

	private final String authMessageTag = "authMessage";

	private final String licenseIdTag = "licenseid";

	private final String userIdTag = "userid";

	private final String passwordTag = "password";

	private final String captionTag = "caption";

	private final String urlTag = "url";

	/**
	 * Starts as _default and is overwritten by each authDialog or common element.
	 */
	private String currentType = "_default";

	/**
	 * Null until a ui element is seen; a ui element without a lang attribute sets _default.
	 */
	private String currentLang = null;

	/**
	 * Stays set until another recognized element starts, so each caption belongs to the last item
	 * seen.
	 */
	private ElementType currentElement = null;

	public AuthXmlHandler(LocalizedStrings hashMap) {
		this.parseResult = hashMap;
	}

	/**
	 * Routes caption text by item. For example, a caption inside purchaseButton goes to setKey,
	 * which createPurchaseButton later reads with getKey. Text arriving before any item is set is
	 * dropped.
	 */
	private void dispatchText(String text) {
		if (this.currentElement != null) {
			switch (this.currentElement) {
			case dialogtitle:
				((LocalizedStrings) this.parseResult).setAfterFirstLine(text,
						this.currentType, this.currentLang);
				break;
			case purchaseButton:
				((LocalizedStrings) this.parseResult).setKey(text, this.currentType,
						this.currentLang);
				break;
			case supportButton:
				((LocalizedStrings) this.parseResult).setFooter(text, this.currentType,
						this.currentLang);
				break;
			case authMessage:
				((LocalizedStrings) this.parseResult).setDescription(text,
						this.currentType, this.currentLang);
				break;
			case licenseid:
				((LocalizedStrings) this.parseResult).setHintRaw(text, this.currentType,
						this.currentLang);
				break;
			case userid:
				((LocalizedStrings) this.parseResult).setHintText(text, this.currentType,
						this.currentLang);
				break;
			case password:
				((LocalizedStrings) this.parseResult).setNotice(text, this.currentType,
						this.currentLang);
				break;
			}
		}
	}

	/**
	 * Only the two button items accept a url: the purchase URL goes to setExtra and the support
	 * URL to setLabel. A url under any other item is dropped.
	 */
	private void dispatchUrl(String url) {
		if (this.currentElement != null) {
			switch (this.currentElement) {
			case purchaseButton:
				((LocalizedStrings) this.parseResult).setExtra(url, this.currentType,
						this.currentLang);
				break;
			case supportButton:
				((LocalizedStrings) this.parseResult).setLabel(url, this.currentType,
						this.currentLang);
				break;
			}
		}
	}

	/**
	 * Only caption and url elements carry values, taken from the inherited elementValue buffer.
	 */
	@Override
	protected void element2Object(String name) {
		String text = this.elementValue.toString();
		if (name.equals(this.captionTag)) {
			this.dispatchText(text);
		} else if (name.equals(this.urlTag)) {
			this.dispatchUrl(text);
		}
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) {
		// The superclass runs first; then the local name sets the language, type or item, and
		// unknown elements change nothing. authDialog and common also reset the item to
		// dialogtitle, so a caption directly under them is the title.
		super.startElement(uri, localName, name, attributes);
		if (localName.equals(this.uiTag)) {
			if (attributes.getValue("lang") != null) {
				this.currentLang = attributes.getValue("lang");
			} else {
				this.currentLang = "_default";
			}
		} else if (localName.equals(this.authDialogTag)) {
			this.currentElement = ElementType.dialogtitle;
			if (attributes.getValue("type") != null) {
				this.currentType = attributes.getValue("type");
			} else {
				this.currentType = "_default";
			}
		} else if (localName.equals(this.commonTag)) {
			this.currentElement = ElementType.dialogtitle;
			this.currentType = "_common";
		} else if (localName.equals(this.purchaseButtonTag)) {
			this.currentElement = ElementType.purchaseButton;
		} else if (localName.equals(this.supportButtonTag)) {
			this.currentElement = ElementType.supportButton;
		} else if (localName.equals(this.authMessageTag)) {
			this.currentElement = ElementType.authMessage;
		} else if (localName.equals(this.licenseIdTag)) {
			this.currentElement = ElementType.licenseid;
		} else if (localName.equals(this.userIdTag)) {
			this.currentElement = ElementType.userid;
		} else if (localName.equals(this.passwordTag)) {
			this.currentElement = ElementType.password;
		}
	}

}
