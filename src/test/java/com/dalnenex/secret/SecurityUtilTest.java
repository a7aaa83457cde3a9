/*
 * Tests SecurityUtil's random key and IV generators, which must return Base64 text of exactly 16
 * bytes that changes between calls. Also tests that its encryptAES and decryptAES pair round-trips
 * mixed Chinese and ASCII text.
 */
package com.dalnenex.secret;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Base64;

import org.junit.jupiter.api.Test;

class SecurityUtilTest {

    private final SecurityUtil util = new SecurityUtil();

    @Test
    void randomKeyAndIvAreNew16Bytes() {
        String key = util.genRandomAesSecretKey();
        String iv = util.genRandomIV();

        assertEquals(16, Base64.getDecoder().decode(key).length);
        assertEquals(16, Base64.getDecoder().decode(iv).length);
        // Two independent 16-byte random values match with negligible chance, so inequality shows
        // each call draws fresh bytes.
        assertNotEquals(key, util.genRandomAesSecretKey());
        assertNotEquals(iv, util.genRandomIV());
    }

    @Test
    void aesCfbRoundTripAndBadKey() {
        String key = util.genRandomAesSecretKey();
        String iv = util.genRandomIV();
        String secret = util.encryptAES(key, iv, "张三 abc");

        assertNotEquals("张三 abc", secret);
        assertEquals("张三 abc", util.decryptAES(key, iv, secret));
        // An empty key string must make encryptAES throw a RuntimeException instead of returning
        // output.
        assertThrows(RuntimeException.class, () -> util.encryptAES("", iv, "张三 abc"));
    }
}
