/*
 * Encrypts and decrypts UTF-8 strings with AES-CBC and PKCS5 padding, using Apache Commons Crypto
 * streams. There are two pairs of methods. One pair derives both key and IV from the password and
 * carries ciphertext as lowercase hex through ByteUtil. The other pair takes a separate IV string
 * and carries ciphertext as Base64. A decode only reverses the encode of the same pair with the
 * same password and IV.
 */
package com.dalnenex.secret;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.crypto.stream.CryptoInputStream;
import org.apache.commons.crypto.stream.CryptoOutputStream;

public class AesUtil {

    /**
     * AES加密(暗文IV,以密码作为初始向量)
     *
     * @param plain 明文
     * @param password 密码
     * @return secretContentWith16HexString 密文(16进制字符串)
     */
    public static String aesEncode(String plain, String password) throws IOException {
        // The UTF-8 bytes of the password are used directly as the AES key, so they must be 16, 24
        // or 32 bytes long. The same bytes also form the CBC IV, which AES needs at exactly 16
        // bytes, so only a 16-byte password works here.
        SecretKeySpec secretKey = new SecretKeySpec(getUTF8Bytes(password), "AES");
        // 加密算法以及填充方式
        String algorithm = "AES/CBC/PKCS5Padding";
        // 初始向量IV
        IvParameterSpec ivParameterSpec = new IvParameterSpec(getUTF8Bytes(password));
        // 加密配置
        Properties properties = new Properties();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Empty properties leave the choice of cipher implementation to the library defaults.
        // Closing the stream at the end of the try block writes the final padded block, which is
        // why baos is read only after the block ends.
        try (CryptoOutputStream cos = new CryptoOutputStream(algorithm, properties, baos, secretKey, ivParameterSpec);) {
            cos.write(getUTF8Bytes(plain));
            cos.flush();
        }
        byte[] secretBytes = baos.toByteArray();
        // PKCS5 padding rounds up to whole 16-byte blocks, so a 3-byte plain such as "111" gives
        // 16 cipher bytes, which become 32 hex characters.
        String secretContentWith16HexString = ByteUtil.getHexString(secretBytes);
        return secretContentWith16HexString;
    }

    /**
     * AES加密(明文IV)
     *
     * @param plain 明文
     * @param password 密码
     * @param ivPlain 初始向量IV
     * @return secretContentWithBase64String 密文(转换成Base64字符串)
     */
    public static String aesEncode(String plain, String password, String ivPlain) throws IOException {
        SecretKeySpec secretKey = new SecretKeySpec(getUTF8Bytes(password), "AES");
        // 加密算法以及填充方式
        String algorithm = "AES/CBC/PKCS5Padding";
        // 初始向量IV
        IvParameterSpec ivParameterSpec = new IvParameterSpec(getUTF8Bytes(ivPlain));
        // 加密配置
        Properties properties = new Properties();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (CryptoOutputStream cos = new CryptoOutputStream(algorithm, properties, baos, secretKey, ivParameterSpec);) {
            cos.write(getUTF8Bytes(plain));
            cos.flush();
        }
        byte[] secretBytes = baos.toByteArray();
        String secretContentWithBase64String = Base64.getEncoder().encodeToString(secretBytes);
        return secretContentWithBase64String;
    }

    /**
     * AES解密(明文IV)
     *
     * @param secretWithBase64String 密文(Base64字符串)
     * @param password 密码
     * @param ivPlain 初始向量IV
     * @return 解密后数据
     */
    public static String aesDecode(String secretWithBase64String, String password, String ivPlain) throws IOException {
        byte[] secretBytes = Base64.getDecoder().decode(secretWithBase64String);
        InputStream bais = new ByteArrayInputStream(secretBytes);

        SecretKeySpec secretKey = new SecretKeySpec(getUTF8Bytes(password), "AES");
        // 加密算法以及填充方式
        String algorithm = "AES/CBC/PKCS5Padding";
        IvParameterSpec ivParameterSpec = new IvParameterSpec(getUTF8Bytes(ivPlain));
        // 加密配置
        Properties properties = new Properties();
        try (CryptoInputStream cis = new CryptoInputStream(algorithm, properties, bais, secretKey, ivParameterSpec);) {
            // The buffer starts at 1 MiB and doubles whenever it fills, so the next read always
            // has room. For example, exactly 1,048,576 decrypted bytes grow the array to 2 MiB
            // before the read that returns -1. Only the first offset bytes are turned into the
            // string.
            byte[] data = new byte[1024 * 1024];
            int offset = 0;
            int ret = 0;
            while ((ret = cis.read(data, offset, data.length - offset)) > -1) {
                offset += ret;
                if (offset == data.length) {
                    data = Arrays.copyOf(data, data.length * 2);
                }
            }
            String plain = new String(data, 0, offset, StandardCharsets.UTF_8);
            return plain;
        }
    }

    /**
     * AES解密(暗文IV,以密码作为初始向量)
     *
     * @param secretWith16HexString 密文(16进制字符串)
     * @param password 密码
     * @return 解密后数据
     */
    public static String aesDecode(String secretWith16HexString, String password) throws IOException {
        // Hex is parsed two characters per byte, matching the output of the two-argument
        // aesEncode.
        byte[] secretBytes = ByteUtil.getByteArrayFromHexString(secretWith16HexString);
        InputStream bais = new ByteArrayInputStream(secretBytes);

        SecretKeySpec secretKey = new SecretKeySpec(getUTF8Bytes(password), "AES");
        // 加密算法以及填充方式
        String algorithm = "AES/CBC/PKCS5Padding";
        // Key and IV are rebuilt from the password exactly as in the two-argument aesEncode, so a
        // different password does not recover the plaintext.
        IvParameterSpec ivParameterSpec = new IvParameterSpec(getUTF8Bytes(password));
        // 加密配置
        Properties properties = new Properties();
        try (CryptoInputStream cis = new CryptoInputStream(algorithm, properties, bais, secretKey, ivParameterSpec);) {
            byte[] data = new byte[1024 * 1024];
            int offset = 0;
            int ret = 0;
            while ((ret = cis.read(data, offset, data.length - offset)) > -1) {
                offset += ret;
                if (offset == data.length) {
                    data = Arrays.copyOf(data, data.length * 2);
                }
            }
            String plain = new String(data, 0, offset, StandardCharsets.UTF_8);
            return plain;
        }
    }

    /**
     * UTF-8 字符编码
     */
    private static byte[] getUTF8Bytes(String input) {
        // A null input throws NullPointerException, as does a null plain, password or IV passed to
        // the public methods.
        return input.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Round-trips a short string through the hex variant and prints the elapsed milliseconds.
     */
    public static void main(String[] args) throws Exception {
        long start = System.currentTimeMillis();
        String password = "1234567887654321";
        String plain = "111";
        System.out.println("source text : " + plain);
        String secretContentWithHexString = aesEncode(plain, password);
        System.out.println("16进制字符串密文 :" + secretContentWithHexString);
        String plainnew = aesDecode(secretContentWithHexString, password);
        System.out.println("解密后报文 :" + plainnew);
        System.out.println(System.currentTimeMillis() - start);

    }
}
