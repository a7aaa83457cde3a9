/*
 * Generates random AES-128 keys and 16-byte IVs as Base64 text, then uses them to encrypt and
 * decrypt UTF-8 strings with AES in CFB mode through the JCE Cipher API. Base64 comes from Commons
 * Codec on both sides. Every failure is wrapped in a RuntimeException.
 */
package com.dalnenex.secret;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class SecurityUtil {
    public static final String CHARSET = "UTF-8";
    public static final String AES_ALGORITHM = "AES/CFB/PKCS5Padding";
    public static final String RSA_ALGORITHM = "RSA/ECB/PKCS1Padding";
    public static final String SIGN_ALGORITHM = "SHA256withRSA";
    public static final String RETURN_FAIL = "FAIL";
    public static final String RETURN_SUCCESS = "SUCCESS";

    /**
     * 生成随机的AES密钥
     *
     * @return 密钥Base64字符串
     */
    public String genRandomAesSecretKey() {
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            // 128 bits gives a 16-byte key, which Base64-encodes to 24 characters ending in "==".
            keyGen.init(128);
            SecretKey secretKey = keyGen.generateKey();
            return new String(Base64.encodeBase64(secretKey.getEncoded()), CHARSET);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 生成随机的IV
     *
     * @return IVBase64字符串
     */
    public String genRandomIV() {
        try {
            SecureRandom r = new SecureRandom();
            // 16 bytes matches the AES block size that the IV for AES_ALGORITHM must have; it also
            // encodes to 24 characters.
            byte[] iv = new byte[16];
            r.nextBytes(iv);
            return new String(Base64.encodeBase64(iv), CHARSET);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 加密
     */
    public String encryptAES(String keyWithBase64, String ivWithBase64,
                             String plainText) {
        try {
            // The decoded key must be 16, 24 or 32 bytes and the IV exactly 16 bytes, otherwise
            // construction or init throws and the method throws RuntimeException.
            SecretKeySpec key = new SecretKeySpec(Base64.decodeBase64(keyWithBase64
                    .getBytes(CHARSET)), "AES");
            IvParameterSpec iv = new IvParameterSpec(Base64.decodeBase64(ivWithBase64
                    .getBytes(CHARSET)));

            Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            // decryptAES needs the same key and IV. The IV is not part of the Base64 output, so
            // callers must keep it alongside.
            byte[] cipherData = cipher.doFinal(plainText.getBytes(CHARSET));
            return new String(Base64.encodeBase64(cipherData), CHARSET);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 解密
     */
    public String decryptAES(String keyWithBase64, String ivWithBase64,
                             String cipherText) {
        try {
            SecretKeySpec key = new SecretKeySpec(Base64.decodeBase64(keyWithBase64
                    .getBytes(CHARSET)), "AES");
            IvParameterSpec iv = new IvParameterSpec(Base64.decodeBase64(ivWithBase64
                    .getBytes(CHARSET)));

            Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            // cipherText is Base64-decoded before decryption and the result is read back as UTF-8,
            // mirroring encryptAES.
            byte[] clearText = cipher.doFinal(Base64.decodeBase64(cipherText
                    .getBytes(CHARSET)));
            return new String(clearText, CHARSET);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
