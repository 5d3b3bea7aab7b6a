/*
 * Shows the apps of the team passed in the fragment arguments, and opens either one app or the add
 * screen from that list. onCreateView reads the team, then either reuses an adapter kept from an
 * earlier view or asks the team for its apps. loadListener builds the adapter on the UI thread,
 * hides the progress view and only then turns on the options menu. Tapping a row opens AppFragment
 * in edit mode with the app and the team, and the add item opens AppAddEditFragment in add mode
 * with the team. Without arguments the view is inflated, but nothing is loaded or wired.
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

import butterknife.InjectView;

import com.valtenor.bcreveal.adapters.AppsAdapter;
import com.valtenor.bcreveal.utils.TeamCallbackAdapter;
import com.valtenor.sdk.BCApp;
import com.valtenor.sdk.BCTeam;

import java.util.List;

public class AppsFragment extends BaseFragment{

    @InjectView(R.id.pb)
    View pb;

    @InjectView(R.id.lv)
    ListView lv;

    private String title = "Apps";
    private BCTeam team;
    /**
     * Kept on the fragment rather than on the view, so a recreated view can show the loaded list
     * again without reloading it.
     */
    private AppsAdapter adapter;

    public AppsFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.frag_apps, container, false);

        Bundle bundle = getArguments();
        // With no arguments there is no team, so nothing is loaded and rows get no click handler.
        if(bundle != null){
            team = (BCTeam) bundle.get(BCRevealApp.fromTeamKey);
            // Runs before lv and pb are used below.
            injectViewsWithTitles(rootView, title, null);

            if(adapter != null){
                lv.setAdapter(adapter);
                pb.setVisibility(View.GONE);
            }
            else{
                // The reply arrives through loadListener, which fills the list and hides the
                // progress view.
                team.getApps(false,loadListener);
            }

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter's items are BCApp objects, so the tapped row's item is cast
                    // directly.
                    BCApp app = (BCApp) parent.getItemAtPosition(position);

                    Fragment fragment = new AppFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString(BCRevealApp.modeKey, BCRevealApp.fromValueEditKey);
                    bundle.putString(BCRevealApp.fromKey, BCRevealApp.teamKey);
                    bundle.putParcelable(BCRevealApp.itemKey, app);
                    bundle.putParcelable(BCRevealApp.fromTeamKey, team);
                    fragment.setArguments(bundle);
                    ((MainActivity) getActivity()).showFragment(fragment);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_add, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.menuitem_add) {
            // Add mode carries only the team, with no app, unlike the edit path from a row tap.
            Fragment fragment = new AppAddEditFragment();
            Bundle bundle = new Bundle();
            bundle.putString(BCRevealApp.modeKey, BCRevealApp.fromValueAddKey);
            bundle.putString(BCRevealApp.fromKey, BCRevealApp.teamKey);
            bundle.putParcelable(BCRevealApp.fromTeamKey, team);
            fragment.setArguments(bundle);
            ((MainActivity) getActivity()).switchFragment(fragment, false);
        }

        // The superclass result is returned for every item, including the handled add item.
        return super.onOptionsItemSelected(item);
    }

    private TeamCallbackAdapter loadListener = new TeamCallbackAdapter() {

        @Override
        public void onDidLoadApps(final List<BCApp> apps) {
            // Results are dropped when there is no activity or the fragment is not marked resumed.
            if(getActivity() == null || resumed == false){
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter = new AppsAdapter(getActivity(), R.id.action_page_title, apps);
                    lv.setAdapter(adapter);

                    pb.setVisibility(View.GONE);
                    // The add menu appears only once the list has loaded.
                    setHasOptionsMenu(true);
                }
            });
        }
    };
}
