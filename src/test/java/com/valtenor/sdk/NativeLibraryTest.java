/*
 * Checks that SecurityUtils turns a token into different stored text and decrypts it back to the
 * same token.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {

    @Test
    public void storedTokenRoundTripsThroughTheNativeCipher() {
        // The service class loads the library; SecurityUtils' natives rely on that.
        ValteNorSDKService.getServiceContext();
        String stored = SecurityUtils.encrypt("app-token-123");
        // The stored form must differ from the input, and decrypting it must restore the input
        // exactly.
        assertNotEquals("app-token-123", stored);
        assertEquals("app-token-123", SecurityUtils.decrypt(stored));
    }
}
