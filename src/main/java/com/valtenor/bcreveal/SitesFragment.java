/*
 * Shows a team's sites as a list grouped under city headings, with a map screen and an add screen
 * reachable from the options menu. onCreateView reads the team from the arguments and either
 * reattaches an adapter built earlier or asks the team for its sites. The results arrive in
 * sitesCallback, which stores them, sorts them by city and builds heading and item rows, then
 * switches the views over on the UI thread. Tapping an item row opens SiteFragment for that site.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import com.valtenor.bcreveal.adapters.SitesAdapter;
import com.valtenor.bcreveal.utils.ListRow;
import com.valtenor.bcreveal.utils.TeamCallbackAdapter;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.BCTeam;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Fragment for showing the list of Sites for the particular team
 */
public class SitesFragment extends BaseFragment {

    @InjectView(R.id.pb)
    View pb;
    @InjectView(R.id.lv_sites)
    ListView lv_sites;

    @InjectView(R.id.tv_no_results)
    TextView tv_no_results;

    /**
     * Passed to injectViewsWithTitles as the screen title.
     */
    private String title = "Sites";
    private BCTeam team;

    /**
     * The last list delivered by the team, stored even when the fragment could not show it; the
     * map screen also receives it.
     */
    private List<BCSite> sites;
    /**
     * Set only after a non-empty list was sorted and turned into rows; a non-null adapter tells
     * onCreateView and onResume not to load or build again.
     */
    private SitesAdapter sitesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sites that arrived while paused were stored but not shown; show them now.
        if (sites != null && sitesAdapter == null) {
            sitesCallback.onDidLoadSites(sites);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_sites, container, false);
        // Without arguments there is no team, so nothing is loaded and no click listener is set,
        // but the inflated layout is still returned.
        Bundle b = getArguments();
        if (b != null) {
            team = (BCTeam) b.get(BCRevealApp.itemKey);

            injectViewsWithTitles(view, title, null);

            // When the fragment still holds an adapter for a new view, the existing rows are
            // attached again and the spinner is hidden without another load.
            if(sitesAdapter != null){
                lv_sites.setAdapter(sitesAdapter);
                pb.setVisibility(View.GONE);

            }else {
                // The result of this call comes back through sitesCallback.
                team.getSites(false, sitesCallback);
            }

            lv_sites.setOnItemClickListener(new AdapterView.OnItemClickListener(){

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Heading rows share the list with site rows, so only TYPE_ITEM rows carry a
                    // BCSite and open a screen.
                    ListRow row = (ListRow) parent.getItemAtPosition(position);
                    if(row.getType() == ListRow.ListRowType.TYPE_ITEM) {
                        BCSite site = (BCSite) row.getValue();

                        Fragment frag = new SiteFragment();
                        Bundle b = new Bundle();
                        // SiteFragment is opened in edit mode and receives both the tapped site
                        // and the team.
                        b.putString(BCRevealApp.modeKey, BCRevealApp.fromValueEditKey);
                        b.putString(BCRevealApp.fromKey, BCRevealApp.siteKey);
                        b.putParcelable(BCRevealApp.fromSiteKey, site);
                        b.putParcelable(BCRevealApp.fromTeamKey, team);
                        frag.setArguments(b);
                        ((MainActivity) getActivity()).showFragment(frag);
                    }
                }


            });

        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_map_add, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The options menu is enabled only from sitesCallback, after sites has been stored, so the
        // map screen receives the loaded list.
        if (item.getItemId() == R.id.menuitem_map) {
            Fragment frag = new MapSitesFragment();
            Bundle b = new Bundle();

            b.putParcelableArrayList(BCRevealApp.itemsKey,(ArrayList)sites);
            b.putParcelable(BCRevealApp.fromTeamKey, team);
            b.putString(BCRevealApp.fromKey, BCRevealApp.mapKey);
            frag.setArguments(b);

            ((MainActivity) getActivity()).showFragment(frag);

        }else if (item.getItemId() == R.id.menuitem_add) {
            Fragment frag = new SiteAddEditFragment();
            Bundle b = new Bundle();
            b.putString(BCRevealApp.fromKey, BCRevealApp.siteKey);
            b.putString(BCRevealApp.modeKey, BCRevealApp.fromValueAddKey);
            b.putParcelable(BCRevealApp.fromTeamKey, team);
            frag.setArguments(b);

            ((MainActivity) getActivity()).showFragment(frag);

        }
        // Every selection also reaches the superclass, including the two handled here, and its
        // result is what gets returned.
        return super.onOptionsItemSelected(item);
    }

    private TeamCallbackAdapter sitesCallback = new TeamCallbackAdapter() {

        @Override
        public void onDidLoadSites(List<BCSite> sites) {
            // The list is stored before the resumed check so that onResume can replay it later.
            SitesFragment.this.sites = sites;
            // Nothing is shown while the fragment is detached or not resumed; the stored list is
            // displayed from onResume instead.
            if(getActivity() != null && resumed){
                if(sites.size() == 0){

                    // View changes are posted to the UI thread, while the sorting and row building
                    // below run on the thread that called back.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_no_results.setText("There are currently no sites in team " + team.getName());
                            tv_no_results.setVisibility(View.VISIBLE);
                            lv_sites.setVisibility(View.GONE);
                            pb.setVisibility(View.GONE);
                            // The menu is enabled for an empty team too, so the add screen can
                            // still be reached.
                            setHasOptionsMenu(true);
                        }
                    });
                }else {

                    //sort sites by city, sites without an address first
                    Collections.sort(sites, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareSites((BCSite) lhs, (BCSite) rhs);
                        }

                        public int compareSites(BCSite lhs, BCSite rhs) {
                            // A fresh Collator for the default locale is made on every comparison;
                            // TERTIARY strength lets case and accent differences affect the order.
                            Collator collator = Collator.getInstance(Locale.getDefault());
                            collator.setStrength(Collator.TERTIARY);

                            // Only the city name is compared, so the state plays no part in the
                            // order.
                            if (lhs.getAddress() != null && rhs.getAddress() != null){
                                return collator.compare(lhs.getAddress().getCityName(), rhs.getAddress().getCityName());
                            }
                            if (lhs.getAddress() == null && rhs.getAddress() == null){
                                return 0;
                            }
                            // Exactly one address is null at this point, and that site goes first:
                            // a site without an address compared with one in Boston returns -1.
                            return lhs.getAddress() == null ? -1 : 1;
                        }
                    });

                    sitesAdapter = new SitesAdapter(getActivity(), R.layout.row_sniffer_site);

                    // Holds the heading label of the previous site. A new TYPE_SECTION row is
                    // added whenever the label changes, so sites in Austin, Austin and Boston
                    // yield an Austin heading, two items, a Boston heading and one item.
                    String currentCity = null;
                    for (BCSite site : sites) {
                        String siteTemp = "No Address";
                        if(site.getAddress() != null){
                            siteTemp = site.getAddress().getCityName()+", "+site.getAddress().getStateAbbrev();
                        }

                        // equalsIgnoreCase keeps labels that differ only in case under one
                        // heading.
                        if(currentCity==null||!currentCity.equalsIgnoreCase(siteTemp)) {
                            ListRow row = new ListRow<BCSite>(ListRow.ListRowType.TYPE_SECTION, siteTemp);
                            sitesAdapter.add(row);
                        }
                        ListRow row = new ListRow<BCSite>(ListRow.ListRowType.TYPE_ITEM, site);
                        sitesAdapter.add(row);
                        // Rebuilds the same label as siteTemp, so the next site is compared
                        // against this one.
                        currentCity = site.getAddress() == null? "No Address" : site.getAddress().getCityName()+", "+site.getAddress().getStateAbbrev();

                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lv_sites.setAdapter(sitesAdapter);
                            pb.setVisibility(View.GONE);
                            // The options menu appears once the sites are loaded.
                            setHasOptionsMenu(true);
                        }
                    });
                }

            }
        }
    };


    class ViewHolder{
        @InjectView(R.id.tv_site_name)
        TextView tv_site_name;
        @InjectView(R.id.tv_site_address)
        TextView tv_site_address;
        @InjectView(R.id.tv_site_beacons)
        TextView tv_site_beacons;
        @InjectView(R.id.tv_site_distance)
        TextView tv_site_distance;
    }
}
