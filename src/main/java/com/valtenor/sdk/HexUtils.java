package com.valtenor.sdk;

class HexUtils {

    /**
     * Plain hex with no separators, e.g. {0x1A, 0x2B} gives "1A2B".
     */
    public static String toHex(byte[] array, boolean lowOrderFirst) {
        return toHexWithSpacing(array, lowOrderFirst, 0);
    }

    /**
     * Null input gives null; a negative spacing is treated as 0. Each byte takes 2+spacing
     * characters, so trailing spaces remain: {0x1A} with spacing 1 gives "1A ".
     */
    public static String toHexWithSpacing(byte[] array, boolean lowOrderFirst, int spacing) {
        if(array == null) {
            return null;
        }

        if(spacing < 0)
            spacing = 0;

        char[] result = new char[array.length * (2+spacing)];

        if(!lowOrderFirst) {
            for(int i = 0; i < array.length; ++i) {
                // Extract two hex digits out of a byte by using a mask
                // 0xF, and shift high 4 bits into low 4 bits.
                int unsigned = (int)array[i] & 0xFF;
                result[i*(2+spacing)] = HEX_DIGITS[(unsigned >>> 4)];
                result[i*(2+spacing)+1] = HEX_DIGITS[(unsigned & 0x0F)];

                // pad with spaces
                for(int j = 0; j < spacing; ++j) {
                    result[i*(2+spacing)+2+j] = ' ';
                }
            }
        } else {
            // This branch iterates from the end but writes each byte at the same index it has, so
            // the output matches the other branch's byte order.
            for(int i = array.length-1; i >= 0; --i) {
                // Extract two hex digits out of a byte by using a mask
                // 0xF, and shift high 4 bits into low 4 bits.
                int unsigned = (int)array[i] & 0xFF;
                // Digits and padding are both written at i*(2+spacing).
                result[i*(2+spacing)] = HEX_DIGITS[(unsigned >>> 4)];
                result[i*(2+spacing)+1] = HEX_DIGITS[(unsigned & 0x0F)];

                // pad with spaces
                for(int j = 0; j < spacing; ++j) {
                    result[i*(2+spacing)+2+j] = ' ';
                }
            }
        }

        return new String(result);
    }

    /**
     * Uppercase hex with one space after each byte, e.g. {0x1A, 0x2B} gives "1A 2B ".
     */
    public static String toHexString(byte[] array) {
        return toHexWithSpacing(array, false, 1);
    }

    /** Map from number to hex digit. */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

}
