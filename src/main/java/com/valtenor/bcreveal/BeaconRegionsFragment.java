/*
 * Lists the beacon regions a team already holds and opens BeaconRegionFragment for the tapped one.
 * The team comes from the fragment arguments. Its regions array feeds a BeaconRegionAdapter
 * directly, so nothing is loaded or awaited.
 */
package com.valtenor.bcreveal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.InjectView;

import com.valtenor.bcreveal.adapters.BeaconRegionAdapter;
import com.valtenor.sdk.BCBeaconRegion;
import com.valtenor.sdk.BCTeam;

public class BeaconRegionsFragment extends BaseFragment {
    private static String TAG = "BeaconRegionsFragment";

    @InjectView(R.id.lv_teams)
    ListView lv_beacon_regions;

    private BCTeam team;

    @InjectView(R.id.pb)
    View pb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the teams screen layout, which is why the list field is bound to lv_teams.
        View v = inflater.inflate(R.layout.frag_teams, container, false);

        Bundle b = getArguments();

        if (b != null) {
            team = (BCTeam) b.get(BCRevealApp.fromTeamKey);

            // Without a team, no titles are set and no list is built.
            if (team != null) {
                injectViewsWithTitles(v, "Beacon Regions", team.getName());

                loadRegions();
            }
        }

        return v;
    }

    /**
     * Assumes team is non-null; onCreateView calls it only after that check.
     */
    private void loadRegions() {
        BeaconRegionAdapter adapter = new BeaconRegionAdapter(getActivity(),
                R.layout.row_cat,
                team.getBeaconRegions());

        lv_beacon_regions.setAdapter(adapter);

        lv_beacon_regions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // Reads the array again at tap time and indexes it by row position, so the adapter
                // must keep the array's order.
                BCBeaconRegion[] regions = team.getBeaconRegions();

                if (regions != null) {
                    BCBeaconRegion region = regions[pos];

                    if (region != null) {
                        BeaconRegionFragment regionFragment = new BeaconRegionFragment();

                        Bundle b = new Bundle();
                        regionFragment.setArguments(b);

                        // The region is passed as a Parcelable under itemKey, which
                        // BeaconRegionFragment reads back.
                        b.putParcelable(BCRevealApp.itemKey, region);

                        getMainActivity().showFragment(regionFragment);
                    }
                }
            }
        });

        // Hidden right after the adapter is set, because the regions were already in memory.
        pb.setVisibility(View.GONE);
    }
}
