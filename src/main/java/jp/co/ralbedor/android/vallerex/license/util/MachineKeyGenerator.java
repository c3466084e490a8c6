/*
 * Derives a license machine key from one device identifier (Android ID, Wi-Fi MAC address or the
 * telephony subscriber ID) by reversing and uppercasing it and hashing it through CryptoJni.
 * getMachineKey hashes the requested identifier with SHA-224 and a "nonalias" prefix into the
 * shared static key. getOldMachineKey and getOldMachineKeyString use SHA-256 with no prefix, and
 * getOldMachineKey picks the first usable identifier and caches it in oldKey. Permission checks
 * gate the MAC and subscriber reads, and every read relies on ValleRexManager's application
 * context. Both key objects are static and shared by all callers, so each call overwrites or
 * reuses their fields.
 */
package jp.co.ralbedor.android.vallerex.license.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.ralbedor.android.vallerex.AccessCode;
import jp.co.ralbedor.android.vallerex.ValleRexManager;
import jp.co.ralbedor.android.vallerex.crypto.CryptoJni;
import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.MachineKey;

/**
 * マシンキー作成ジェネレータクラス
 */
public class MachineKeyGenerator {

	/**
	 * Set by setActivity, which keeps only the first non-null value it is given.
	 */
	public static Activity act;

	/**
	 * Prepended to every SHA-224 key from transformMachineId; old-style SHA-256 keys carry no
	 * prefix.
	 */
	public static final String NONALIAS_PREFIX = "nonalias";

	// マシンキー
	public static MachineKey key = new MachineKey();

	// マシンキー(旧バージョン用)
	public static MachineKey oldKey = new MachineKey();

	/**
	 * マシンキーを取得する。
	 *
	 * @param type
	 *            取得するマシンキー種別
	 * @return マシンキー
	 */
	public static MachineKey getMachineKey(MachineKey.MachineKeyType type)
			throws LicenseException {

		// Only a SecurityException from the identifier reads is converted, into LicenseException
		// 1210 with the file-operation message.
		try{
			if (type.equals(MachineKey.MachineKeyType.ANDROID_ID)) {
				String id = getAndroidId();
				// A null or empty id leaves key untouched, so it keeps whatever an earlier call
				// stored, possibly of another type.
				if ((id != null) && (id.length() != 0)) {
					key.setKey(transformMachineId(id));
					key.setType(MachineKey.MachineKeyType.ANDROID_ID);
				}
			} else if (type.equals(MachineKey.MachineKeyType.MAC_ADRESS)) {
				// MAC reads need ACCESS_WIFI_STATE; without it the key is returned unchanged.
				if (hasPermissionOf("android.permission.ACCESS_WIFI_STATE")) {
					String id = getMacAdress();
					if ((id != null) && (id.length() != 0)) {
						key.setKey(transformMachineId(id));
						key.setType(MachineKey.MachineKeyType.MAC_ADRESS);
					}
				}
			} else if (type.equals(MachineKey.MachineKeyType.SERIAL_NUMBER)) {
				// Subscriber-ID reads need READ_PHONE_STATE, which hasPermissionOfReadPhoneState
				// always refuses from Android 10 on.
				if (hasPermissionOfReadPhoneState()) {
					String id = getSerialNumber();
					if ((id != null) && (id.length() != 0)) {
						key.setKey(transformMachineId(id));
						key.setType(MachineKey.MachineKeyType.SERIAL_NUMBER);
					}
				}
			}
		}catch(SecurityException ex){
			ex.printStackTrace();
			throw new LicenseException(1210,PropertiesUtil.getString("LI_FILE_SERVICE_FILE_OPERATION_FAILED"),ex);
		}

		// The same static instance is returned on every call, so callers holding it see later
		// overwrites.
		return key;
	}

