/*
 * Thin front to CryptoJni for request and response XML: encryptRequest uses PublicKeyManager's
 * public key and returns false when none is set, while decryptResponse passes the bytes of sKey as
 * the private key.
 */
package jp.co.ralbedor.android.vallerex.crypto;

import jp.co.ralbedor.android.vallerex.license.LicenseException;

import jp.co.ralbedor.android.vallerex.license.manager.PublicKeyManager;

public class CryptoHelper {
	public boolean encryptRequest(String url, byte[] data, String [] pStrArray) throws LicenseException  {
		CryptoJni jni = new CryptoJni();
		byte[] publicKey = PublicKeyManager.getInstance().getPublicKey();
		if( publicKey == null ){
			return false;
		}
		
		return jni.encryptRequestXml(url, data, publicKey, pStrArray);
	}

	public boolean decryptResponse( String url, byte[] data, String sKey, String[] pStrArray ){
		CryptoJni jni = new CryptoJni();
		return jni.decryptResponseXml(url, data, sKey.getBytes(), pStrArray);
	}
}
