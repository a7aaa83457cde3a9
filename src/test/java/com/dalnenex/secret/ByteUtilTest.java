/*
 * Checks that ByteUtil writes each byte as two lowercase, zero-padded, unsigned hex digits, and
 * that parsing the uppercase form gives back the same bytes.
 */
package com.dalnenex.secret;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ByteUtilTest {

    @Test
    void hexIsZeroPaddedUnsignedAndParsesBack() {
        byte[] bytes = {0x00, 0x0f, 0x10, (byte) 0xff, (byte) 0x80};

        assertEquals("000f10ff80", ByteUtil.getHexString(bytes));
        assertArrayEquals(bytes, ByteUtil.getByteArrayFromHexString("000F10FF80"));
    }
}
