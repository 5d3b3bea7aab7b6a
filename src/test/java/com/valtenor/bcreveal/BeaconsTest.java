/*
 * Covers the team's beacon screens against the api object: details and the advanced view, the team
 * list grouped by category or site with search and reload, live signal of advertised beacons, the
 * current version, editing with a blank-name check, moving to another site, a site picker rebuilt
 * without its move screen, editing a beacon that lacks a region, and the team's region list. Each
 * test logs in afresh and opens screens through AppTestBase helpers. Where a request must reach
 * the api, the test waits on the api's request log before reading the stored JSON.
 */
package com.valtenor.bcreveal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.gson.JsonObject;
import com.valtenor.sdk.BCBeaconRegion;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

public class BeaconsTest extends AppTestBase {

    @Test
    public void beaconsOfATeamAreListedAndShowTheirDetailsAndAdvancedView() {
        MainActivity main = logInToMain();
        BeaconFragment beacon = openBeacon(main, "Door");
        assertEquals("Door", beacon.tv_name.getText().toString());
        assertEquals("BC0001", beacon.tv_serial.getText().toString());
        assertEquals("Harbour Store", beacon.tv_site.getText().toString());

        beacon.getView().findViewById(R.id.rl_advanced).performClick();
        host.step();
        BeaconAdvancedFragment advanced = waitForScreen(main, BeaconAdvancedFragment.class);
        assertTrue(text(advanced.getView(), R.id.tv_advanced).contains("Sync status: Synced"));
    }

    @Test
    public void theTeamsBeaconsAreGroupedByCategorySearchedAndReloaded() {
        MainActivity main = logInToMain();
        BeaconsFragmentSimple beacons = openTeamsBeacons(main);
        beacons.getView().findViewById(R.id.b_category).performClick();
        // Grouped by category the list has two rows: a row carrying the label Entrance, then Door.
        waitForRows(beacons.lv_pinned, 2);
        assertEquals("Entrance", ((SnifferItem) beacons.lv_pinned.getAdapter().getItem(0)).label);
        assertEquals("Door", ((SnifferItem) beacons.lv_pinned.getAdapter().getItem(1)).beacon.getName());

        beacons.getView().findViewById(R.id.b_site).performClick();
        // Grouped by site the list has three rows, which the later reload also expects.
        waitForRows(beacons.lv_pinned, 3);
        beacons.onQueryTextChange("counter");
        // The search is applied asynchronously, so the test waits for fewer than three rows before
        // checking them.
        assertTrue(host.waitFor(() -> beacons.lv_pinned.getAdapter().getCount() < 3, WAIT));
        for (int i = 0; i < beacons.lv_pinned.getAdapter().getCount(); i++) {
            SnifferItem item = (SnifferItem) beacons.lv_pinned.getAdapter().getItem(i);
            // After searching for counter, any row that is not Counter's must be of type 1.
            assertTrue(item.type == 1 || "Counter".equals(item.beacon.getName()));
        }

        // The search is cleared first so the reload is compared against the full list; loads
        // counts the page-1 requests already made, e.g. 2 before the reload must become 3 after
        // it.
        beacons.onQueryTextChange("");
        int loads = Collections.frequency(api.requests, "GET /teams/2c9e7a54-8b1d-4f3a-b6e2-5a7d9c0f1b22/beacons?page=1");
        tapMenu(main, R.id.action_reload);
        waitForRows(beacons.lv_pinned, 3);
        assertEquals(loads + 1, Collections.frequency(api.requests, "GET /teams/2c9e7a54-8b1d-4f3a-b6e2-5a7d9c0f1b22/beacons?page=1"));
    }

    @Test
    public void everyBeaconInRangeShowsItsLiveSignalInTheTeamsList() {
        advertiseDoor(-52);
        advertiseCounter(-71);
        BeaconsFragmentSimple list = openTeamsBeacons(logInToMain());
        SnifferItem door = (SnifferItem) list.lv_pinned.getAdapter().getItem(rowOf(list, "Door"));
        SnifferItem counter = (SnifferItem) list.lv_pinned.getAdapter().getItem(rowOf(list, "Counter"));
        // RSSI stays null until a beacon has been ranged, so the wait requires a negative reading
        // for both advertised beacons.
        assertTrue(host.waitFor(() -> door.beacon.getRSSI() != null && door.beacon.getRSSI() < 0
                && counter.beacon.getRSSI() != null && counter.beacon.getRSSI() < 0, 40000));
        assertTrue(door.beacon.getAccuracy() > 0);
        assertTrue(counter.beacon.getAccuracy() > 0);
    }

    @Test
    public void aBeaconsCurrentVersionOpensFromItsDetails() {
        MainActivity main = logInToMain();
        openBeacon(main, "Door").getView().findViewById(R.id.rl_version).performClick();
        host.step();
        VersionFragment version = waitForScreen(main, VersionFragment.class);
        // The version text is filled in after the screen opens, so it is polled rather than read
        // at once.
        assertTrue(host.waitFor(() -> version.tv_version.getText().toString().contains("1"), WAIT));
    }

