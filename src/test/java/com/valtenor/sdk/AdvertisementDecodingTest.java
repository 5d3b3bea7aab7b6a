/*
 * Feeds raw advertisement bytes to the SDK service's private static nativeMagic method through
 * reflection. It checks the map of string keys that comes back, or null for a record of no known
 * beacon format. The hex helper builds the byte arrays from hex text.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementDecodingTest {

    /**
     * Each pair of hex digits becomes one byte, so the text length must be even. The int is cast
     * to byte, which wraps, so "FF" gives -1.
     */
    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static Object decode(byte[] advertisement) throws Exception {
        Method magic = ValteNorSDKService.class.getDeclaredMethod("nativeMagic", Object.class, Object.class);
        magic.setAccessible(true);
        // The method is static, so the receiver is null; the second argument is an empty Object
        // array.
        return magic.invoke(null, advertisement, new Object[0]);
    }

    @Test
    public void anIBeaconAdvertisementBecomesTheAdDataTheCacheRanges() throws Exception {
        byte[] ad = hex("020106" + "1AFF4C000215" + "61687109905F443691F8E602F514C96D"
                + "0001" + "0102" + "C5" + "0509446F6F72");
        @SuppressWarnings("unchecked")
        Map<String, String> data = (Map<String, String>) decode(ad);
        // Every value in the map is a string, so numbers such as major, minor and measured power
        // are compared in text form.
        assertEquals("BC_AD_DATA_TYPE_APPLE_IBEACON_KEY", data.get("BC_AD_DATA_TYPE_KEY"));
        assertEquals("61687109-905F-4436-91F8-E602F514C96D", data.get("BC_AD_DATA_PROXIMITY_UUID_STRING_KEY"));
        assertEquals("1", data.get("BC_AD_DATA_MAJOR_KEY"));
        assertEquals("258", data.get("BC_AD_DATA_MINOR_KEY"));
        assertEquals("-59", data.get("BC_AD_DATA_MEASURED_POWER_AT_1_METER_KEY"));
    }

    @Test
    public void aRecordOfNoBeaconFormatIsDropped() throws Exception {
        assertNull(decode(hex("020106" + "0509446F6F72" + "07FF590001020304")));
    }
}