	/**
	 * 旧バージョン用のマシンキーを作成する。 キーは以下の優先順位で選択する。
	 * 1.設定でシリアル番号許可 2.設定でMACアドレス許可 3.設定でAndroidID許可
	 *
	 * @return 旧バージョン用マシンキー
	 */
	public static MachineKey getOldMachineKey() throws LicenseException {

		// Once a key has been found it stays cached: its type is no longer NONE, and the lookup
		// below is skipped.
		if (oldKey.getType() != MachineKey.MachineKeyType.NONE) {
			return oldKey;
		}

		try{
			if ( hasPermissionOfReadPhoneState() ) {
				// Hardware kind 1 or 3 allows the subscriber ID, and kind 2 or 3 allows the MAC
				// below, so kind 3 tries both in that order.
				if ( (ValleRexManager.getHardwareKind() == 1) ||
						(ValleRexManager.getHardwareKind() == 3) ) {
					String serialNo = getSerialNumber();
					if ((serialNo != null) && (serialNo.length() > 0)) {
						oldKey.setKey(transformOldMachineId(serialNo));
						oldKey.setType(MachineKey.MachineKeyType.SERIAL_NUMBER);
						return oldKey;
					}
				}
			}

			if ( hasPermissionOf("android.permission.ACCESS_WIFI_STATE") ) {
				if ( (ValleRexManager.getHardwareKind() == 2) ||
						(ValleRexManager.getHardwareKind() == 3) ) {
					String macAddress = getMacAdress();
					if ((macAddress != null) && (macAddress.length() > 0)) {
						oldKey.setKey(transformOldMachineId(macAddress));
						oldKey.setType(MachineKey.MachineKeyType.MAC_ADRESS);
						return oldKey;
					}
				}
			}

			// Android ID comes last and is used only when fallsBackToAndroidId approves the
			// device.
			if ( fallsBackToAndroidId() ) {
				String androidId = getAndroidId();
				if ((androidId != null) && (androidId.length() > 0)) {
					oldKey.setKey(transformOldMachineId(androidId));
					oldKey.setType(MachineKey.MachineKeyType.ANDROID_ID);
					return oldKey;
				}
			}
		}catch(SecurityException ex){
			ex.printStackTrace();
			throw new LicenseException(1210,PropertiesUtil.getString("LI_FILE_SERVICE_FILE_OPERATION_FAILED"),ex);
		}

		// every id is invalid(null or "");
		return oldKey;
	}

	/**
	 * マシンキー変換利用バージョン用
	 *
	 * @param type マシンキー種別
	 * @return マシンキー
	 */
	public static String getOldMachineKeyString(final MachineKey.MachineKeyType type) {

		// Unlike getOldMachineKey, this neither caches nor checks hardware kind, and it leaves
		// oldKey alone; an unmatched type or a refused permission returns "".
		String key = "";
		if (MachineKey.MachineKeyType.MAC_ADRESS.equals(type) && hasPermissionOf("android.permission.ACCESS_WIFI_STATE")) {
			key = getMacAdress();
		} else if (MachineKey.MachineKeyType.SERIAL_NUMBER.equals(type) && hasPermissionOfReadPhoneState()) {
			key = getSerialNumber();
		} else if (MachineKey.MachineKeyType.ANDROID_ID.equals(type)) {
			key = getAndroidId();
		}

		// A null or empty identifier is returned as is, without hashing, so the result can be
		// null.
		if ((key != null) && (key.length() > 0)) {
			key = transformOldMachineId(key);
		}

		return key;
	}

	/**
	 * ライセンスファイル管理プロバイダならびに旧バージョンでマシンキー作成時に利用
	 */
	private static String transformOldMachineId(String machineId) {
		// Example: "ab:cd" reverses to "dc:ba" and uppercases to "DC:BA" before hashing, so the
		// same identifier always yields the same key.
		String targetId = new StringBuilder(machineId).reverse().toString()
				.toUpperCase();

		CryptoJni crypto = new CryptoJni();
		// SHA-256 with no cipher mode, key or IV; LicenseUtil turns the digest bytes into the
		// returned string.
		byte[] ret = crypto.encryptData(CryptoJni.CryptoAlgorithm.eSHA256,
				CryptoJni.CipherMode.nothing, targetId.getBytes(),
				null, null);
		String retStr = LicenseUtil.convertBytesToString(ret);
		return retStr;
	}

