/*
 * Fills a ServiceInfoResponse from a service info reply, using the session key given to the
 * constructor. element2Object takes the text gathered for each closing element and stores it by
 * tag name. Server time goes through parseDate; service flags, hardware info and description go
 * through parseInt; the rest are kept as strings. Service id, name and key, result and description
 * must pass checkEmpty. The iv and encrypteddata values are stored, and each is followed by a
 * parseCore call with this parser and the session key, so parseCore runs once per value whichever
 * comes first.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.xml;

import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.ServiceInfoResponse;

/**
 * サービス情報取得XMLパーサクラス
 */
public class ServiceInfoParser extends CypherXmlParser {
	private final String TAG_RESULT = "result";
	private final String TAG_DESCRIPTION = "description";
	private final String TAG_IV = "iv";
	private final String TAG_ENCRYPTED_DATA = "encrypteddata";
	private final String TAG_SERVER_TIME = "servertime";
	private final String TAG_SERVICE_INFO = "serviceinfo";
	private final String TAG_SERVICE_ID = "serviceid";
	private final String TAG_SERVICE_NAME = "servicename";
	private final String TAG_SERVICE_KEY = "servicekey";
	private final String TAG_SERVICE_FLAGS = "serviceflags";
	private final String TAG_HARDWARE_INFO = "hardwareinfo";
	private final String TAG_ALGORITHM = "algorithm";
	private final String TAG_MODE = "mode";
	/**
	 * Only the reference is stored; it is passed unchanged to every parseCore call.
	 */
	private byte[] sessionkey;

	public ServiceInfoParser(byte[] key) {
		this.sessionkey = key;
		parseResult = new ServiceInfoResponse();
	}

	/**
	 * Called with the name of the element that just closed. The serviceinfo wrapper matches its
	 * own empty branch, so its accumulated text is discarded.
	 */
	protected void element2Object(String qName) {
		// Unlisted tags are ignored, and algorithm and mode are stored as given, even when empty.
		String strTemp = this.elementValue.toString();
		if (qName.equals(TAG_SERVICE_INFO)) {
			// 処理なし
		} else if (qName.equals(TAG_SERVER_TIME)) {
			// サーバー時間
			((ServiceInfoResponse) (this.parseResult))
					.setServerTime(this.parseDate(strTemp));
		} else if (qName.equals(TAG_SERVICE_ID)) {
			// サービスID
			this.checkEmpty(strTemp, TAG_SERVICE_ID);
			((ServiceInfoResponse) (this.parseResult)).setServiceId(strTemp);
		} else if (qName.equals(TAG_SERVICE_NAME)) {
			// サービス名
			this.checkEmpty(strTemp, TAG_SERVICE_NAME);
			((ServiceInfoResponse) (this.parseResult)).setServiceName(strTemp);
		} else if (qName.equals(TAG_SERVICE_KEY)) {
			// サービス鍵
			this.checkEmpty(strTemp, TAG_SERVICE_KEY);
			((ServiceInfoResponse) (this.parseResult)).setServiceKey(strTemp);
		} else if (qName.equals(TAG_SERVICE_FLAGS)) {
			// サービスフラグ
			((ServiceInfoResponse) (this.parseResult))
					.setServiceFlags(this.parseInt(strTemp));
		} else if (qName.equals(TAG_HARDWARE_INFO)) {
			// ハードウェア
			((ServiceInfoResponse) (this.parseResult))
					.setHardwareInfo(this.parseInt(strTemp));
		} else if (qName.equals(TAG_ALGORITHM)) {
			// アルゴリズム
			((ServiceInfoResponse) (this.parseResult)).setAlgorithm(strTemp);
		} else if (qName.equals(TAG_MODE)) {
			// モード
			((ServiceInfoResponse) (this.parseResult)).setMode(strTemp);
		} else if (qName.equals(TAG_RESULT)) {
			// 処理結果
			this.checkEmpty(strTemp, TAG_RESULT);
			((ServiceInfoResponse) (this.parseResult)).setResult(strTemp);
		} else if (qName.equals(TAG_DESCRIPTION)) {
			// 処理結果の詳細
			this.checkEmpty(strTemp, TAG_DESCRIPTION);
			((ServiceInfoResponse) (this.parseResult))
					.setDescription(this.parseInt(strTemp));
		} else if (qName.equals(TAG_IV)) {
			// IV
			((ServiceInfoResponse) (this.parseResult)).setIv(strTemp);
			((ServiceInfoResponse) (this.parseResult)).parseCore(this,
					this.sessionkey);
		} else if (qName.equals(TAG_ENCRYPTED_DATA)) {
			// 暗号化データ
			((ServiceInfoResponse) (this.parseResult))
					.setEncryptedData(strTemp);
			((ServiceInfoResponse) (this.parseResult)).parseCore(this,
					this.sessionkey);
		}
	}
}
