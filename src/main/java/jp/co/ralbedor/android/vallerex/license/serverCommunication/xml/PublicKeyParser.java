/*
 * Reads the licensor public key reply into a PublicKeyResponse created by the no-argument
 * constructor. Unlike the parsers in this package that hold a session key, it keeps no key and
 * never calls parseCore; the encrypteddata text is simply stored on the response. element2Object
 * routes each closed element's text by tag name, converting key length, service flags and hardware
 * info with parseInt. Only the public key is passed through checkEmpty.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.xml;

import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.PublicKeyResponse;

/**
 * ライセンサー公開鍵取得XMLパーサクラス
 */
public class PublicKeyParser extends CypherXmlParser {
	private final static String TAG_RESULT = "result";
	private final static String TAG_DESCRIPTION = "description";

	private final static String TAG_SERVICE_INFO = "serviceinfo";
	private final static String TAG_SERVICE_ID = "serviceid";
	private final static String TAG_PUBLIC_KEY = "publickey";
	private final static String TAG_ALGORITHM = "algorithm";
	private final static String TAG_KEY_LENGTH = "keylength";
	private final static String TAG_MODE = "mode";
	private final static String TAG_SERVICE_FLAGS = "serviceflags";
	private final static String TAG_HARDWARE_INFO = "hardwareinfo";
	private final static String TAG_VERSION = "version";
	private final static String TAG_ENCRYPTEDDATE = "encrypteddata";



	public PublicKeyParser() {
		parseResult = new PublicKeyResponse();
	}

	/**
	 * 蓄積要素に対して列挙された場合
	 */
	protected void element2Object(String qName) {
		// Result and description are stored without checkEmpty. Description goes through
		// Integer.valueOf, which throws NumberFormatException on empty or non-numeric text such as
		// "" or "1a".
		String strTemp = this.elementValue.toString();

		// serviceinfo is a wrapper element; its closing tag matches this empty branch, so its text
		// is ignored.
		if (qName.equals(TAG_SERVICE_INFO)) {
			// サービス情報
		} else if (qName.equals(TAG_SERVICE_ID)) {
			// サービスID
			((PublicKeyResponse) (this.parseResult)).setServiceId(strTemp);
		} else if (qName.equals(TAG_PUBLIC_KEY)) {
			// 公開鍵
			this.checkEmpty(strTemp, TAG_PUBLIC_KEY);
			((PublicKeyResponse) (this.parseResult)).setPublicKey(strTemp);
		} else if (qName.equals(TAG_ALGORITHM)) {
			// アルゴリズム
			((PublicKeyResponse) (this.parseResult)).setAlgorithm(strTemp);
		} else if (qName.equals(TAG_KEY_LENGTH)) {
			// 鍵長
			((PublicKeyResponse) (this.parseResult))
					.setKeyLength(this.parseInt(strTemp));
		} else if (qName.equals(TAG_MODE)) {
			// モード
			((PublicKeyResponse) (this.parseResult)).setMode(strTemp);
		} else if (qName.equals(TAG_SERVICE_FLAGS)) {
			// サービスフラグ
			((PublicKeyResponse) (this.parseResult))
					.setServiceFlags(this.parseInt(strTemp));
		} else if (qName.equals(TAG_HARDWARE_INFO)) {
			// ハードウェア情報
			((PublicKeyResponse) (this.parseResult))
					.setHardwareInfo(this.parseInt(strTemp));
		} else if (qName.equals(TAG_RESULT)) {
			// 処理結果
			((PublicKeyResponse) (this.parseResult)).setResult(strTemp);
		} else if (qName.equals(TAG_DESCRIPTION)) {
			// 処理結果の詳細
			((PublicKeyResponse) (this.parseResult)).setDescription(Integer
					.valueOf(strTemp));
		} else if (qName.equals(TAG_VERSION)) {
			((PublicKeyResponse)(this.parseResult)).setVersion(strTemp);
		} else if (qName.equals(TAG_ENCRYPTEDDATE)) {
			((PublicKeyResponse)(this.parseResult)).setEncrypteddata(strTemp);
		}
	}


}