    @Test
    public void editingABeaconsNameAndSpeedLeavesAPendingVersionAndABlankNameCannotBeSaved() {
        MainActivity main = logInToMain();
        openBeacon(main, "Counter");
        tapMenu(main, R.id.menuitem_edit);
        BeaconEditFragment edit = waitForScreen(main, BeaconEditFragment.class);
        settle();
        assertTrue("the edit screen has loaded", host.waitFor(() -> !edit.busy, WAIT));
        Menu menu = menu(main);
        // A name of one space counts as blank, and the save menu item is disabled for it.
        edit.et_name.setText(" ");
        assertFalse("no save without a name", menu.findItem(R.id.menuitem_save).isEnabled());
        // A non-ASCII name, later used to look the saved beacon up in the api.
        edit.et_name.setText("Café");
        assertTrue(menu.findItem(R.id.menuitem_save).isEnabled());
        edit.getView().findViewById(R.id.rl_speed).performClick();
        host.step();
        chooseInDialog(R.id.rb_run);
        tapMenu(main, R.id.menuitem_save);
        // The save is seen as a PUT for Counter's id in the request log.
        assertTrue(host.waitFor(() -> api.requests.contains("PUT /beacons/8e2a4c6d-1b3f-4d5a-9c7e-2b4d6f8a1c88"), WAIT));
        settle();
        JsonObject stored = api.beacon("Café");
        assertNotNull(stored);
        // Saving does not change the version itself but leaves pendingVersion 2, and the speed
        // chosen through rb_run is expected back under the display name Walk.
        assertEquals("2", stored.get("pendingVersion").getAsString());
        assertEquals("Walk", stored.getAsJsonObject("targetSpeed").get("displayName").getAsString());

        waitForScreen(main, BeaconFragment.class);
        // After saving, the app shows the details again, and going back must reach the team list
        // with its three rows.
        host.back();
        waitForList(main, BeaconsFragmentSimple.class, f -> f.lv_pinned, 3);
        settle();
    }

    @Test
    public void aBeaconMovesToAnotherSiteOfTheTeam() {
        api.addSite("Airport Kiosk", "2c9e7a54-8b1d-4f3a-b6e2-5a7d9c0f1b22");
        MainActivity main = logInToMain();
        openBeacon(main, "Counter");
        tapMenu(main, R.id.menuitem_move);
        BeaconMoveFragment move = waitForScreen(main, BeaconMoveFragment.class);
        settle();
        move.getView().findViewById(R.id.rl_sel_site).performClick();
        host.step();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The site dialog's radio group has the id rg_region.
        android.widget.RadioGroup sites = (android.widget.RadioGroup) dialog.findViewById(R.id.rg_region);
        for (int i = 0; i < sites.getChildCount(); i++) {
            // getText returns a CharSequence, hence contentEquals rather than equals.
            if ("Airport Kiosk".contentEquals(((RadioButton) sites.getChildAt(i)).getText())) {
                sites.getChildAt(i).performClick();
            }
        }
        // The picked site applies only once the positive button is clicked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertEquals("Airport Kiosk", move.tv_site_name.getText().toString());
        tapMenu(main, R.id.menuitem_save);
        // A move is sent as a POST to the beacon transfer endpoint, not as a beacon PUT.
        assertTrue(host.waitFor(() -> api.requests.contains("POST /beacontransfer"), WAIT));
        settle();
        assertEquals("Airport Kiosk", api.beacon("Counter").get("siteName").getAsString());
        BeaconFragment details = waitForScreen(main, BeaconFragment.class);
        assertEquals("Airport Kiosk", details.tv_site.getText().toString());
    }

    @Test
    public void aSitePickerRebuiltWithoutItsMoveScreenCloses() {
        MainActivity main = logInToMain();
        // As the system rebuilds it after a rotation: from its class, with no move screen handed in.
        new BeaconMoveFragment.SitePickerDialog().show(main.getFragmentManager(), "selectSite");
        host.step();
        // The picker dismisses itself when it has no move screen, so after one step no fragment is
        // left under its tag.
        assertNull(main.getFragmentManager().findFragmentByTag("selectSite"));
    }

    @Test
    public void aBeaconWithoutARegionOpensForEditing() {
        // Removing the region from the stored JSON before login makes the app load Counter without
        // one.
        api.beacon("Counter").remove("beaconRegion");
        MainActivity main = logInToMain();
        openBeacon(main, "Counter");
        tapMenu(main, R.id.menuitem_edit);
        BeaconEditFragment edit = waitForScreen(main, BeaconEditFragment.class);
        assertTrue("the edit screen has loaded", host.waitFor(() -> !edit.busy, WAIT));
        assertEquals("Counter", edit.et_name.getText().toString());
    }

    @Test
    public void aTeamsBeaconRegionsAreListedAndOpen() {
        MainActivity main = logInToMain();
        openTeam(main).getView().findViewById(R.id.rl_beacon_regions).performClick();
        host.step();
        BeaconRegionsFragment regions = waitForScreen(main, BeaconRegionsFragment.class);
        ListView list = regions.lv_beacon_regions;
        waitForRows(list, 1);
        // The region list's adapter holds BCBeaconRegion items, so a row is read by casting it.
        assertEquals("Demo Region", ((BCBeaconRegion) list.getAdapter().getItem(0)).getName());
        tapRow(list, 0);
        BeaconRegionFragment region = waitForScreen(main, BeaconRegionFragment.class);
        assertEquals("Demo Region", region.tv_header.getText().toString());
    }
}
