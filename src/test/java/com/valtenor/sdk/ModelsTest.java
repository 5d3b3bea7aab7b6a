/*
 * Checks that a team read from server JSON with Gson survives a parcel round trip, and that a site
 * survives copy(). Each copy must be a new object, equal to the original, with its nested owner,
 * role, regions, address, location, custom values and sync status intact.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /**
     * Writes the model, then rewinds the parcel to position 0; without the rewind, reading would
     * start at the end of the written data. The copy is built through the creator before the
     * parcel is recycled.
     */
    private static <T extends Parcelable> T roundTrip(T model, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void aTeamIsReadAsTheServerSendsItAndPassesBetweenScreens() {
        String json = "{\"id\":\"t1\",\"name\":\"Demo\",\"siteCount\":2,\"appCount\":1,\"beaconCount\":3,"
                + "\"teammateCount\":4,\"categoryCount\":5,\"createdAt\":\"2024-01-10T09:05:00.000Z\","
                + "\"owner\":{\"id\":\"p1\",\"userName\":\"demo\",\"firstName\":\"Dana\",\"lastName\":\"Demo\"},"
                + "\"teamRole\":{\"id\":1,\"name\":\"owner\",\"displayName\":\"Owner\"},"
                + "\"beaconRegions\":[{\"id\":\"r1\",\"name\":\"Region\",\"regionIdentifier\":\"r\","
                + "\"proximityUUID\":\"61687109-905F-4436-91F8-E602F514C96D\"}]}";
        BCTeam team = GsonHolder.getGson().fromJson(json, BCTeam.class);
        BCTeam copy = roundTrip(team, BCTeam.CREATOR);
        assertNotSame(team, copy);
        // assertNotSame together with assertEquals: a separate object that the model's equals
        // treats as the same.
        assertEquals(team, copy);
        assertEquals("Demo", copy.getName());
        // getSiteCount returns an Integer, hence the boxed value; the beacon and category counts
        // compare as int.
        assertEquals(Integer.valueOf(2), copy.getSiteCount());
        assertEquals(3, copy.getBeaconCount());
        assertEquals(5, copy.getCategoryCount());
        assertEquals("demo", copy.getOwner().getUserName());
        assertEquals("Owner", copy.getTeamRole().getDisplayName());
        assertEquals(1, copy.getBeaconRegions().length);
        assertEquals(team.getCreatedAt(), copy.getCreatedAt());
    }

    @Test
    public void aSiteKeepsItsAddressCustomValuesAndSyncStateThroughAParcel() {
        String json = "{\"id\":\"s1\",\"teamID\":\"t1\",\"name\":\"Store\",\"beaconCount\":2,"
                + "\"address\":{\"streetLine1\":\"1 Quay Street\",\"cityName\":\"Wellington\",\"latitude\":-41.2865,"
                + "\"longitude\":174.7762,\"useLatLong\":true},\"customValues\":[{\"id\":\"c1\",\"key\":\"k\",\"value\":\"v\"}]}";
        BCSiteInternal site = GsonHolder.getGson().fromJson(json, BCSiteInternal.class);
        site.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
        // copy() must also carry the sync status, which was set after parsing and is not in the
        // JSON.
        BCSiteInternal copy = site.copy();
        assertNotSame(site, copy);
        assertEquals(site, copy);
        assertEquals("Wellington", copy.getAddress().getCityName());
        // The location is taken from the address's latitude and compared within 1e-9.
        assertEquals(-41.2865, copy.getLocation().getLatitude(), 1e-9);
        assertEquals(true, copy.getAddress().getUseLatLong());
        assertEquals("v", copy.getCustomValues()[0].getValue());
        assertEquals(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED, copy.getSyncStatus());
        assertEquals(true, copy.isSyncedOrRestored());
    }
}
