/*
 * Runs LocalStorageManager's database storage for sites, beacons, sync timestamps and beacon
 * visits, writing each kind and reading it back. Before each test the SDK service is created and
 * then the manager is constructed; after each test the service is destroyed. Visits are read back
 * through BCBeaconVisit's selection query, and pruning removes posted visits beyond a limit,
 * oldest first.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The SDK's SQLite storage, as the running service uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {

    /**
     * Kept so that the service can be destroyed after each test.
     */
    private ServiceController<ValteNorSDKService> service;

    private LocalStorageManager storage;

    @Before
    public void startService() {
        service = Robolectric.buildService(ValteNorSDKService.class).create();
        storage = new LocalStorageManager();
    }

    @After
    public void stopService() {
        service.destroy();
    }

    @Test
    public void aSyncedSiteAndItsBeaconAreStoredAndReadBack() {
        BCSiteInternal site = GsonHolder.getGson().fromJson("{\"id\":\"s1\",\"teamID\":\"t1\",\"name\":\"Store\","
                + "\"address\":{\"cityName\":\"Wellington\"},\"customValues\":[]}", BCSiteInternal.class);
        // Saved as synced; the assertion below expects it to read back as restored.
        site.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
        storage.saveSite(site);
        BCSiteInternal storedSite = storage.getSiteById("s1");
        assertEquals("Store", storedSite.getName());
        assertEquals("Wellington", storedSite.getAddress().getCityName());
        assertEquals("a synced site comes back as restored", BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED, storedSite.getSyncStatus());

        BCBeaconInternal beacon = GsonHolder.getGson().fromJson("{\"id\":\"b1\",\"siteID\":\"s1\",\"name\":\"Door\","
                + "\"proximityUUID\":\"61687109-905F-4436-91F8-E602F514C96D\",\"major\":1,\"minor\":2,"
                + "\"customValues\":[],\"categories\":[]}", BCBeaconInternal.class);
        // replaceBeacon takes the site id as a separate argument; the beacon is then found again
        // by the key that getIBeaconKey derives.
        storage.replaceBeacon(beacon, "s1");
        assertEquals("Door", storage.getBeaconByIBeaconKey(beacon.getIBeaconKey()).getName());
    }

    @Test
    public void syncTimesAreStoredSoThatTheirExpiryHoldsAcrossStarts() {
        BeaconTimestamps state = new BeaconTimestamps();
        // Four days is 4 × 86400000 ms, so it is stale against a 259200000 ms (three-day) limit. A
        // write dated now still falls within 600000 ms.
        state.setLastConnectDate(new Date(System.currentTimeMillis() - 4L * 86400000L));
        state.setLastWriteDate(new Date());
        state.setRetryCount(2);
        // The same second argument, 1, is passed to both save and get, so the states are read back
        // under that value.
        storage.saveCacheStates(Collections.singletonMap("s1", state), 1);
        Map<String, BeaconTimestamps> stored = storage.getCacheStates(1);
        assertEquals(2, stored.get("s1").getRetryCount());
        assertTrue("synced four days ago: stale after three", stored.get("s1").isConnectExpired(259200000L));
        assertFalse(stored.get("s1").isWriteExpired(600000L));
    }

    @Test
    public void aStoredVisitIsFoundForUpload() {
        BCBeaconVisit visit = new BCBeaconVisit();
        visit.setBeaconVisitID("v1");
        visit.setSerialNumber("BC0001");
        visit.setDeviceUUID("device-1");
        visit.setBeganAt(new Date());
        storage.saveBeaconVisit(visit);
        // The selection is an SQL where clause whose ? is bound to the argument array.
        List<BCBeaconVisit> stored = BCBeaconVisit.getStoredVisitsForSelection("beaconVisitID = ?", new String[]{"v1"});
        assertEquals(1, stored.size());
        assertEquals("BC0001", stored.get(0).getSerialNumber());
    }
    @Test
    public void aSiteOrBeaconSavedAgainIsKeptWithItsNewData() {
        BCSiteInternal site = GsonHolder.getGson().fromJson("{\"id\":\"s1\",\"teamID\":\"t1\",\"name\":\"Store\",\"customValues\":[]}", BCSiteInternal.class);
        storage.saveSite(site);
        site.setName("Harbour Store");
        // replaceSite after saveSite overwrites the stored site, so the new name is what reads
        // back.
        storage.replaceSite(site);
        assertEquals("Harbour Store", storage.getSiteById("s1").getName());

        BCBeaconInternal beacon = GsonHolder.getGson().fromJson("{\"id\":\"b1\",\"siteID\":\"s1\",\"name\":\"Door\","
                + "\"proximityUUID\":\"61687109-905F-4436-91F8-E602F514C96D\",\"major\":1,\"minor\":2,"
                + "\"customValues\":[],\"categories\":[]}", BCBeaconInternal.class);
        // Saved without a separate site id, the beacon is still found by its key.
        storage.saveBeacon(beacon);
        assertEquals("Door", storage.getBeaconByIBeaconKey(beacon.getIBeaconKey()).getName());
    }

    @Test
    public void postedVisitsBeyondTheLimitArePrunedOldestFirst() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            BCBeaconVisit visit = new BCBeaconVisit();
            visit.setBeaconVisitID("v" + i);
            // v0 is the oldest: the visits began 3, 2 and 1 minutes ago. Each ends 1 s after it
            // began and is posted 2 s after it began.
            visit.setBeganAt(new Date(now - (3 - i) * 60000L));
            visit.setEndedAt(new Date(now - (3 - i) * 60000L + 1000));
            visit.setLastPostedAt(new Date(now - (3 - i) * 60000L + 2000));
            storage.saveBeaconVisit(visit);
        }
        // With a cutoff of epoch 0 and a limit of 2, one of the three posted visits is removed,
        // and the assertions expect it to be v0, the oldest.
        storage.pruneBeaconVisits(new Date(0), 2);
        List<BCBeaconVisit> kept = BCBeaconVisit.getStoredVisitsForSelection("endedAt is not null", null);
        assertEquals(2, kept.size());
        assertTrue(BCBeaconVisit.getStoredVisitsForSelection("beaconVisitID = ?", new String[]{"v0"}).isEmpty());
    }
}