	private static String transformMachineId(String machineId) {
		String targetId = new StringBuilder(machineId).reverse()
				.toString().toUpperCase();

		CryptoJni crypto = new CryptoJni();
		// Same reversal as transformOldMachineId, but with SHA-224 and the prefix, so the two
		// schemes produce different strings for one identifier.
		byte[] ret = crypto.encryptData(CryptoJni.CryptoAlgorithm.eSHA224,
				CryptoJni.CipherMode.nothing, targetId.getBytes(),
				null, null);
		String retStr = LicenseUtil.convertBytesToString(ret);
		return NONALIAS_PREFIX + retStr;
	}

	/**
	 * Checks the install-time grant first, then the app-op for the permission on Android 6.0 and
	 * later; ACCESS_WIFI_STATE skips the app-op step.
	 */
	public static boolean hasPermissionOf(String permission) {
		Context context = ValleRexManager.getApplicationContext();
		int perm = context.getPackageManager().checkPermission(permission,
				context.getPackageName());

		// 権限エラーは検査対象外
		if (perm == PackageManager.PERMISSION_DENIED) {
			return false;
		}

		// API 23(Android 6.0)未満なら無条件でtrue
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}

		// Access Wifi State は ap-ops によるチェックを行わず無条件でtrue
		if ("android.permission.ACCESS_WIFI_STATE".equals(permission)) {
			return true;
		}

		// API 23(Android 6.0) から追加された ap-ops 取得によるチェックを行う
		AppOpsManager manager = (AppOpsManager) context.getSystemService(AppOpsManager.class);
		String op = AppOpsManager.permissionToOp(permission);

		// 実行アプリのパッケージ名で権限確認を行い、AppOpsManager.MODE_ALLOWED 以外は不許可とする
		int allowed = manager.noteProxyOp(op, context.getPackageName());
		if ( allowed != AppOpsManager.MODE_ALLOWED ) {
			return false;
		}

