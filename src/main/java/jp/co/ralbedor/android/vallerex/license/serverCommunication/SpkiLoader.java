/*
 * Acts as a trust manager whose only work is capturing a hash of the server's public key during a
 * TLS handshake. checkServerTrusted hashes the leaf certificate's encoded key and stores the
 * result, and getSpki reads it back. getSpki must therefore be called after the handshake, because
 * before that it returns null.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

// Records the Base64 SHA-256 hash of the server's leaf public key during the handshake.
public final class SpkiLoader implements X509TrustManager {

    public static final String HASH_ALGORITHM_SHA256 = "SHA-256";

    /**
     * Digests with SHA-256, then Base64-encodes with NO_WRAP. The 32-byte digest becomes one
     * 44-character line with a single '=' pad and no newline. Returns null for null input or when
     * SHA-256 is unavailable.
     */
    private static String encode(byte[] input) {
        if (input == null) {
            return null;
        }

        MessageDigest md;
        try {
            md = MessageDigest.getInstance(HASH_ALGORITHM_SHA256);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        final byte[] digested = md.digest(input);
        return Base64.encodeToString(digested, Base64.NO_WRAP);
    }

    private String spki;

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) {    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
        // chain[0] is the leaf certificate. Each call overwrites spki, so after several handshakes
        // only the latest key's hash remains.
        spki = encode(chain[0].getPublicKey().getEncoded());
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array rather than null.
        return new X509Certificate[0];
    }

    public String getSpki() {
        return spki;
    }

}
