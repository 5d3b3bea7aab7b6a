/*
 * Exercises the team's site screens. These cover the list grouped under city label rows, distances
 * that appear once a location fix arrives, the map of all sites and of one address, and creating
 * sites by street address or by coordinates, then editing and deleting them. rowOf finds a site by
 * name among rows whose value is set, which skips label rows, and distance renders that row to
 * read its distance text. Results are checked both on screen and in the site JSON the api object
 * returns, which is null once a site is deleted.
 */
package com.valtenor.bcreveal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.valtenor.bcreveal.utils.ListRow;
import com.valtenor.sdk.BCSite;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SitesTest extends AppTestBase {

    private SitesFragment openSites(MainActivity main) {
        openTeam(main).getView().findViewById(R.id.rl_sites).performClick();
        host.step();
        return waitForScreen(main, SitesFragment.class);
    }

    private int rowOf(SitesFragment sites, String name) {
        // Label rows carry no value and are skipped; the method returns -1 when no site row has
        // that name.
        for (int i = 0; i < sites.lv_sites.getAdapter().getCount(); i++) {
            ListRow<?> row = (ListRow<?>) sites.lv_sites.getAdapter().getItem(i);
            if (row.getValue() != null && name.equals(((BCSite) row.getValue()).getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Access is set through a dialog: clicking the access row opens it, and the public radio
     * button is chosen.
     */
    private void pickPublicAccess(SiteAddEditFragment form) {
        form.getView().findViewById(R.id.rl_access).performClick();
        host.step();
        chooseInDialog(R.id.rb_public);
    }

    private String distance(SitesFragment sites, String name) {
        // Builds a fresh view of the named site's row and reads its distance text, so each call
        // reflects the adapter's current data.
        return text(sites.lv_sites.getAdapter().getView(rowOf(sites, name), null, sites.lv_sites), R.id.tv_site_distance);
    }

    @Test
    public void sitesAreListedUnderTheirCityWithTheirDistanceAndOpenWithTheirAddressAndOnTheMap() {
        Context app = RuntimeEnvironment.getApplication();
        // Fine-location permission and high-accuracy location mode are set before login and before
        // the sites list opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        MainActivity main = logInToMain();
        SitesFragment list = openSites(main);
        waitForRows(list.lv_sites, 2);
        assertEquals("Wellington, WN", ((ListRow<?>) list.lv_sites.getAdapter().getItem(0)).getLabel());
        // Before any fix, the distance reads N/A.
        assertEquals("no fix yet", "N/A", distance(list, "Harbour Store"));
        Location fix = new Location("fused");
        fix.setLatitude(-41.2789);
        fix.setLongitude(174.7806);
        fix.setTime(System.currentTimeMillis());
        // The fix is fed through the location manager's shadow, and the row's text is polled until
        // it ends in 92 km away.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        assertTrue(host.waitFor(() -> distance(list, "Harbour Store").endsWith("92 km away"), WAIT));

        tapMenu(main, R.id.menuitem_map);
        MapSitesFragment teamMap = waitForScreen(main, MapSitesFragment.class);
        assertTrue(host.waitFor(() -> teamMap.map != null && teamMap.map.getMarkers().size() > 0, WAIT));
        settle();
        // After settle(), the team map holds exactly one marker.
        assertEquals("one marker for each site", 1, teamMap.map.getMarkers().size());
        host.back();
        // Back returns to the sites list, waited for at two rows: the city label at index 0 and
        // the site.
        SitesFragment sites = waitForList(main, SitesFragment.class, f -> f.lv_sites, 2);

        tapRow(sites.lv_sites, rowOf(sites, "Harbour Store"));
        SiteFragment site = waitForScreen(main, SiteFragment.class);
        assertEquals("Harbour Store", site.tv_site_name.getText().toString());
        assertTrue(site.tv_site_address.getText().toString().contains("1 Quay Street"));
        // The badge shows this site's beacon count, 2.
        assertEquals("2", site.tv_beacons_badge.getText().toString());

        // The address row opens the map for this site alone, with one marker titled with the site
        // name and camera bounds whose north-east latitude is checked to within 1e-9.
        site.getView().findViewById(R.id.rl_address).performClick();
        host.step();
        MapSitesFragment map = waitForScreen(main, MapSitesFragment.class);
        assertTrue(host.waitFor(() -> map.map != null && map.map.getCameraBounds() != null, WAIT));
        assertEquals(1, map.map.getMarkers().size());
        assertEquals("Harbour Store", map.map.getMarkers().get(0).getTitle());
        assertEquals(-41.2865, map.map.getCameraBounds().northeast.latitude, 1e-9);
    }

    @Test
    public void addASiteByAddressThenEditAndDeleteIt() {
        MainActivity main = logInToMain();
        SitesFragment sites = openSites(main);
        waitForRows(sites.lv_sites, 2);
        tapMenu(main, R.id.menuitem_add);
        SiteAddEditFragment form = waitForScreen(main, SiteAddEditFragment.class);
        pickPublicAccess(form);
        form.et_line1.setText("5 Cuba Street");
        form.et_line2.setText("Level 2");
        form.et_city.setText("Wellington");
        form.et_state.setText("WN");
        form.et_postal_code.setText("6011");
        form.et_country_code.setText("New Zealand");
        // Every address field is filled, but save stays disabled until a name is given.
        assertFalse("a site needs its name", menu(main).findItem(R.id.menuitem_save).isEnabled());
        form.et_name.setText("Cuba Kiosk");
        tapMenu(main, R.id.menuitem_save);
        sites = waitForScreen(main, SitesFragment.class);
        // Saving returns to a list of three rows, and the stored address keeps the second street
        // line and the state abbreviation.
        sites = waitForList(main, SitesFragment.class, f -> f.lv_sites, 3);
        assertEquals("Level 2", api.site("Cuba Kiosk").getAsJsonObject("address").get("streetLine2").getAsString());
        assertEquals("WN", api.site("Cuba Kiosk").getAsJsonObject("address").get("stateAbbrev").getAsString());

        tapRow(sites.lv_sites, rowOf(sites, "Cuba Kiosk"));
        waitForScreen(main, SiteFragment.class);
        tapMenu(main, R.id.menuitem_edit);
        form = waitForScreen(main, SiteAddEditFragment.class);
        assertEquals("5 Cuba Street", form.et_line1.getText().toString());
        form.et_name.setText("Cuba Corner");
        tapMenu(main, R.id.menuitem_save);
        // The list is polled until a row named Cuba Corner exists, and only then is the fragment
        // read again so the row can be tapped.
        assertTrue(host.waitFor(() -> {
            Object f = main.getFragmentManager().findFragmentById(R.id.container);
            return f instanceof SitesFragment && ((SitesFragment) f).lv_sites.getAdapter() != null && rowOf((SitesFragment) f, "Cuba Corner") >= 0;
        }, WAIT));
        sites = waitForScreen(main, SitesFragment.class);

        tapRow(sites.lv_sites, rowOf(sites, "Cuba Corner"));
        waitForScreen(main, SiteFragment.class);
        tapMenu(main, R.id.menuitem_edit);
        // Deleting from the edit form brings the list back to two rows, and the api no longer has
        // the site.
        waitForScreen(main, SiteAddEditFragment.class).b_delete.performClick();
        waitForList(main, SitesFragment.class, f -> f.lv_sites, 2);
        assertEquals(null, api.site("Cuba Corner"));
    }

    @Test
    public void addASiteByCoordinatesKeepsThem() {
        MainActivity main = logInToMain();
        SitesFragment sites = openSites(main);
        waitForRows(sites.lv_sites, 2);
        tapMenu(main, R.id.menuitem_add);
        SiteAddEditFragment form = waitForScreen(main, SiteAddEditFragment.class);
        form.et_name.setText("Beach Stand");
        pickPublicAccess(form);
        // Turning on coordinates hides the street and city fields and shows the latitude field.
        form.sw_use_coordinate.setChecked(true);
        assertFalse("the street fields hide", form.et_line1.isShown() || form.et_city.isShown());
        assertTrue(form.et_latitude.isShown());
        form.et_latitude.setText("-41.3");
        form.et_longitude.setText("174.8");
        tapMenu(main, R.id.menuitem_save);
        // The list reaches four rows, and the stored address holds the typed latitude and
        // longitude with useLatLong set to true.
        waitForList(main, SitesFragment.class, f -> f.lv_sites, 4);
        JsonObject address = api.site("Beach Stand").getAsJsonObject("address");
        assertEquals(-41.3, address.get("latitude").getAsDouble(), 1e-9);
        assertEquals(174.8, address.get("longitude").getAsDouble(), 1e-9);
        assertTrue(address.get("useLatLong").getAsBoolean());
    }
}
