/*
 * Reads a license auth URL reply into a LicenseAuthURLResponse, which the constructor creates
 * after storing the session key. On each closed element, element2Object takes the collected text.
 * The authurlbeforeissue value becomes the auth URL, and result and description pass checkEmpty,
 * with description parsed as an integer. The iv and encrypteddata values are stored, and each is
 * followed by a parseCore call with this parser and the session key.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.xml;

import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.LicenseAuthURLResponse;

/**
 * ライセンス購入URL取得XMLパーサクラス
 */
public class LicenseAuthURLParser extends CypherXmlParser {
	private final String TAG_RESULT = "result";
	private final String TAG_DESCRIPTION = "description";
	private final String TAG_IV = "iv";
	private final String TAG_ENCRYPTED_DATA = "encrypteddata";
	private byte[] sessionkey;
	private final String TAG_AUTH_BEFORE_ISSUE = "authurlbeforeissue";

	public LicenseAuthURLParser(byte[] key) {
		this.sessionkey = key;
		parseResult = new LicenseAuthURLResponse();
	}

	/**
	 * 蓄積要素に対して列挙された場合
	 */
	protected void element2Object(String qName) {
		// Holds the text accumulated for the element now closing; it is read once and routed by
		// tag name.
		String strTemp = this.elementValue.toString();

		// The auth URL is stored without an empty check, unlike result and description.
		if (qName.equals(TAG_AUTH_BEFORE_ISSUE)) {
			((LicenseAuthURLResponse) (this.parseResult)).setAuthURL(strTemp);
		} else if (qName.equals(TAG_RESULT)) {
			// 処理結果
			this.checkEmpty(strTemp, TAG_RESULT);
			((LicenseAuthURLResponse) (this.parseResult)).setResult(strTemp);
		} else if (qName.equals(TAG_DESCRIPTION)) {
			// 処理結果の詳細
			this.checkEmpty(strTemp, TAG_DESCRIPTION);
			((LicenseAuthURLResponse) (this.parseResult)).setDescription(this
					.parseInt(strTemp));
		} else if (qName.equals(TAG_IV)) {
			// IV
			((LicenseAuthURLResponse) (this.parseResult)).setIv(strTemp);
			((LicenseAuthURLResponse) (this.parseResult)).parseCore(this,
					this.sessionkey);
		} else if (qName.equals(TAG_ENCRYPTED_DATA)) {
			// 暗号化データ
			((LicenseAuthURLResponse) (this.parseResult))
					.setEncryptedData(strTemp);
			((LicenseAuthURLResponse) (this.parseResult)).parseCore(this,
					this.sessionkey);
		}

	}
}
