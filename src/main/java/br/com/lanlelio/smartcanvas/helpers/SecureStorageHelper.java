/*
 * Wraps one private SharedPreferences file so that string values are encrypted before they are
 * written and decrypted when read. The constructor derives a single AES key from the secret and
 * the file name and keeps it for the helper's lifetime. Values read back only through a helper
 * built with the same name and secret. containsKey, removeStringObject and clear act on the
 * preferences directly, without the key.
 */
package br.com.lanlelio.smartcanvas.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A private preferences file whose values are encrypted: AES/CBC with a key derived (PBKDF2) from
 * the secret it is given, salted with the storage name. Each value is stored as Base64 of a random
 * IV followed by the cipher text; keys are stored as given.
 */
public class SecureStorageHelper {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Equals the AES block size; the IV takes exactly this many bytes at the start of each stored
     * value.
     */
    private static final int IV_LENGTH = 16;
    private static final int KEY_ITERATIONS = 1000;
    /**
     * PBKDF2 produces this many bits, so the cipher runs as AES-128.
     */
    private static final int KEY_LENGTH_BITS = 128;

    private final SharedPreferences mPrefs;
    private final SecretKeySpec mKey;
    private final SecureRandom mRandom = new SecureRandom();

    public SecureStorageHelper(Context context, String name, String secret) {
        mPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        try {
            // The storage name is the salt, so the same secret gives a different key for each
            // file.
            PBEKeySpec keySpec = new PBEKeySpec(secret.toCharArray(), name.getBytes(UTF_8), KEY_ITERATIONS, KEY_LENGTH_BITS);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(keySpec).getEncoded();
            mKey = new SecretKeySpec(key, "AES");
        } catch (GeneralSecurityException e) {
            // Derivation failures, such as the algorithm being unavailable, become unchecked, so a
            // constructed helper always holds a key.
            throw new IllegalStateException(e);
        }
    }

    /* ********************************************************************************************
     * Storage
     * ***************************************************************************************** */

    public boolean containsKey(String key) {
        return mPrefs.contains(key);
    }

    public void storeStringObject(String key, String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV for each store, so storing the same value twice gives different
            // stored text.
            mRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(UTF_8));

            // The layout is the IV, then the cipher text. Example: a 5-byte value pads to 16 bytes
            // of cipher text, giving 32 bytes and 44 Base64 characters.
            byte[] stored = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
            // commit writes synchronously, so the value is on disk before this method returns.
            mPrefs.edit().putString(key, Base64.encodeToString(stored, Base64.NO_WRAP)).commit();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null when the key is absent or its value can't be decrypted with this secret.
     */
    public String retrieveStringObject(String key) {
        String storedValue = mPrefs.getString(key, null);
        if (storedValue == null) {
            return null;
        }
        try {
            byte[] stored = Base64.decode(storedValue, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is read back from the first 16 bytes. A stored value shorter than that makes
            // IvParameterSpec throw IllegalArgumentException, and so does Base64 input that won't
            // decode; both are caught below.
            cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(stored, 0, IV_LENGTH));
            return new String(cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH), UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // A wrong secret or damaged data usually fails here as a padding error, a
            // GeneralSecurityException, so callers get null instead of an exception.
            return null;
        }
    }

    public void removeStringObject(String key) {
        // Succeeds whether or not the key exists.
        mPrefs.edit().remove(key).commit();
    }

    public void clear() {
        mPrefs.edit().clear().commit();
    }
}
