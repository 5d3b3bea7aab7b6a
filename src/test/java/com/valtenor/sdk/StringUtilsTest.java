package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void versionsCompareByNumberNotByText() {
        assertEquals(1, StringUtils.compareVersions("1.10", "1.9"));
        assertEquals(0, StringUtils.compareVersions("1.2", "1.2.0"));
        assertEquals(-1, StringUtils.compareVersions("1.2", "1.2.1"));
    }

    @Test
    public void uuidChecksRejectMalformedAndNull() {
        assertTrue(StringUtils.isUuid("61687109-905F-4436-91F8-E602F514C96D"));
        assertFalse(StringUtils.isUuid("not-a-uuid"));
        assertFalse(StringUtils.isUuid(null));
        assertTrue(StringUtils.isBlank("  "));
    }
}
