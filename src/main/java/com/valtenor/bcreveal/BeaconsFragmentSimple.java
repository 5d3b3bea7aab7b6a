/*
 * Lists the beacons of one site or team in a sectioned list, grouped by site, beacon mode, battery
 * status or category as chosen by four toggle buttons, with live signal values and a search
 * filter. loadBeacons asks the site, or else the team, for its beacons. The listener copies them
 * into beacons on the UI thread and calls click_b_site, which sets the grouping and calls
 * refreshList. refreshList clears the adapter and posts reloadTask, which regroups the beacons
 * into groupedBeacons, adds one row per header and per beacon, and reapplies the search text.
 * Micro-location updates copy accuracy, proximity and RSSI onto the grouped beacon objects and
 * redraw the list.
 */
package com.valtenor.bcreveal;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;

import com.valtenor.bcreveal.utils.SiteCallbackAdapter;
import com.valtenor.bcreveal.utils.TeamCallbackAdapter;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCCategory;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCMicroLocation;
import com.valtenor.sdk.BCMicroLocationManager;
import com.valtenor.sdk.BCMicroLocationManagerCallback;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.BCTeam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BeaconsFragmentSimple extends BaseBeaconFragment implements SearchView.OnQueryTextListener {
    private static String logTag = "BeaconsFragmentSimple";

    /**
     * Title and subtitle are passed to injectViewsWithTitles, and subtitle becomes the site or
     * team name.
     */
    String title2 = "Beacons";
    String subtitle = null;

    /**
     * Exactly one flag is true after any click method runs, and groupKeysFor tests them in the
     * order site, mode, status, category.
     */
    boolean groupBySite = true;
    boolean groupByMode = false;
    boolean groupByStatus = false;
    boolean groupByCategory = false;


    @InjectView(R.id.b_site)
    TextView b_site;
    @InjectView(R.id.b_mode)
    TextView b_mode;
    @InjectView(R.id.b_status)
    TextView b_status;
    @InjectView(R.id.b_category)
    TextView b_category;

    @InjectView(R.id.pb)
    View progressBar;

    SnifferAdapter adapter;

    @InjectView(R.id.lv_pinned)
    ListView lv_pinned;


    Map<String, List<BCBeacon>> beaconsByGroup = new HashMap<String, List<BCBeacon>>();
    List<String> groupKeys = new ArrayList<String>();

    /**
     * Holds the last loaded beacon list, and the load listeners replace its contents rather than
     * the list itself.
     */
    List<BCBeacon> beacons = new ArrayList<BCBeacon>();
    /**
     * A TreeMap, so sections come out in sorted key order. It is also the lock shared by
     * regroupBeacons and the micro-location copy step.
     */
    Map<String, List<BCBeacon>> groupedBeacons = new TreeMap<String, List<BCBeacon>>();
    List<SnifferItem> rows = new ArrayList<SnifferItem>();

    /**
     * Created in onCreateView on the thread running it, which for fragments is the main thread, so
     * reloadTask runs there.
     */
    Handler handler;
    Runnable reloadTask = new Runnable() {
        @Override
        public void run()
        {
            // update mapping
            regroupBeacons();
            //update rows
            rebuildRows();

            // Reapplies the last search text to the rebuilt rows.
            adapter.getFilter().filter(filterText);
        }
    };


    BCSite site;
    BCTeam team;
    SearchView searchView;

    public BeaconsFragmentSimple() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(logTag, "onCreate() savedInstanceState" + savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        // Stopping updates and dropping any pending reloadTask keeps both away from the list while
        // paused, and onResume starts the updates again.
        BCMicroLocationManager.getInstance().stopUpdatingMicroLocation(microLocationCallback);

        handler.removeCallbacks(reloadTask);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        BCMicroLocationManager.getInstance().startUpdatingMicroLocation(microLocationCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView()");

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.frag_beacons_simple, container, false);

        Bundle b = getArguments();
        Log.i(logTag, "b=" + b);
        if (b != null) {
            // fromKey picks the source. From a site both the site and the team are read, and from
            // a team only the team; either way team later goes to the beacon detail.
            String fromKey = b.getString(BCRevealApp.fromKey);
            if (fromKey.equals(BCRevealApp.siteKey)) {
                site = (BCSite) b.get(BCRevealApp.fromSiteKey);
                team = (BCTeam) b.get(BCRevealApp.fromTeamKey);
                subtitle = site.getName();
            }
            else
            if (fromKey.equals(BCRevealApp.teamKey)) {
                team = (BCTeam) b.get(BCRevealApp.fromTeamKey);
                subtitle = team.getName();
            }
        }

        injectViewsWithTitles(rootView, title2, subtitle);

        adapter = new SnifferAdapter(getActivity(), R.layout.row_sniffer_site);
        lv_pinned.setAdapter(adapter);

        lv_pinned.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                Log.i(logTag, "parent=" + arg0 + " pos=" + position);
                SnifferItem item = (SnifferItem) arg0.getItemAtPosition(position);

                // Any tap collapses the search, and only beacon rows (type 0) open a
                // BeaconFragment carrying the beacon and the team.
                collapseSearch(searchView);

                // type 0 is a beacon row, 1 a section header
                if (item.type == 0) {
                    BCBeacon beacon = item.beacon;
                    Fragment f = new BeaconFragment();
                    Bundle b = new Bundle();
                    b.putParcelable(BCRevealApp.fromBeaconKey, beacon);
                    b.putParcelable(BCRevealApp.fromTeamKey, team);
                    f.setArguments(b);
                    ((MainActivity) getActivity()).showFragment(f);
                }
            }
        });

        // The handler must exist before loadBeacons runs, because loadBeacons reaches refreshList
        // through click_b_site.
        handler = new Handler();
        loadBeacons();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem menu_search = menu.findItem(R.id.action_search);
        searchView = (SearchView) menu_search.getActionView();
        searchView.setOnQueryTextListener(this);

        styleSearchView(searchView);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        collapseSearch(searchView);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        collapseSearch(searchView);

        // Reload empties the list at once, then loads again from the same site or team.
        if (item.getItemId() == R.id.action_reload) {
            Log.d(logTag, "menu reload");
            adapter.clear();
            adapter.notifyDataSetChanged();
            loadBeacons();
        }

        return super.onOptionsItemSelected(item);
    }





    /**
     * Clears the old beacons and calls click_b_site, so the list empties and grouping returns to
     * site. It then disables the buttons, shows the progress bar and hides the menu until a
     * listener answers. A site takes precedence over a team, and with neither set no request is
     * sent.
     */
    private void loadBeacons() {
        beacons.clear();
        Log.d(logTag, "reload");
        click_b_site();
        setControlsEnabled(false);

        if (site != null) {
            site.getBeacons(false, siteListener);
        } else if (team != null) {
            team.getBeacons(false, teamListener);
        }
    }

    /**
     * Removing any pending reloadTask before posting means several quick button clicks lead to one
     * rebuild, using the last chosen grouping.
     */
    private void refreshList() {
        Log.d(logTag, "loadDAta " + adapter.getCount() + " " + beacons.size());
        adapter.clear();
        adapter.notifyDataSetChanged();

        handler.removeCallbacks(reloadTask);
        handler.post(reloadTask);
    }

    /**
     * Each beacon goes into every group that groupKeysFor names for it. Under category grouping, a
     * beacon with two categories appears in two sections and one with none appears in no section.
     * Holding the lock keeps the micro-location copy from seeing a half-built map.
     */
    private void regroupBeacons() {

        synchronized (groupedBeacons) {
            groupedBeacons.clear();
            for (BCBeacon b : beacons) {

                for (String groupKey: groupKeysFor(b)) {
                    List<BCBeacon> group = groupedBeacons.get(groupKey);
                    if (group == null) {
                        group = new ArrayList<BCBeacon>();
                        groupedBeacons.put(groupKey, group);
                    }
                    group.add(b);
                }
            }
        }
    }

    /**
     * Returns one key for site, mode or status grouping, using "No Site", "Unknown mode" or
     * "Unknown status" when the value is missing, and one key per category for category grouping.
     * With no flag set, the list is empty.
     */
    private List<String> groupKeysFor(BCBeacon b) {
        List<String> groupKeys = new ArrayList<String>();

        if (groupBySite) {
            String siteName = b.getSiteName();
            if (siteName == null || siteName.isEmpty() || siteName.length() < 1) {
                siteName = "No Site";
            }
            groupKeys.add(siteName);
        }
        else if (groupByMode) {
            String modeName = b.getBeaconMode() != null ? b.getBeaconMode().getName() : "Unknown mode";
            groupKeys.add(modeName);
        }
        else if (groupByStatus) {
            String batterName = b.getBatteryStatus() != null ? b.getBatteryStatus().getName() : "Unknown status";
            groupKeys.add(batterName);
        }
        else if (groupByCategory) {
            // a beacon is listed once under each of its categories
            for (BCCategory c : b.getCategories())
            {
                groupKeys.add(c.getName());
            }

        }
        return groupKeys;

    }

    /**
     * Does not clear the adapter, because refreshList clears it before posting. colorIndex is the
     * section's ordinal and extra the row's absolute position. For example, groups "A" with two
     * beacons and "B" with one give A's header extra 0, its beacons 1 and 2, B's header 3 with
     * colorIndex 1, and its beacon 4.
     */
    private void rebuildRows() {
        int total = 0;
        int j = 0;
        for (String key: groupedBeacons.keySet()) {
            List<BCBeacon> group = groupedBeacons.get(key);

            SnifferItem sectionItem = new SnifferItem(1, key);
            sectionItem.colorIndex = j;
            sectionItem.extra = total;
            adapter.addItem(sectionItem);

            total++;

            for (BCBeacon b : group) {

                SnifferItem item = new SnifferItem(0, b);
                item.colorIndex = j;
                item.extra = total;
                adapter.addItem(item);

                total++;
            }
            j++;
        }
        adapter.notifyDataSetChanged();
    }







    // Click selectors
    @OnClick(R.id.b_site)
    public void click_b_site() {
        // Selects only the site button and grouping, then rebuilds. The load listeners also call
        // this, so every load resets grouping to site.
        Log.i(logTag, "click b1");

        b_site.setSelected(true);
        b_mode.setSelected(false);
        b_status.setSelected(false);
        b_category.setSelected(false);

        groupBySite = true;
        groupByMode = false;
        groupByStatus = false;
        groupByCategory = false;

        // refresh
        refreshList();
    }

    /**
     * Same as click_b_site, but groups by beacon mode.
     */
    @OnClick(R.id.b_mode)
    public void click_b_mode() {
        Log.i(logTag, "click b1");

        b_site.setSelected(false);
        b_mode.setSelected(true);
        b_status.setSelected(false);
        b_category.setSelected(false);

        groupBySite = false;
        groupByMode = true;
        groupByStatus = false;
        groupByCategory = false;

        // refresh
        refreshList();
    }

    /**
     * Groups by battery status, with the other buttons deselected.
     */
    @OnClick(R.id.b_status)
    public void click_b_status() {
        Log.i(logTag, "click b1");

        b_site.setSelected(false);
        b_mode.setSelected(false);
        b_status.setSelected(true);
        b_category.setSelected(false);

        groupBySite = false;
        groupByMode = false;
        groupByStatus = true;
        groupByCategory = false;

        // refresh
        refreshList();
    }

    /**
     * Groups by category, where a beacon may appear under several sections.
     */
    @OnClick(R.id.b_category)
    public void click_b_category() {
        Log.i(logTag, "click b_prox");

        b_site.setSelected(false);
        b_mode.setSelected(false);
        b_status.setSelected(false);
        b_category.setSelected(true);

        groupBySite = false;
        groupByMode = false;
        groupByStatus = false;
        groupByCategory = true;

        // refresh
        refreshList();
    }



    /**
     * false disables the buttons, shows the progress bar and hides the options menu. true reverses
     * all three and removes the bar from the layout.
     */
    private void setControlsEnabled(boolean enabled) {
        b_site.setEnabled(enabled);
        b_mode.setEnabled(enabled);
        b_status.setEnabled(enabled);
        b_category.setEnabled(enabled);

        progressBar.setVisibility(enabled ? View.GONE : View.VISIBLE);

        setHasOptionsMenu(enabled);
    }

    private TeamCallbackAdapter teamListener = new TeamCallbackAdapter() {

        @Override
        public void onDidLoadBeacons(final List<BCBeacon> beacons) {
            // Results that arrive after the fragment is detached, or after its views are reset, are
            // dropped; a rebuilt view loads again.
            if (getActivity() == null)
                return;
            Log.i(logTag, "beacons.size=" + beacons.size());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the fragment may lose its activity or view between
                    // posting and running.
                    if (getActivity() == null || getView() == null)
                        return;

                    // The outer beacons field is refilled in place, and click_b_site then regroups
                    // and rebuilds from it.
                    BeaconsFragmentSimple.this.beacons.clear();
                    BeaconsFragmentSimple.this.beacons.addAll(beacons);
                    click_b_site();

                    setControlsEnabled(true);
                }
            });
        }

        @Override
        public void onDidFailWithError(final BCError error) {
            Log.i(logTag, error.getMessage());
            // The resumed flag keeps the toast from showing while paused. This path hides the
            // progress bar and restores the menu, but the buttons stay disabled.
            if (getActivity() == null || !resumed)
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), "Error1: " + error.getMessage(), Toast.LENGTH_LONG).show();
                    setHasOptionsMenu(true);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    };

    private SiteCallbackAdapter siteListener = new SiteCallbackAdapter() {
        // Same flow as teamListener, for beacons loaded from a site.
        @Override
        public void onDidLoadBeacons(final List<BCBeacon> beacons) {
            Log.i(logTag, "beacons.size()=" + beacons.size());
            if (getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null || getView() == null)
                        return;
                    Log.i(logTag, "_beacons.size()=" + beacons.size());

                    BeaconsFragmentSimple.this.beacons.clear();
                    BeaconsFragmentSimple.this.beacons.addAll(beacons);
                    click_b_site();

                    setControlsEnabled(true);
                }
            });
        }

        @Override
        public void onDidFailWithError(final BCError error) {
            // Errors are dropped unless the fragment is attached and resumed.
            if (getActivity() == null || !resumed)
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), "Error2: " + error.getMessage(), Toast.LENGTH_LONG).show();

                    setHasOptionsMenu(true);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    };


    /**
     * Only onDidUpdateMicroLocation acts, and the other callbacks are empty.
     */
    private BCMicroLocationManagerCallback microLocationCallback = new BCMicroLocationManagerCallback() {
        @Override
        public void onDidUpdateNearbySites(List<BCSite> list) {

        }

        @Override
        public void onDidEnterSite(BCSite bcSite) {

        }

        @Override
        public void onDidExitSite(BCSite bcSite) {

        }

        @Override
        public void onDidRangeBeaconsForSiteID(BCSite bcSite, List<BCBeacon> list) {

        }

        @Override
        public void onDidUpdateMicroLocation(List<BCMicroLocation> microLocations) {
            if (getActivity() == null || !resumed)
                return;

            // Nothing is updated until beacons have been grouped, or when the update carries no
            // locations.
            if (groupedBeacons == null || groupedBeacons.size() == 0)
                return;

            if (microLocations == null || microLocations.size() == 0)
                return;

            // Only the last location in the list is used.
            BCMicroLocation microLocation = microLocations.get(microLocations.size() - 1);
            List<BCBeacon> micLocBeacons = microLocation.getBeacons();

            // for each category/site/status
            Map<String, List<BCBeacon>> clone = new HashMap<String, List<BCBeacon>>();
            // The lists are copied under the lock, so iterating them cannot collide with
            // regroupBeacons clearing the map. The beacon objects themselves are shared, so the
            // setters below change the very beacons grouped for the list.
            synchronized (groupedBeacons) {
                for (Map.Entry<String, List<BCBeacon>> e : groupedBeacons.entrySet()) {
                    clone.put(e.getKey(), new ArrayList<BCBeacon>(e.getValue()));
                }
            }

            for (String category : clone.keySet()) {

                // for each beacon in the catgory
                List<BCBeacon> categoryBeaconsClone = new ArrayList<BCBeacon>(clone.get(category));

                // Matching goes through BCBeacon.equals, and a beacon listed in several sections
                // is updated once per section with the same values.
                for (BCBeacon categoryBeaconsCopy : categoryBeaconsClone) {

                    // find the version in the mic loc beacons
                    int idx = micLocBeacons.indexOf(categoryBeaconsCopy);
                    if (idx != -1) {
                        // found
                        BCBeacon micLocBeacon = micLocBeacons.get(idx);

                        // update the beacon in the site with matching important values
                        categoryBeaconsCopy.setAccuracy(
                                micLocBeacon.getAccuracy()
                        );

                        categoryBeaconsCopy.setProximity(
                                micLocBeacon.getProximity()
                        );

                        categoryBeaconsCopy.setRSSI(
                                micLocBeacon.getRSSI()
                        );
                    }
                }
            }

            // Redraws on the main looper, rechecking resumed since the fragment may pause before
            // the post runs.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null || !resumed)
                        return;
                    adapter.notifyDataSetChanged();

                }
            });
        }

        @Override
        public void didBeginVisitForBeaconsWithSerialNumbers(List<String> list) {

        }

        @Override
        public void didEndVisitForBeaconsWithSerialNumbers(List<String> list) {

        }
    };

    /**
     * Returning false leaves submit handling to the SearchView.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    /**
     * The last query text, which reloadTask reapplies after each rebuild; it is null until the
     * user types.
     */
    String filterText;

    @Override
    public boolean onQueryTextChange(String newText) {
        adapter.getFilter().filter(newText);
        filterText = newText;
        return true;
    }

}
