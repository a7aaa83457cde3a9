/*
 * Checks AesUtil in two ways. The two-argument calls return hex text that must match
 * AES/CBC/PKCS5Padding output computed here with the password bytes as both key and IV. The
 * three-argument calls take a separate IV and must decode back to the input. Each test also
 * decodes a 1 MiB text under a ten-second limit, so a decoder that stalls on large input fails
 * instead of hanging.
 */
package com.dalnenex.secret;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;

class AesUtilTest {

    /**
     * Sixteen ASCII characters give 16 UTF-8 bytes, which is an AES-128 key and also the 16-byte
     * IV that CBC needs.
     */
    private static final String PASSWORD = "1234567887654321";
    /**
     * Mixes multi-byte Chinese characters with ASCII, so a round trip also checks the charset used
     * for text-to-byte conversion.
     */
    private static final String PLAIN = "张三 abc";
    /** 1 MiB 的明文,刚好填满解密缓冲区 */
    private static final String LONG_PLAIN = String.join("", Collections.nCopies(1024 * 1024, "a"));

    @Test
    void hexCiphertextUsesPasswordAsIv() throws Exception {
        String hex = AesUtil.aesEncode(PLAIN, PASSWORD);

        byte[] key = PASSWORD.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Builds a reference ciphertext with plain JCE, so the equality below fixes the mode,
        // padding, key, IV and lowercase hex form at once.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        assertEquals(Hex.encodeHexString(cipher.doFinal(PLAIN.getBytes(StandardCharsets.UTF_8))), hex);
        assertEquals(PLAIN, AesUtil.aesDecode(hex, PASSWORD));
        String longHex = AesUtil.aesEncode(LONG_PLAIN, PASSWORD);
        // The decode runs in a separate thread and is aborted after ten seconds; its result is
        // returned for comparison.
        assertEquals(LONG_PLAIN, assertTimeoutPreemptively(Duration.ofSeconds(10), () -> AesUtil.aesDecode(longHex, PASSWORD)));
    }

    @Test
    void base64CiphertextWithGivenIv() throws Exception {
        String iv = "abcdefghijklmnop";
        String secret = AesUtil.aesEncode(PLAIN, PASSWORD, iv);

        assertEquals(PLAIN, AesUtil.aesDecode(secret, PASSWORD, iv));
        String longSecret = AesUtil.aesEncode(LONG_PLAIN, PASSWORD, iv);
        assertEquals(LONG_PLAIN, assertTimeoutPreemptively(Duration.ofSeconds(10), () -> AesUtil.aesDecode(longSecret, PASSWORD, iv)));
        // The same key and text under another IV must give a different result, which shows the iv
        // argument is used.
        assertNotEquals(secret, AesUtil.aesEncode(PLAIN, PASSWORD, "ponmlkjihgfedcba"));
        // Decoding under a different 16-byte key must raise IOException.
        assertThrows(IOException.class, () -> AesUtil.aesDecode(secret, "8765432112345678", iv));
    }
}
