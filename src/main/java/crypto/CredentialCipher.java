/*
 * Encrypts and decrypts short strings as Base64 text. getKey derives the AES key once per instance
 * from the package name and a salt that it stores on first use. encrypt and decrypt both depend on
 * that key, so a value can be read back only while the stored salt stays the same. Each encrypt
 * prepends a fresh random 16-byte IV to the cipher text, and decrypt splits it off again.
 */
package crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the login credentials kept in the preferences ("UserId", "Password"). AES/CBC with a
 * key derived (PBKDF2) from the package name and a random salt made on first use and kept in the
 * app's private preferences; each value gets its own random IV, stored in front of the cipher
 * text. The result is Base64 text.
 */
public class CredentialCipher {
    private static final String PREFS = "credential_cipher";
    private static final String KEY_SALT = "salt";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * The AES block size; a CBC IV must be this long.
     */
    private static final int IV_LENGTH = 16;

    private final Context context;
    /**
     * Derived lazily by getKey and cached for the instance's life.
     */
    private SecretKey key;

    public CredentialCipher(Context context) {
        this.context = context;
    }

    public String encrypt(String text) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException,
            BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(text.getBytes("UTF-8"));
        // Layout is IV then cipher text: "abc" pads to one 16-byte block, giving 32 bytes and 44
        // Base64 characters.
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** Text that {@link #encrypt} did not make fails with IllegalBlockSizeException or BadPaddingException. */
    public String decrypt(String text) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException,
            BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {
        byte[] in;
        try {
            in = Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            // Malformed Base64 is reported as the same kind of failure as wrong cipher text, so
            // callers handle one kind of exception.
            throw new IllegalBlockSizeException(e.getMessage());
        }
        // At least one cipher block must follow the IV; anything of 16 bytes or fewer cannot be a
        // value made by encrypt.
        if (in.length <= IV_LENGTH) {
            throw new IllegalBlockSizeException("too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
    }

    /**
     * Synchronized so that two threads cannot both find no salt and store different ones.
     */
    private synchronized SecretKey getKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (key == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String salt = prefs.getString(KEY_SALT, null);
            if (salt == null) {
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                salt = Base64.encodeToString(bytes, Base64.NO_WRAP);
                // commit writes the salt to disk before a key is derived from it; with a different
                // salt the key changes and every value encrypted earlier fails to decrypt.
                prefs.edit().putString(KEY_SALT, salt).commit();
            }
            PBEKeySpec spec = new PBEKeySpec(context.getPackageName().toCharArray(),
                    Base64.decode(salt, Base64.NO_WRAP), 1000, 128);
            byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            key = new SecretKeySpec(raw, "AES");
        }
        return key;
    }
}
