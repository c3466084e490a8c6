/*
 * X509 trust manager that first validates the server chain with the platform's default trust
 * manager. Only if that succeeds does it record the Base64 SHA-256 hash of the leaf certificate's
 * public key, which callers read through getPublicKeyHash. The hash is overwritten on each
 * successful server check, so it reflects the most recent one.
 */
package app.license2;

import android.util.Base64;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class PinnedTrustManager implements X509TrustManager {

    private String publicKeyHash;

    /**
     * Returns null for null input or when SHA-256 is unavailable; otherwise the 32 digest bytes
     * become 44 Base64 characters without line breaks.
     */
    private static String computeSha256Base64(byte[] input) {
        if (input == null) {
            return null;
        }

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        byte[] hashBytes = digest.digest(input);
        return Base64.encodeToString(hashBytes, Base64.NO_WRAP);
    }

    public String getPublicKeyHash() {
        return publicKeyHash;
    }

    /**
     * Initialising the factory with a null KeyStore makes it use the platform's default trusted
     * CAs, and the first X509TrustManager found is used. Lookup failures are rethrown as
     * CertificateException, so checkServerTrusted rejects the chain.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        } catch (KeyStoreException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509TrustManager available");
    }

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platformTrustManager().checkServerTrusted(chain, authType);
		// chain[0] is the server's own certificate, so the recorded hash is that of the leaf's
		// encoded public key.
		PublicKey pk = chain[0].getPublicKey();
        byte[] bytes = pk.getEncoded();
        publicKeyHash = computeSha256Base64(bytes);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
