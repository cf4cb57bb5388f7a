package alranix.ufo.sdk.db;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values CameraDatabase stores. AES with a fixed key and no random IV, so the same
 * input always gives the same Base64 text (lookups by uid compare the encrypted form).
 */
public final class CryptTools {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final SecretKeySpec KEY = new SecretKeySpec(
            "alranix.ufo.sdk!".getBytes(StandardCharsets.UTF_8), "AES");

    private CryptTools() {
    }

    /**
     * null stays null.
     */
    public static String encrypt(String value) {
        if (value == null) {
            return null;
        }
        byte[] out = run(Cipher.ENCRYPT_MODE, value.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String encrypt(int value) {
        return encrypt(String.valueOf(value));
    }

    /**
     * null stays null; text that encrypt did not make throws IllegalArgumentException.
     */
    public static String decrypt(String value) {
        if (value == null) {
            return null;
        }
        byte[] out = run(Cipher.DECRYPT_MODE, Base64.decode(value, Base64.NO_WRAP));
        return new String(out, StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, KEY);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