		return true;
	}

	/**
	 * 「READ_PHONE_STATE」の権限有無を確認する。Android 10 以降では常に false を返す。
	 */
	public static boolean hasPermissionOfReadPhoneState(){
		// Android 10 以降なら無条件でfalse
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return false;
		}

		return hasPermissionOf("android.permission.READ_PHONE_STATE");
	}

	/**
	 * ライセンスファイル取得用のAndroidIDを取得する。
	 *
	 * @return マシンキー
	 */
	public static String getAndroidId() {
		String ret = "";

		Context context = ValleRexManager.getApplicationContext();

		// Without a context the method returns ""; Settings.Secure.getString can itself return
		// null.
		if (context != null) {
			ret = android.provider.Settings.Secure.getString(context
					.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		}

		return ret;
	}

	/**
	 * ライセンスファイル取得用のMACアドレスを取得する。
	 *
	 * @return マシンキー
	 */
	public static String getMacAdress() {

		String ret = "";

		// Android 5.1以前(デバイスバージョン)の場合、
		// WifiInfoのgetMacAddress取得で取得する。
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			ret = getMacAdressFromWiFiInfo();
		} else {
			// Android 6.0以降(デバイスバージョン)の場合、
			// sysfs から取得する。
			ret = getMacAdressFromSysfs();
		}

		return ret;
	}

	/**
	 * ライセンスファイル取得用のシリアル番号を取得する。
	 *
	 * @return マシンキー
	 */
	public static String getSerialNumber() {
		// 加入者IDを取得
		String ret = "";

		Context context = ValleRexManager.getApplicationContext();

		if (context != null) {
			String p_serv = Context.TELEPHONY_SERVICE;
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(p_serv);
			// This is the subscriber ID, not a hardware serial, and it can be null when
			// unavailable.
			ret = tm.getSubscriberId();
		}

		return ret;
	}

	/**
	 * ライセンスファイル取得用のMACアドレスを取得する。
	 * Android6以降では sysFs 読み込みにする。
	 *
	 * @return マシンキー
	 */
	private static String getMacAdressFromSysfs() {
	    // From sysFS
	    // Built-in wlan interface address file
	    File file = getSysfsOfWiFiInterface();
	    if (file == null) {
	        return null;
	    }

	    FileInputStream in  = null;
	    InputStreamReader reader = null;
	    BufferedReader buf = null;
	    try
	    {
	        in  = new FileInputStream(file);
	        reader = new InputStreamReader(in, "UTF-8");
	        buf = new BufferedReader(reader);

	        // Only the first line is read; if the file is empty, readLine gives null, the matcher
	        // throws, and the catch below turns that into a null result.
	        String address = buf.readLine();

	        // FORMAT : [00:05:4e:40:74:a8]
	        Pattern p = Pattern.compile("^([0-9A-Fa-f]{2}[:]){5}[0-9A-Fa-f]{2}$");
	        Matcher m = p.matcher(address);
	        if (m.find()) {
	            // This one specific address is rejected and treated as no address.
	            if ("02:00:00:00:00:00".equals(address)) {
	                return null;
	            } else {
	                return address;
	            }
	        }
	    }
	    catch (Exception e)
	    {
	        // do nothing
	    } finally {
	    	// Each stream is closed separately and close errors are ignored, so a failure on one
	    	// still lets the others close.
	    	if ( in != null ) {
	    		try {
					in.close();
				} catch (IOException e) {
				}
	    	}
	    	if ( reader != null ) {
	    		try {
					reader.close();
				} catch (IOException e) {
				}
	    	}
	    	if ( buf != null ) {
	    		try {
					buf.close();
				} catch (IOException e) {
				}
	    	}
	    }

	    return null;
	}

	private static File getSysfsOfWiFiInterface() {

	    // Get from SystemProperties
	    File f = null;
	    try {
	        // The interface name is looked up through reflection; any failure leaves f null and
	        // falls through to wlan0.
	        Class<?> c = Class.forName("android.os.SystemProperties");
	        Method m = c.getMethod("get", String.class);
	        // get is static, so the receiver passed to invoke is ignored; the property value names
	        // the interface directory under /sys/class/net.
	        String wifiDev = (String) m.invoke(c, "wifi.interface");
	        f = new File("/sys/class/net/" + wifiDev + "/address");
	    }
	    catch (Exception e) {
	    }

	    // If can not read above, try to read default file
	    if ((f == null) || (!f.canRead())) {
	        f = new File("/sys/class/net/wlan0/address");
	        if (!f.canRead()) {
	            return null;
	        }
	    }
	    return f;
	}

	/**
	 * ライセンスファイル取得用のMACアドレスを取得する。
	 * WifiManager#getConnectionInfo().getMacAddress()で取得する。
	 *
	 * @return マシンキー
	 */
	private static String getMacAdressFromWiFiInfo() {
		String ret = "";

		Context context = ValleRexManager.getApplicationContext();

		if (context != null) {
			WifiManager mWifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			// マックアドレスを取得する
			WifiInfo info = mWifiManager.getConnectionInfo();
			ret = info.getMacAddress();
		}
		return ret;
	}

	// ライセンス取得が可能なActivityをセットする
	public static void setActivity(Activity Act) {
		// Only the first non-null activity is kept; a null argument leaves the slot open for a
		// later call.
		if( act == null ) {
			act = Act;
		}
	}

	/**
	 * AndroidIDを利用してライセンスの発行を許可する端末か判定する。
	 *
	 * @return true=許可 false=不許可
	 */
	private static boolean fallsBackToAndroidId() {
		// 利用するマシンキーはシリアル番号 or MACアドレス or android ID の順番
		// 但し端末仕様によって利用できないことがあるので、下記の判定で行う

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}

		AccessCode accessCode = AccessCode.getInstance();
		// The two service IDs are compared as given: the device qualifies when the first is not
		// usable and the second is.
		if (!accessCode.isServiceIdUsable("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF")
				&& accessCode.isServiceIdUsable("773A914F-A23C-4087-9DF3-4BAF6EEFD87E")) {
			return true;
		}

		// Android 10 未満で READ_PHONE_STATE 権限がある場合のみ使用する
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			Context context = ValleRexManager.getApplicationContext();
			if (context.getPackageManager().checkPermission("android.permission.READ_PHONE_STATE",
					context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		}

		return false;
	}

}
