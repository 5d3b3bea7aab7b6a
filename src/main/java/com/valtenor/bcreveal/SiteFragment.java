/*
 * Shows a site's details and links to its map, beacons, categories and edit screen. onCreateView
 * takes the site and team from the arguments and fills the name, access type, composed address,
 * notes, age and beacon count. It then starts a category load whose callback fills the category
 * badge and sets categoriesLoaded. The click handlers and the edit menu item wrap site, and
 * sometimes team, in a Bundle and hand a new fragment to MainActivity. The beacon row opens only
 * when its badge shows a non-zero count, and the category row only after the load callback has run
 * while the fragment is resumed.
 */
package com.valtenor.bcreveal;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.valtenor.bcreveal.utils.AppUtils;
import com.valtenor.bcreveal.utils.SiteCallbackAdapter;
import com.valtenor.sdk.BCCategory;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.BCTeam;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class SiteFragment extends BaseFragment {

    @InjectView(R.id.tv_site_name)
    TextView tv_site_name;
    @InjectView(R.id.tv_access)
    TextView tv_access;
    @InjectView(R.id.tv_site_address)
    TextView tv_site_address;
    @InjectView(R.id.tv_created)
    TextView tv_created;
    @InjectView(R.id.tv_greeting)
    TextView tv_greeting;
    @InjectView(R.id.tv_beacons_badge)
    TextView tv_beacons_badge;
    @InjectView(R.id.tv_cat_badge)
    TextView tv_cat_badge;

    /**
     * Set only from the arguments; the click handlers and the menu dereference or forward it.
     */
    private BCSite site;
    private BCTeam team;
    private String title = "Site";

    public SiteFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu below would not be called and the edit item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_site, container, false);

        Bundle b = getArguments();
        if (b != null) {
            // The casts throw if the stored value has another type, while a missing key gives
            // null.
            site = (BCSite) b.get(BCRevealApp.fromSiteKey);
            team = (BCTeam) b.get(BCRevealApp.fromTeamKey);

            // Injection, filling and the category load all happen only inside this branch, so with
            // no arguments the layout is returned unfilled.
            injectViewsWithTitles(v, title, null);

            tv_site_name.setText(site.getName());
            tv_access.setText(site.getSiteAccessType().getDisplayName());
            // With no address, tv_site_address keeps its layout text.
            if (site.getAddress() != null) {
                String streetLine = site.getAddress().getStreetLine1();

                if (!AppUtils.isBlank(site.getAddress().getStreetLine2()))
                    streetLine += " " + site.getAddress().getStreetLine2();
                String address = streetLine + ", " + site.getAddress().getCityName() +
                        ", " + site.getAddress().getStateAbbrev() + " " + site.getAddress().getPostalCode() +
                        " " + site.getAddress().getCountryName();
                tv_site_address.setText(address);
            }

            tv_greeting.setText(site.getNotes());
            tv_created.setText(AppUtils.describeAge(site.getCreatedAt()));
            // Stored as decimal text; click_beacons reads this text back to decide whether to
            // navigate.
            tv_beacons_badge.setText(Integer.toString(site.getBeaconCount()));

            // Cleared before each load so rl_cat ignores clicks until this load's callback
            // arrives.
            categoriesLoaded = false;
            site.getCategories(false, categoriesListener);

        }

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @OnClick(R.id.rl_address)
    protected void rl_address() {
        LatLng latlng = null;
        if (site.getAddress() != null) {
            double lat = site.getAddress().getLatitude();
            double lng = site.getAddress().getLongitude();
            latlng = new LatLng(lat, lng);
        }

        // The map screen receives the whole site under itemKey.
        Fragment f = new MapSitesFragment();
        Bundle b = new Bundle();
        b.putParcelable(BCRevealApp.itemKey, site);
        f.setArguments(b);

        getMainActivity().showFragment(f);
    }

    @OnClick(R.id.rl_beacons)
    public void click_beacons() {
        CharSequence cs = tv_beacons_badge.getText();

        // A count of 0 gives "0" and empty text gives length 0, and both leave the click without
        // effect; e.g. "3" opens the list.
        if (cs != null && !cs.equals("0") && cs.length() != 0) {

            Fragment f = new BeaconsFragmentSimple();
            Bundle b = new Bundle();
            // fromKey tells the next screen that it was opened from a site.
            b.putString(BCRevealApp.fromKey, BCRevealApp.siteKey);
            b.putParcelable(BCRevealApp.fromSiteKey, site);
            b.putParcelable(BCRevealApp.fromTeamKey, team);

            f.setArguments(b);

            ((MainActivity) getActivity()).showFragment(f);
        }
    }

    @OnClick(R.id.rl_cat)
    protected void rl_cat() {
        // Clicks before the category callback has run do nothing.
        if (categoriesLoaded) {
            Fragment f = new CatsFragment();
            Bundle b = new Bundle();
            b.putString(BCRevealApp.fromKey, BCRevealApp.siteKey);
            b.putParcelable(BCRevealApp.fromSiteKey, site);
            f.setArguments(b);

            ((MainActivity) getActivity()).showFragment(f);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // menu_edit supplies menuitem_edit, which is handled below.
        inflater.inflate(R.menu.menu_edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuitem_edit) {
            Fragment f = new SiteAddEditFragment();
            Bundle b = new Bundle();
            // modeKey set to the edit value makes the add/edit screen open in edit mode for this
            // site and team.
            b.putString(BCRevealApp.modeKey, BCRevealApp.fromValueEditKey);
            b.putString(BCRevealApp.fromKey, BCRevealApp.siteKey);
            b.putParcelable(BCRevealApp.fromSiteKey, site);
            b.putParcelable(BCRevealApp.fromTeamKey, team);
            f.setArguments(b);

            ((MainActivity) getActivity()).showFragment(f);

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Written inside the callback's Runnable on the UI thread and read by rl_cat, also on the UI
     * thread.
     */
    boolean categoriesLoaded = false;

    private SiteCallbackAdapter categoriesListener = new SiteCallbackAdapter() {
        @Override
        public void onDidLoadCategories(final List<BCCategory> categories) {
            // Checked here and again inside the Runnable, because the fragment may lose its
            // activity or stop being resumed between posting and running.
            if (getActivity() != null && resumed) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && resumed) {
                            // The badge shows the list size; e.g. five categories give "5".
                            tv_cat_badge.setText(Integer.toString(categories.size()));
                            categoriesLoaded = true;
                        }
                    }
                });
            }
        }
    };


}
