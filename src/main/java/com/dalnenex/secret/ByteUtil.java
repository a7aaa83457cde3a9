/*
 * Converts between byte arrays and two-digit lowercase hex strings, treating each byte as
 * unsigned.
 */
package com.dalnenex.secret;

public final class ByteUtil {

    /**
     * 16进制格式字符串转字节数组
     *
     * @param hexString 16进制格式字符串
     */
    public static byte[] getByteArrayFromHexString(String hexString) {
        byte[] byteArray = new byte[hexString.length() / 2];
        for (int j = 0; j < byteArray.length; j++) {
            // Each pair of characters becomes one byte: "ff" parses to 255 and casts to -1, and a
            // trailing odd character is ignored.
            byteArray[j] = (byte)Integer.parseInt(hexString.substring(2 * j, 2 * j + 2), 16);
        }
        return byteArray;
    }

    public static int getUnsignedByte(byte data){
        return data&0xFF;
    }

    /**
     * 字节数组转16进制格式字符串
     *
     * @param byteArray 字节数组
     */
    public static String getHexString(byte[] byteArray) {
        StringBuilder sb = new StringBuilder();
        String stmp = null;
        for (byte b : byteArray) {
            stmp = Integer.toHexString(ByteUtil.getUnsignedByte(b)).toLowerCase();
            if (stmp.length() < 2) {
                // Pads single digits, so byte 10 becomes "0a" instead of "a", keeping two
                // characters per byte.
                stmp = "0" + stmp;
            }
            sb.append(stmp);
        }
        return sb.toString();
    }

    public static void main(String[] args) {

    }
}
