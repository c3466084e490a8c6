/*
 * Parses a license confirmation reply that carries only result and description. Both are stored
 * into a LicenseConfirmResponse built by the constructor, and description is converted with
 * parseInt.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.xml;

import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.LicenseConfirmResponse;

/**
 * ライセンス発行確認XMLパーサクラス
 */
public class LicenseConfirmParser extends CypherXmlParser {
	private final String TAG_RESULT = "result";
	private final String TAG_DESCRIPTION = "description";

	public LicenseConfirmParser() {
		this.parseResult = new LicenseConfirmResponse();
	}

	/**
	 * 蓄積要素に対して列挙された場合
	 */
	protected void element2Object(String qName) {
		String strTemp = this.elementValue.toString();

		// Each value is passed to checkEmpty with its tag name before it is stored, and any other
		// element is ignored.
		if (qName.equals(TAG_RESULT)) {
			this.checkEmpty(strTemp, TAG_RESULT);
			((LicenseConfirmResponse) (this.parseResult)).setResult(strTemp);
		} else if (qName.equals(TAG_DESCRIPTION)) {
			this.checkEmpty(strTemp, TAG_DESCRIPTION);
			((LicenseConfirmResponse) (this.parseResult)).setDescription(this
					.parseInt(strTemp));
		}
	}

}
