/*
 * Encrypts a UTF-8 string with Triple DES in CBC mode with PKCS5 padding and returns the
 * ciphertext as Base64 without line breaks.
 */
package com.obsalin.watch2.Iflytek.prefs;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesEncryptor
{
    private static final String logTag = "b";

    private DesEncryptor()
    {
    }

    public static String encrypt3DES(String plain, String key)
    {
        String encryped = "";
        // A null text or key returns an empty string. Any failure, such as a key shorter than the
        // 24 bytes DESedeKeySpec requires, is logged and also returns an empty string.
        if (plain == null || key == null)
            return encryped;

        try
        {
            byte[] plainBytes = plain.getBytes("UTF-8");
            byte[] keyBytes = key.getBytes("UTF-8");
            // The IV is fixed, so the same text and key always give the same output, and any
            // decrypting side must use these same bytes.
            byte[] keyIV = {(byte)1, (byte)2, (byte)3, (byte)4, (byte)5, (byte)6, (byte)7, (byte)8};

            DESedeKeySpec spec = new DESedeKeySpec(keyBytes);
            SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("desede");
            SecretKey seckey = keyfactory.generateSecret(spec);

            IvParameterSpec iv = new IvParameterSpec(keyIV);

            Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, seckey, iv);

            encryped = Base64.encodeToString(cipher.doFinal(plainBytes), Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            Log.e(logTag, e.getMessage());
        }

        return encryped;
    }
}
