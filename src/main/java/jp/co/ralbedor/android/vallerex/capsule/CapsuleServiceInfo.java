package jp.co.ralbedor.android.vallerex.capsule;

import java.util.HashMap;
import java.util.Map;

/**
 * サービス情報。カプセルのサービス情報領域の文字列を ID ごとに保持する。
 * 1: service name, 3: purchase URL, 4: licence server URL, 6: support URL, 7: message,
 * 8/9: button captions, 10: id caption, 11: password caption, 13: custom dialog XML, 22: login URL.
 * The engine fills the entries when it reads a capsule; an object made by the app starts empty.
 */
public class CapsuleServiceInfo {

	/** ID -> 文字列 */
	private final Map<Integer, String> infoStrings = new HashMap<Integer, String>();

	public CapsuleServiceInfo() {
	}

	/**
	 * @param id 情報ID
	 * @return 文字列。未設定の場合は null
	 */
	public String getInfoStringWithId(int id) {
		synchronized (infoStrings) {
			return infoStrings.get(id);
		}
	}

	/**
	 * 別のサービス情報の値で更新する。other にある ID だけが上書きされる。
	 * @param other 読み込んだサービス情報
	 */
	public void updateWith(CapsuleServiceInfo other) {
		if (other == null || other == this) {
			return;
		}
		Map<Integer, String> copy;
		synchronized (other.infoStrings) {
			copy = new HashMap<Integer, String>(other.infoStrings);
		}
		synchronized (infoStrings) {
			infoStrings.putAll(copy);
		}
	}
}
