/*
 * Fetches the license server's public key record, checks its issuer and signature, caches it per
 * server URL and returns the decoded key bytes. getPublicKey reads the server URL from
 * LicenseServerClient, checks the cache, and on a miss requests the server info, wraps it in
 * PublicKeyInfo and passes it through verifyLicense before caching. The cache map is shared by all
 * callers of the single instance and is locked on itself for each read, write and clearCache. The
 * lock is released between the cache check and the put, so concurrent misses may each fetch, and
 * the later put wins.
 */
package jp.co.ralbedor.android.vallerex.license.manager;

import app.drm2.ConfigResponse;
import app.license2.LicenseServerClient;

import crypto.PublicKeyInfo;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import jp.co.ralbedor.android.vallerex.ValleRexManager;

import jp.co.ralbedor.android.vallerex.license.LicenseException;
import vallerex.device.Messages;
import vallerex.device.TextUtils2;

public class PublicKeyManager {

    /**
     * Maps a server URL string to its verified PublicKeyInfo, and only verifyLicense's successful
     * path adds entries.
     */
    private Map keyCache  = new HashMap();
    private static PublicKeyManager instance = new PublicKeyManager();
    
    private PublicKeyManager() {
        
    }
    

    private static native int verifyRsaSha256SignatureJni(byte[] data, byte[] digest);

	/**
	 * Throws LicenseException with a distinct code for a wrong issuer and for a failed signature.
	 * On success it returns nothing, so a normal return is the only pass signal.
	 */
	private static void verifyLicense(PublicKeyInfo license) throws LicenseException {
		if (!"megalodon".equalsIgnoreCase(license.getIssuer())) {
			String code = "212";
			throw new LicenseException(Integer.parseInt(code), Messages.getMessage("CA_ERROR",
				ValleRexManager.getApplicationName(), code));
		}
		// The signed data is the fields joined with NUL separators
		StringBuilder sb = new StringBuilder();
		// Ten fields with a NUL after each of the first nine and none after the issuer. Changing
		// the order or the separators changes the bytes the native check verifies.
		sb.append(license.getSerialNumber()).append('\0');
		sb.append(license.getSubject()).append('\0');
		sb.append(license.getKeyId()).append('\0');
		sb.append(license.getPublicKey()).append('\0');
		sb.append(license.getAlgorithm()).append('\0');
		sb.append(license.getValidFrom()).append('\0');
		sb.append(license.getValidTo()).append('\0');
		sb.append(license.getVersion()).append('\0');
		sb.append(license.getUsage()).append('\0');
		sb.append(license.getIssuer());
		int chekResoult;
		try {
			chekResoult = verifyRsaSha256SignatureJni(sb.toString().getBytes("UTF-8"), TextUtils2.decode(license.getSignature()));
		}
		catch (UnsupportedEncodingException e) {
			throw new LicenseException(603, Messages.getMessage("LI_LICSVR_INET_ERROR"), e);
		}

		// Only a result of exactly 1 passes, and 0, negatives or any other value raise the
		// signature error.
		if (chekResoult != 1) {
			String code = "213";
			throw new LicenseException(Integer.parseInt(code), Messages.getMessage("CA_ERROR",
				ValleRexManager.getApplicationName(), code));
		}
	}
    
    public static PublicKeyManager getInstance() {
        return instance;
    }
    public byte[] getPublicKey() throws LicenseException {
        byte[] publicKey = null;
        
        LicenseServerClient valleRexClient = LicenseServerClient.getInstance();
        String serverAddress = valleRexClient.getServerUrl();
        
        PublicKeyInfo r = null;
        
        if (serverAddress == null)
            return null;
        
        // A hit returns the cached key without a new server request or another signature check.
        synchronized(keyCache) {
            if (keyCache.containsKey(serverAddress)) {
                r = (PublicKeyInfo)keyCache.get(serverAddress);
                return TextUtils2.decode(r.getPublicKey());
            }
        }
        
        ConfigResponse config = valleRexClient.requestServerInfo();
        r = (config == null) ? null : new PublicKeyInfo(config);
        // Returning null here caches nothing, so the next call asks the server again.
        if (r == null || r.getPublicKey() == null)
            return null;
        
		// Runs before the put, so a record that throws never reaches the cache.
		verifyLicense(r);
        
        synchronized(keyCache) {
            keyCache.put(serverAddress, r);
        }
        publicKey = TextUtils2.decode(r.getPublicKey());
        return publicKey;
    }
    
    public void clearCache() {
        synchronized(keyCache) {
            keyCache.clear();
        }
    }
}
