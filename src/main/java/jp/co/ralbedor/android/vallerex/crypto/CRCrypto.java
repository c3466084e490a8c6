/*
 * Each call builds a new CryptoJni and forwards its arguments to it, converting the response label
 * to bytes or adding the key from PublicKeyManager.
 */
package jp.co.ralbedor.android.vallerex.crypto;

import jp.co.ralbedor.android.vallerex.license.manager.PublicKeyManager;
import jp.co.ralbedor.android.vallerex.license.LicenseException;

public class CRCrypto {
	public boolean decryptResponseXML(final String a_privateKeyFile,
									  final byte[] a_response, final String respLabel,
									  final String[] a_xmlString) {
		// getBytes uses the platform default charset, and a null label throws
		// NullPointerException.
		return new CryptoJni().decryptResponseXml(a_privateKeyFile,
				a_response,
				respLabel.getBytes(),
				a_xmlString);
	}

	public boolean encryptRequestXML(final String a_reqLabel,
									 final byte[] a_req,
									 final String[] a_response) throws LicenseException {
		return new CryptoJni().encryptRequestXml(a_reqLabel,
				a_req,
				PublicKeyManager.getInstance().getPublicKey(),
				a_response);
	}
}
