/*
 * Drives the sniffer and tap screens of the running app against two advertised beacons whose
 * signal strengths each test sets. The @Before method advertises both beacons before any login.
 * The tests then change the rssi fields of the returned beacon objects to change which one is
 * nearest. After each change they wait on the host's step loop until the screens catch up.
 */
package com.valtenor.bcreveal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valtenor.bcreveal.adapters.BeaconListAdapter;
import com.valtenor.stubs.BeaconStandIn;

import org.junit.Before;
import org.junit.Test;

public class SnifferTest extends AppTestBase {

    /**
     * Advertised at -50, stronger than counter's -80, so it sorts first in the ranged list and is
     * the beacon the tap screen opens until its rssi is lowered.
     */
    private BeaconStandIn.Beacon door;

    private BeaconStandIn.Beacon counter;

    @Before
    public void advertise() {
        door = advertiseDoor(-50);
        counter = advertiseCounter(-80);
    }

    @Test
    public void snifferListsTheBeaconsRangedNearestFirstSearchNarrowsTheListAndARowOpensItsHealth() {
        MainActivity main = logInToMain();
        SnifferAdvanceFragment sniffer = waitForScreen(main, SnifferAdvanceFragment.class);
        BeaconListAdapter list = (BeaconListAdapter) sniffer.lv_ranged_beacons.getAdapter();
        // Ranging can take several scan passes before both beacons show, so this wait allows 40
        // seconds rather than WAIT.
        assertTrue("both beacons are ranged", host.waitFor(() -> list.getCount() == 2, 40000));
        assertEquals("the nearest first", "Door", list.getBeacon(0).getName());
        assertEquals("Counter", list.getBeacon(1).getName());
        assertEquals(Integer.valueOf(1), list.getBeacon(0).getMinor());
        assertTrue(list.getBeacon(0).getRSSI() < 0);

        // The search listener is called directly: a query matching no name empties the list, and
        // "door" leaves the one row named Door, so the match must ignore case.
        sniffer.onQueryTextChange("nobody");
        assertTrue(host.waitFor(() -> list.getCount() == 0, WAIT));
        sniffer.onQueryTextChange("door");
        assertTrue(host.waitFor(() -> list.getCount() == 1, WAIT));

        BeaconHealthFragment health = openFirstSniffedBeacon(main, sniffer);
        assertEquals("Door", health.tv_name.getText().toString());
        assertEquals("90%", health.tv_battery.getText().toString());
        assertEquals("1", health.tv_current_ver.getText().toString());
    }

    @Test
    public void tapOpensTheBeaconHeldNextToTheDeviceOnceAndAgainWhenChosenAgain() {
        MainActivity main = logInToMain();
        // Raised to -40 after login, so Door is clearly the nearest beacon when the tap screen
        // starts scanning.
        door.rssi = -40;
        openDrawerItem(main, 1);
        waitForScreen(main, TapFragment.class);
        assertTrue("the nearest beacon opens", host.waitFor(() ->
                main.getFragmentManager().findFragmentById(R.id.container) instanceof BeaconHealthFragment, 40000));
        BeaconHealthFragment health = waitForScreen(main, BeaconHealthFragment.class);
        assertEquals("BC0001", health.beacon.getSerialNumber());
        // The back-stack count is taken first. The next wait's condition never holds, so four
        // seconds simply pass. An unchanged count then shows the tap screen did not push the same
        // beacon's health screen a second time.
        int screens = main.getFragmentManager().getBackStackEntryCount();
        host.waitFor(() -> false, 4000);
        assertEquals(screens, main.getFragmentManager().getBackStackEntryCount());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) == health);

        // Swapping the strengths makes Counter the nearest, so choosing the tap item again must
        // open the health screen for the other serial number.
        door.rssi = -80;
        counter.rssi = -40;
        openDrawerItem(main, 1);
        waitForScreen(main, TapFragment.class);
        assertTrue("the other beacon opens", host.waitFor(() -> {
            Object f = main.getFragmentManager().findFragmentById(R.id.container);
            return f instanceof BeaconHealthFragment && "BC0002".equals(((BeaconHealthFragment) f).beacon.getSerialNumber());
        }, 40000));
    }
}
