/*
 * Fills a DeviceIdResponse from a device id reply. The constructor stores the session key and
 * seeds the response with the caller's own device id. element2Object then copies each closing
 * element's text by tag name, passing device id, revision, result and description through
 * checkEmpty first. The iv and encrypteddata tags each hand this parser and the session key to the
 * response's parseCore, so parseCore is called once after each of those two values arrives,
 * whichever comes first.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.xml;

import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.LicenseeDeviceTag;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.DeviceIdResponse;

public class DeviceIdParser extends CypherXmlParser {
	private final static String TAG_DEVICE_ID = "deviceid";
	private final static String TAG_ARIAS = "alias";
	private final static String TAG_REVISION = "revision";
	private final static String TAG_RESULT = "result";
	private final static String TAG_DESCRIPTION = "description";
	private final static String TAG_IV = "iv";
	private final static String TAG_ENCRYPTED_DATA = "encrypteddata";

	/**
	 * Only the reference is stored; the same array is passed to every parseCore call.
	 */
	private byte[] sessionkey;
	// テンポラリ
	private LicenseeDeviceTag tmpDeviceTag;

	public DeviceIdParser(byte[] key, String myDeviceId) {
		this.sessionkey = key;
		parseResult = new DeviceIdResponse(myDeviceId);
	}

	/**
	 * 蓄積要素に対して列挙された場合
	 */
	protected void element2Object(String qName) {
		String strTemp = this.elementValue.toString();

		// Tag names are compared exactly and case-sensitively with equals, and an unknown tag
		// changes nothing.
		if (qName.equals(TAG_DEVICE_ID)) {
			// デバイスID
			this.checkEmpty(strTemp, TAG_DEVICE_ID);
			((DeviceIdResponse) (this.parseResult)).setDeviceId(strTemp);
		} else if (qName.equals(TAG_ARIAS)) {
			// エイリアス
			((DeviceIdResponse) (this.parseResult)).setAlias(strTemp);
		} else if (qName.equals(TAG_REVISION)) {
			// リビジョン
			this.checkEmpty(strTemp, TAG_REVISION);
			((DeviceIdResponse) (this.parseResult)).setRevision(strTemp);
		} else if (qName.equals(TAG_RESULT)) {
			// 処理結果
			this.checkEmpty(strTemp, TAG_RESULT);
			((DeviceIdResponse) (this.parseResult)).setResult(strTemp);
		} else if (qName.equals(TAG_DESCRIPTION)) {
			// 処理結果の詳細
			this.checkEmpty(strTemp, TAG_DESCRIPTION);
			((DeviceIdResponse) (this.parseResult)).setDescription(this
					.parseInt(strTemp));
		} else if (qName.equals(TAG_IV)) {
			// IV
			((DeviceIdResponse) (this.parseResult)).setIv(strTemp);
			((DeviceIdResponse) (this.parseResult)).parseCore(this,
					this.sessionkey);
		} else if (qName.equals(TAG_ENCRYPTED_DATA)) {
			// 暗号化データ
			((DeviceIdResponse) (this.parseResult)).setEncryptedData(strTemp);
			((DeviceIdResponse) (this.parseResult)).parseCore(this,
					this.sessionkey);

		}
	}
}
