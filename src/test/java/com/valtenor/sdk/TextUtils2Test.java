/*
 * Checks TextUtils2's numeric version comparison and its UUID and blank-string checks.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextUtils2Test {

    @Test
    public void versionsCompareByNumberNotByText() {
        // Parts compare as numbers, so 1.10 is greater than 1.9, and a missing trailing part
        // counts as zero, so 1.2 equals 1.2.0.
        assertEquals(1, TextUtils2.compareVersions("1.10", "1.9"));
        assertEquals(0, TextUtils2.compareVersions("1.2", "1.2.0"));
        assertEquals(-1, TextUtils2.compareVersions("1.2", "1.2.1"));
    }

    @Test
    public void uuidChecksRejectMalformedAndNull() {
        assertTrue(TextUtils2.isUuid("61687109-905F-4436-91F8-E602F514C96D"));
        assertFalse(TextUtils2.isUuid("not-a-uuid"));
        assertFalse(TextUtils2.isUuid(null));
        assertTrue(TextUtils2.isBlank("  "));
    }
}
