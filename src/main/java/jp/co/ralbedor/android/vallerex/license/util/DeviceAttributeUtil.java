/*
 * Gathers device and app attributes: hardware and OS strings, package version data, and device
 * identifiers. Each identifier getter first gates on a permission check or an empty check,
 * returning null when it fails, and otherwise passes the raw value through createSha1Hmac, keyed
 * by getAppName, so only an uppercase hex digest comes back. Every package-based call reads the
 * context from ValleRexManager.getApplicationContext, so that context must already be set.
 * Subclasses that override getAppName change the HMAC key and so every hashed identifier.
 */
package jp.co.ralbedor.android.vallerex.license.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import jp.co.ralbedor.android.vallerex.AccessCode;
import jp.co.ralbedor.android.vallerex.ValleRexManager;
import jp.co.ralbedor.android.vallerex.crypto.CryptoJni;
import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.MachineKey;
import jp.co.ralbedor.android.vallerex.license.manager.MachineKeyManager;

public class DeviceAttributeUtil {
	
	/**
	 * The package name from getAppName is the HMAC key and the identifier is the data. The same
	 * device therefore yields different values under different package names. A null result from
	 * the native call gives null, and otherwise two hex characters per byte.
	 */
	private String createSha1Hmac(String macId){
		String appName = getAppName();
		
		CryptoJni cryptoJni = new CryptoJni();
		byte[] hmac = null;
		try {
			hmac = cryptoJni.createHMAC(CryptoJni.Algorithm.eSHA1, appName.getBytes("UTF-8"), macId.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {

		}
		if(null == hmac){
			return null;
		}

		return LicenseUtil.convertBytesToString(hmac).toUpperCase();
	}

	/**
	 * デバイスマシンタイプ  
	 */
	public static String getModel() {

		String hardware;
		try {
			// HARDWARE is read by reflection; on any failure the field becomes "sdk_" plus the API
			// level, e.g. "sdk_19" on API 19.
			hardware = (String) Build.class.getField("HARDWARE").get(null);
		} catch (Exception ignored) {
			hardware = "sdk_" + Build.VERSION.SDK_INT;
		}
	
		return tsv(Build.MODEL, Build.PRODUCT, Build.MANUFACTURER, hardware);
	}

	/**
	 * アプリがパーミッションを宣言し、かつ許可されているか
	 */
	private boolean hasPermissionOf(String permissionName) {
		// Returns false when the package cannot be found, requests no permissions, or does not
		// declare permissionName. Only a declared permission reaches
		// MachineKeyGenerator.hasPermissionOf for the final answer.
		Context context = ValleRexManager.getApplicationContext();

		PackageManager pm = context.getPackageManager();
		PackageInfo info;
		try {
			info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
		} catch (NameNotFoundException e) {
			return false;
		}
		if(null == info.requestedPermissions){
			return false;
		}
		for (String permission : info.requestedPermissions) {
			if (permissionName.equals(permission)) {
				return MachineKeyGenerator.hasPermissionOf(permissionName);
			}
		}
		return false;
	}

	/**
	 * TSV (Tab Separated Values) format
	 */
	private static String tsv(final String head, final String... others) {
		// Fields are joined with " \t ", e.g. ("M","P","X","H") gives "M \t P \t X \t H"; a null
		// later field is appended as the text "null".
		StringBuilder b = new StringBuilder(untab(head));
		for (String other : others) {
			b.append(" \t ").append(untab(other));
		}
		return b.toString();
	}

	private static String untab(final String item) {
		// Tabs inside a field become spaces so they cannot be mistaken for separators.
		return item == null? null : item.replace('\t', ' ');
	}
	
	/**
	 * Wi-Fi(MAC adress)取得
	 * パーミッションがない場合はnullが返る
	 */
	public String getMacAddress(){
		
		if(!hasPermissionOf(Manifest.permission.ACCESS_WIFI_STATE)) {
			return null;
		}
		String macId = null;
		// A SecurityException is treated like an absent address and yields null.
		try {
			macId = MachineKeyGenerator.getMacAdress();
		} catch (SecurityException e) {
		}
		if (LicenseUtil.isStringNullOrEmpty(macId)) {
			return null;
		}
		
		return createSha1Hmac(macId);
	}
	
	/**
	 * Android ID 取得
	 */
	public String getAndroidId(){
		String androidId = MachineKeyGenerator.getAndroidId();
		if(LicenseUtil.isStringNullOrEmpty(androidId)){
			return null;
		}
		
		return createSha1Hmac(androidId);
	}
	
	/**
	 * パーミッションが必要
	 * IMEI (端末識別番号) 取得
	 */
	public String getImei(){
		
		// This gate is always false from API 29, so the method returns null there without touching
		// TelephonyManager.
		if(!hasPermissionOfReadPhoneState()){
			return null;
		}
	
		TelephonyManager telephonyManager = (TelephonyManager) ValleRexManager.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		if(LicenseUtil.isStringNullOrEmpty(imei)){
			return null;
		}

		return createSha1Hmac(imei);
	}
	/**
	 * パーミッションが必要
	 * IMSI (契約者情報) を取得
	 */
	public String getImsi(){
	
		if(!hasPermissionOfReadPhoneState()){
			return null;
		}

		String serial = null;
		try{
			// Hashes the value from MachineKeyGenerator.getSerialNumber; a SecurityException or
			// empty value gives null.
			serial = MachineKeyGenerator.getSerialNumber();
		} catch (SecurityException e) {
		}
		if(LicenseUtil.isStringNullOrEmpty(serial)){
			return null;
		}

		return createSha1Hmac(serial);
	}
	
	/**
	 * エイリアス取得
	 */
	public String getAlias(String originalAlias){
		String maker = null;
		try {
			// A LicenseException leaves maker null, which skips both checks below and returns
			// null.
			maker = MachineKeyManager.getInstance().getMachineKeyIfExist(originalAlias);
		} catch (LicenseException e) {
		}
		
		// nonaliasで始まる場合はエイリアスなし
		if (maker != null && maker.startsWith("nonalias")) {
			return null;
		}
		
		// AliasがWi-Fi MACの場合、SerialNumberが取れればSerialNumberに補正する
		AccessCode accessCode = AccessCode.getInstance();
		// The stored key is replaced only when the service id equals this constant, the key equals
		// the old MAC-type key string, and the old machine key is of type SERIAL_NUMBER. In any
		// other case, or on LicenseException, the stored key is kept.
		if (accessCode.equalsServiceId("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF") && maker != null) {
			String oldMachineKeyStr = MachineKeyGenerator.getOldMachineKeyString(MachineKey.MachineKeyType.MAC_ADRESS);
			if (maker.equals(oldMachineKeyStr)) {
				try {
					MachineKey machineKey = MachineKeyGenerator.getOldMachineKey();
					if (MachineKey.MachineKeyType.SERIAL_NUMBER.equals(machineKey.getType())) {
						maker = machineKey.getKey();
					}
				} catch (LicenseException ignored) {}
			}
		}
		
		return maker;
	}
	
	/**
	 * アプリケーションのバージョン毎に一意な番号を取得
	 */
	public String getAppVerNumber(){

		Context context = ValleRexManager.getApplicationContext();
		PackageManager pm = context.getPackageManager();
		PackageInfo info;
		try {
			info = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			return null;
		}
		// versionCode is returned as a decimal string, e.g. 12 gives "12"; an unknown package
		// gives null.
		return Integer.toString(info.versionCode);
	}
	
	/**
	 * アプリケーションのバージョン
	 */
	public String getAppVerName(){

		Context context = ValleRexManager.getApplicationContext();
		PackageManager pm = context.getPackageManager();
		PackageInfo info;
		try {
			info = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			return null;
		}
		return info.versionName;
	}
	
	/**
	 * アプリケーションのパッケージ名
	 */
	public String getAppName(){
		Context context = ValleRexManager.getApplicationContext();
		String versionName = context.getPackageName();
		
		return versionName;
	}
	
	/**
	 * 機種の固有番号
	 */
	public String getSerial(){
		String serial;
		// Below API 26 Build.SERIAL is read directly. From 26 getSerial needs the phone-state
		// permission, which hasPermissionOfReadPhoneState never grants from API 29, so the result
		// there is null.
		if (Build.VERSION.SDK_INT < 26) {
			serial = Build.SERIAL;
		} else if(hasPermissionOfReadPhoneState()){
			serial = Build.getSerial();
		} else{
			serial = null;
		}
		if(LicenseUtil.isStringNullOrEmpty(serial)){
			return null;
		}
		
		return createSha1Hmac(serial);
	}
	
	/**
	 * eMMC ID
	 */
	public String getEmmc(){
		String emmcId = null;
		BufferedReader bufferedReader = null;
		try {
			// Only the first line of the CID file is used; any exception leaves emmcId null, and
			// the finally block closes the reader either way.
			bufferedReader = new BufferedReader(new FileReader("/sys/block/mmcblk0/device/cid"));
			emmcId = bufferedReader.readLine();
		}  catch (Exception ignored) {
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException ignored) {}
			}
		}
		if(LicenseUtil.isStringNullOrEmpty(emmcId)){
			return null;
		}

		return createSha1Hmac(emmcId);
	}

	/**
	 * OS ビルドバージョン
	 */
	public String getBuildVersion() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}
	
	/**
	 * デバイス CPUアーキテクチャ
	 */
	public String getCpu(){
	 if(Build.VERSION.SDK_INT < 21) {
			return Build.CPU_ABI;
		} else {
			// SUPPORTED_ABIS lists the preferred ABI first, matching the single CPU_ABI value used
			// below API 21.
			return Build.SUPPORTED_ABIS[0];
		}
	}
	
	/**
	 * ライブラリ名
	 */
	public String getLibraryName() {
		return "CypherGuard SDK";
	}

	/**
	 * ライブラリバージョン
	 */
	public String getLibraryVersion(){
		return ValleRexManager.getVersion();
	}
	
	/** 
	 * READ_PHONE_STATE パーミッションの有無 (API 29以上は常にfalse)
	 */
	public boolean hasPermissionOfReadPhoneState(){
		// getImei, getImsi and getSerial all rely on this, so from API 29 each of them returns
		// null.
		if(Build.VERSION.SDK_INT < 29) {
			return hasPermissionOf(Manifest.permission.READ_PHONE_STATE);
		} else {
			return false;
		}
	}
}
