/*
 * Lists nearby beacons reported by the SDK's ranging and lets the user filter them with a search
 * field. onCreateView builds the BCBeaconManager with beaconCallback and attaches a
 * BeaconListAdapter to the list. Ranging results then flow from the callback into the adapter,
 * which adds reported beacons and removes exited ones, while query changes from the SearchView are
 * passed to applyFilter. Tapping a synced beacon opens BeaconHealthFragment for it.
 */
package com.valtenor.bcreveal;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;

import butterknife.InjectView;

import com.valtenor.bcreveal.adapters.BeaconListAdapter;
import com.valtenor.bcreveal.utils.AppUtils;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconManager;
import com.valtenor.sdk.BCBeaconManagerCallback;
import com.valtenor.sdk.BCSite;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fragment for showing the beacon sniffing/searching using SDK's beacon ranging feature
 */
public class SnifferAdvanceFragment extends BaseBeaconFragment implements SearchView.OnQueryTextListener {

    @InjectView(R.id.lv_ranged_beacons) ListView lv_ranged_beacons;
    @InjectView(R.id.pb) ProgressBar pb;
    SearchView searchView;

    private BCBeaconManager beaconManager;
    private Map<String, Integer> rangedBeacons;
    private BeaconListAdapter beaconAdapter;

    @Override public void onPause(){
        // Open dialogs are dismissed before the fragment leaves the foreground.
        AppUtils.dismissDialogs();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_sniffer_adv, container, false);
        injectViewsWithTitles(view, getString(R.string.title_sniffer), null);
        // Results of the manager's ranging are delivered to beaconCallback below.
        beaconManager = new BCBeaconManager(beaconCallback);
        pb.setVisibility(View.VISIBLE);
        pb.setIndeterminate(true);
        beaconAdapter  = new BeaconListAdapter(getActivity());
        lv_ranged_beacons.setAdapter(beaconAdapter);
        lv_ranged_beacons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The beacon is looked up in the adapter by the tapped position.
                BCBeacon beacon = beaconAdapter.getBeacon(position);
                // The search field is collapsed before leaving, whether or not a new screen opens.
                collapseSearch(searchView);
                // Only synced beacons open the health screen; taps on other beacons do nothing
                // more.
                if(AppUtils.isSynced(beacon)){
                    Fragment frag = new BeaconHealthFragment();
                    Bundle b = new Bundle();
                    b.putParcelable(BCRevealApp.fromBeaconKey, beacon);
                    frag.setArguments(b);
                    ((MainActivity)getActivity()).showFragment(frag);
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        rangedBeacons = new ConcurrentHashMap<String, Integer>(); //initialize the default map
        // The menu with the search field is requested as soon as the fragment is created, unlike
        // on the sites list.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_sniffer_adv, menu);
        // listen for query changes on the SearchView
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(this);
        //show all by default
        beaconAdapter.applyFilter("");
        styleSearchView(searchView);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit handling to the SearchView; filtering already happens as
        // the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // The list is filtered again on every change to the query text.
        beaconAdapter.applyFilter(s);
        return false;
    }

    BCBeaconManagerCallback beaconCallback = new BCBeaconManagerCallback() {

        @Override
        public void didRangeBeacons(List<BCBeacon> rangeBeacons) {
            Log.d("SnifferAdvanceFragment", "didRangeBeacons " + rangeBeacons.size());
            // Results that arrive while the fragment is detached or not resumed are dropped, not
            // stored.
            if (getActivity() != null && resumed) {
                if (rangeBeacons != null) {
                    // An empty ranging result is ignored, so the adapter keeps the beacons it
                    // already shows.
                    if(rangeBeacons.size()>=1) {
                        beaconAdapter.setBeacons(rangeBeacons);
                    }
                }
            }
        }

        @Override
        public void didExitBeacons(List<BCBeacon> exitBeacons) {
            Log.d("SnifferAdvanceFragment", "didExitBeacons " + exitBeacons.size());
            if (getActivity() != null && resumed) {
                if (exitBeacons != null) {
                    // Exited beacons are removed only when at least one is reported.
                    if(exitBeacons.size()>=1) {
                        beaconAdapter.removeBeacons(exitBeacons);
                    }
                }
            }
        }

        @Override
        public void didEnterSite(BCSite bcSite) {
            // Site entry and exit events are only logged and do not change the list.
            Log.d("SnifferAdvanceFragment", "didEnterSite " + bcSite.getName());
        }

        @Override
        public void didExitSite(BCSite bcSite) {
            Log.d("SnifferAdvanceFragment", "didExitSite " + bcSite.getName());
        }
    };
}
