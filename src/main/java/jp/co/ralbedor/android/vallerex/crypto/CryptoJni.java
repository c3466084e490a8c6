/*
 * Java entry points to native crypto routines. Public and protected wrappers forward to private
 * native methods, passing enum choices as ordinal() values. The XML routines' int status becomes a
 * boolean that is true only for 1.
 */
package jp.co.ralbedor.android.vallerex.crypto;

public class CryptoJni {
	
	/**
	 * constants
	 */
	public enum CryptoAlgorithm {
		/**
		 * Order matters: ordinal() is what native code receives, so reordering or inserting
		 * constants changes the values sent; eSHA256 goes out as 2.
		 */
		eAES128,
		eAES256,
		eSHA256,
		eCRC32,
        eSHA1,
        eSHA224,
	};
	public enum CipherMode {
		/**
		 * nothing takes ordinal 0, so eAES_CBC goes out as 1 and eAES_ECB as 5.
		 */
		nothing,
		eAES_CBC,
		eAES_CBC_CTS,
		eAES_CBC_PKCS7,
		eAES_CFB,
		eAES_ECB,
	};

	/**
	 * Externals for jni
	 */
	private native
		void setCRandomJni(long initVector);
	private native
		byte[] createRandomByteJni(int size);
	private native 
	    byte[] createCRandomByteJni(int size);
	private native
		void createCRandomDammyJni(int size, int returnSize);
	private native
		byte[] createHMACJni(int algorithm, byte[] key, byte[]src);
	private native
		byte[] encryptoDataJni(int algorithm, int mode, byte[]src, byte[]key, byte[]iv);
	private native
		byte[] decryptoDataJni(int algorithm, int mode, byte[]src, byte[]key, byte[]iv, int ivSize);
	private native
		byte[] encryptoRSAPublicJni(byte[] src, byte[] key, int keySize);
	private native
		byte[] decryptoRSAPrivateJni(byte[] src, byte[] key, int keySize);
	private native
		byte[] encryptoBase64Jni(byte[] src);
	private native
		int encryptoRequestXMLJni(String url, byte[] data, byte[] publicKey, String[] pStrArray);
	private native
		int decryptoResponseXMLJni(String url, byte[] data, byte[] privateKey, String[] pStrArray);
	private native
		byte[] encryptoRSAPublicV2Jni(String src, byte[] key);
	
	/**
	 * For example, encryptData(eAES256, eAES_CBC, ...) passes 1 and 1 to native code.
	 */
	public byte[] encryptData( CryptoAlgorithm algorithm, CipherMode mode, byte[] src, byte[]key, byte[]iv ){
		return encryptoDataJni(algorithm.ordinal(), mode.ordinal(), src, key, iv );
	}

	/**
	 * Protected, so CryptoHelper in the same package can call it.
	 */
	protected boolean encryptRequestXml(String url, byte[] data, byte[] publicKey, String [] pStrArray){
		int ret = encryptoRequestXMLJni( url, data, publicKey, pStrArray );
		// Any status other than 1, including 0 or a negative value, gives false.
		return (ret == 1);
	}

	protected boolean decryptResponseXml(String url, byte[] data, byte[] privateKey, String [] pStrArray){
		int ret = decryptoResponseXMLJni( url, data, privateKey, pStrArray );
		return (ret == 1);
	}
	
	public byte[] createRandomBytes(int size) {
		return createRandomByteJni( size );
	}
	
	public byte[] encryptRsaPublicV2(String keyString, byte[] src) {
	    return encryptoRSAPublicV2Jni(keyString, src);
	}

	public byte[] createCRandomBytes(int size){
	    return createCRandomByteJni(size);
	}

	public byte[] encryptBase64(byte[] src){
	    return encryptoBase64Jni(src);
	}
	
	public byte[] createHmac( CryptoAlgorithm alg, byte[] key, byte[] src){
	    return createHMACJni(alg.ordinal(), key, src);
	}

}
