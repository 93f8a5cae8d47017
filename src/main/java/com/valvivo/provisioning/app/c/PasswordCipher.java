/*
 * Turns strings into Base64 text and back with one password-based AES key. getInstance lazily
 * builds a single shared object. Its constructor derives the key and prepares one encrypting and
 * one decrypting Cipher with the same salt and iteration count, and encrypt and decrypt reuse
 * those two objects on every call.
 */
package com.valvivo.provisioning.app.c;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PasswordCipher
{
    private static PasswordCipher instance;

    private Cipher encryptor;
    private Cipher decryptor;

    public static PasswordCipher getInstance()
    {
        if(instance == null)
        {
            instance = new PasswordCipher();
        }

        return instance;
    }

    /**
     * A failure during setup is only logged and leaves encryptor and decryptor null, so a later
     * encrypt or decrypt call would throw a NullPointerException.
     */
    private PasswordCipher()
    {
        try
        {
            String password = "PLACEHOLDER_PASSPHRASE";
            // Both ciphers must get the same salt and count, otherwise decrypt could not reverse
            // encrypt.
            int iterationCount = 10000;

            KeySpec keySpec = new PBEKeySpec(password.toCharArray());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWITHSHA256AND256BITAES-CBC-BC");
            SecretKey key = keyFactory.generateSecret(keySpec);
            // The password bytes double as the salt.
            byte[] salt = password.getBytes();

            PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);

            this.encryptor = Cipher.getInstance("PBEWITHSHA256AND256BITAES-CBC-BC");
            this.decryptor = Cipher.getInstance("PBEWITHSHA256AND256BITAES-CBC-BC");

            this.encryptor.init(Cipher.ENCRYPT_MODE, key, paramSpec);
            this.decryptor.init(Cipher.DECRYPT_MODE, key, paramSpec);
        }
        catch(Exception exc)
        {
            FileLogger.log("CryptoLib", "" + exc);
        }
    }

    public String decrypt(String password) throws BadPaddingException, IllegalBlockSizeException
    {
        // Expects text produced by encrypt. doFinal resets the cipher, so the same object serves
        // the next call, and damaged input surfaces as BadPaddingException or
        // IllegalBlockSizeException.
        return new String(this.decryptor.doFinal(Base64.decode(password, Base64.DEFAULT)));
    }

    public String encrypt(String password) throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException
    {
        // Base64.DEFAULT wraps long output with line breaks and ends it with a newline, and
        // Base64.decode in decrypt accepts that form.
        return Base64.encodeToString(this.encryptor.doFinal(password.getBytes("UTF-8")), Base64.DEFAULT);
    }
}
