/*
 * Checks the SDK's option handling, date rules and date formats. Options are loaded from string
 * maps, with unparsable or out-of-range values falling back to defaults or bounds, and a stage
 * flag chooses the API base URL. Expiry is measured against a half-hour window. Dates are
 * formatted and parsed in UTC, and a Gson instance reads numbers as dates.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationRulesTest {

    /**
     * Each call loads a single option into a fresh configuration, so no test sees another's
     * options.
     */
    private static SdkConfiguration configuredWith(String key, String value) {
        SdkConfiguration config = new SdkConfiguration();
        config.loadOptions(Collections.singletonMap(key, value));
        return config;
    }

    @Test
    public void numericOptionsFallBackToTheirDefaultsAndBounds() {
        assertEquals(600000L, new SdkConfiguration().getCacheRefreshTimeIntervalInMilliseconds());
        // 1000 ms lies below the bound and is raised to 30000 ms, not reset; unparsable text gives
        // the default of 600000 ms, ten minutes.
        assertEquals(30000L, configuredWith("BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS", "1000").getCacheRefreshTimeIntervalInMilliseconds());
        assertEquals(600000L, configuredWith("BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS", "abc").getCacheRefreshTimeIntervalInMilliseconds());
        // A zero scan time yields the default the caller passes in, here 3000 ms.
        assertEquals(3000L, configuredWith("BC_OPTION_SCAN_TIME", "0").getScanTime(3000L));
        // A negative wake-up interval is raised to one minute.
        assertEquals(1L, configuredWith("BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES", "-3").getDeepSleepWakeupTimeIntervalInMinutes());
    }

    @Test
    public void theApiBaseUrlOptionIsUsedUnlessTheStageFlagIsSet() {
        assertEquals("https://api.valtenor.com", new SdkConfiguration().resolveApiBaseUrl());
        assertEquals("https://localhost:8443", configuredWith("BC_OPTION_API_BASE_URL", "https://localhost:8443").resolveApiBaseUrl());
        SdkConfiguration stage = configuredWith("BC_OPTION_API_BASE_URL", "https://localhost:8443");
        // The stage flag takes precedence over a base-URL option that is already set.
        stage.loadOptions(Collections.singletonMap("BC_OPTION_USE_STAGE_API", "true"));
        assertEquals("https://stage.api.valtenor.com", stage.resolveApiBaseUrl());
    }

    @Test
    public void cachedDataExpiresAfterHalfAnHourOrWhenNeverSynced() {
        assertTrue(ExpiryChecker.isExpired(null));
        assertFalse(ExpiryChecker.isExpired(new Date()));
        // 1801000 ms is one second past the 1800000 ms half hour; a null date counts as expired,
        // as never synced.
        assertTrue(ExpiryChecker.isExpired(new Date(System.currentTimeMillis() - 1801000L)));
    }

    @Test
    public void datesUseTheApiFormatAndReadItsVariants() {
        // Epoch 1500 ms is written in UTC with milliseconds and a trailing Z.
        assertEquals("1970-01-01T00:00:01.500Z", DateFormatter.format(new Date(1500)));
        assertEquals(1500L, DateFormatter.parse("1970-01-01T00:00:01.500Z").getTime());
        assertEquals(1000L, DateFormatter.parse("1970-01-01T00:00:01Z").getTime());
        // An offset is converted to UTC: +02:00 takes two hours off, leaving 1000 ms. A bare day
        // means midnight UTC, so the day after the epoch is 86400000 ms. Text that can't be read
        // gives null.
        assertEquals(1000L, DateFormatter.parse("1970-01-01T02:00:01+02:00").getTime());
        assertEquals(86400000L, DateFormatter.parse("1970-01-02").getTime());
        assertNull(DateFormatter.parse("yesterday"));
        // Gson reads a bare number as epoch milliseconds but writes a date as the formatted
        // string.
        assertEquals(1500L, GsonHolder.getGson().fromJson("1500", Date.class).getTime());
        assertEquals("\"1970-01-01T00:00:01.500Z\"", GsonHolder.getGson().toJson(new Date(1500)));
    }
}
