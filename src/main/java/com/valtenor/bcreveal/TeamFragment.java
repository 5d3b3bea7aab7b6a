/*
 * Shows one team's details and counts of its sites, apps, beacons, beacon regions, teammates and
 * categories, and opens a detail screen for each. onCreateView reads the team from the arguments,
 * lets the base class inject the views and fills them from the team's own fields. It then asks the
 * team to load four lists, and teamCallback passes each result to setBadgeCount, which updates the
 * badge on the UI thread. Row handlers and the edit menu each build a new fragment with the team
 * in its arguments and hand it to MainActivity.showFragment. Every handler reads the team field,
 * which is set only when onCreateView runs with arguments.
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
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;

import com.valtenor.bcreveal.utils.AppUtils;
import com.valtenor.sdk.BCAlert;
import com.valtenor.sdk.BCApp;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconRegion;
import com.valtenor.sdk.BCCategory;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCPerson;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.BCTeam;
import com.valtenor.sdk.BCTeamCallback;
import com.valtenor.sdk.BCTeamInsights;
import com.valtenor.sdk.BCTeamInvite;

import java.util.List;

public class TeamFragment extends BaseFragment {

    /**
     * Passed as the page title to injectViewsWithTitles.
     */
    private String title = "Team";
    private BCTeam team;

    /**
     * Filled by TeamFragment$$ViewInjector.inject and set back to null by its reset.
     */
    @InjectView(R.id.tv_header) TextView tv_header;
    @InjectView(R.id.tv_owner) TextView tv_owner;
    @InjectView(R.id.iv_owner_more) View iv_owner_more;
    @InjectView(R.id.tv_role) TextView tv_role;
    @InjectView(R.id.tv_created) TextView tv_created;

    @InjectView(R.id.tv_beacon_regions_badge) TextView tv_beacon_region_badge;
    @InjectView(R.id.tv_beacons_badge) TextView tv_beacons_badge;
    @InjectView(R.id.tv_sites_badge) TextView tv_sites_badge;
    @InjectView(R.id.tv_apps_badge) TextView tv_apps_badge;
    @InjectView(R.id.tv_tm_badge) TextView tv_tm_badge;
    @InjectView(R.id.tv_cat_badge) TextView tv_cat_badge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onCreateOptionsMenu add the edit item to the menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_team, container, false);
        Bundle args = getArguments();
        // Without arguments, no team is read and nothing is bound or loaded; the inflated layout
        // is returned as is.
        if (args != null) {
            team = (BCTeam) args.get(BCRevealApp.itemKey);

            // Views must be injected before bindTeamDetails, which writes to the injected fields.
            injectViewsWithTitles(view, title, null);
            bindTeamDetails();

            // Only categories, apps, teammates and sites are requested here, so the beacon and
            // region badges keep the values set by bindTeamDetails.
            team.getCategories(false, teamCallback);
            team.getApps(false, teamCallback);
            team.getTeammates(false, teamCallback);
            team.getSites(false, teamCallback);
        }

        return view;
    }

    /**
     * Fills the rows from the team as it was passed in, before any list has loaded. A missing
     * owner, role or creation date becomes empty text.
     */
    private void bindTeamDetails() {
        tv_header.setText(team.getName());
        tv_owner.setText(team.getOwner() != null ? team.getOwner().getName() : "");
        // Hides the arrow when there is no owner; rl_owner also does nothing in that case.
        if (team.getOwner() == null) iv_owner_more.setVisibility(View.GONE);
        tv_role.setText(team.getTeamRole() != null ? team.getTeamRole().getDisplayName() : "");
        tv_created.setText(team.getCreatedAt() != null ? AppUtils.describeAge(team.getCreatedAt()) : "");

        // Each count badge shows its number when the count is above zero and is made INVISIBLE
        // otherwise, which keeps its space in the row. For example, a site count of 3 shows "3",
        // and a count of 0 hides the badge.
        if (team.getSiteCount() > 0) tv_sites_badge.setText(Integer.toString(team.getSiteCount()));
        else tv_sites_badge.setVisibility(View.INVISIBLE);

        if (team.getAppCount() > 0) tv_apps_badge.setText(Integer.toString(team.getAppCount()));
        else tv_apps_badge.setVisibility(View.INVISIBLE);

        if (team.getBeaconCount() > 0) tv_beacons_badge.setText(Integer.toString(team.getBeaconCount()));
        else tv_beacons_badge.setVisibility(View.INVISIBLE);

        // This badge depends on the array being non-null, not on a positive count. An empty array
        // shows "0", and only a null array hides it.
        if (team.getBeaconRegions() != null) tv_beacon_region_badge.setText(Integer.toString(team.getBeaconRegions().length));
        else tv_beacon_region_badge.setVisibility(View.INVISIBLE);

        if (team.getTeammateCount() > 0) tv_tm_badge.setText(Integer.toString(team.getTeammateCount()));
        else tv_tm_badge.setVisibility(View.INVISIBLE);

        if (team.getCategoryCount() > 0) tv_cat_badge.setText(Integer.toString(team.getCategoryCount()));
        else tv_cat_badge.setVisibility(View.INVISIBLE);
    }

    // Refreshes the badge counts as each list finishes loading
    private BCTeamCallback teamCallback = new BCTeamCallback() {
        // Events this screen does not display get empty bodies.
        @Override
        public void onDidCreateApp(BCApp app) {}

        @Override
        public void onDidCreateSite(BCSite site) {}

        @Override
        public void onDidDeleteSite() {}

        @Override
        public void onDidCreateCategories(List<BCCategory> categories) {}

        @Override
        public void onDidCreateCategory(BCCategory category) {}

        @Override
        public void onDidDeleteCategory() {}

        @Override
        public void onDidDeleteApp() {}

        @Override
        public void onDidUpdateTeam() {}

        @Override
        public void onDidLoadTeamInsights(BCTeamInsights teamInsights) {}

        @Override
        public void onDidLoadCategories(List<BCCategory> categories) {
            // Each load result replaces the count from bindTeamDetails with the size of the list
            // just received.
            setBadgeCount(categories.size(), tv_cat_badge);
        }

        @Override
        public void onDidLoadTeamInvites(List<BCTeamInvite> teamInvitations) {}

        @Override
        public void onDidLoadTeammates(List<BCPerson> teammates) {
            setBadgeCount(teammates.size(), tv_tm_badge);
        }

        @Override
        public void onDidLoadApps(List<BCApp> apps) {
            setBadgeCount(apps.size(), tv_apps_badge);
        }

        @Override
        public void onDidLoadSites(List<BCSite> sites) {
            setBadgeCount(sites.size(), tv_sites_badge);
        }

        @Override
        public void onDidLoadBeaconRegions(List<BCBeaconRegion> beaconRegions) {
            setBadgeCount(beaconRegions.size(), tv_beacon_region_badge);
        }

        @Override
        public void onDidLoadBeacons(List<BCBeacon> beacons) {
            setBadgeCount(beacons.size(), tv_beacons_badge);
        }

        @Override
        public void onDidLoadAlerts(List<BCAlert> alerts) {}

        @Override
        public void onDidSendTeamInvite(BCTeamInvite userInvite) {}

        @Override
        public void onDidFailWithError(final BCError error) {
            // Errors that arrive while the fragment is not resumed or is detached are dropped.
            // Otherwise the message is shown in a long toast on the UI thread.
            if (resumed && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "error: " + error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    };

    /**
     * Drops the update when resumed is false or there is no activity. Otherwise it hands a
     * BadgeUpdater to runOnUiThread, which runs it at once on the UI thread or posts it from any
     * other thread.
     */
    public void setBadgeCount(int size, TextView view) {
        if (resumed && getActivity() != null) {
            getActivity().runOnUiThread(new BadgeUpdater(size, view));
        }
    }

    /**
     * Carries one count and its badge to the UI thread. A separate object per update keeps each
     * count tied to its own view.
     */
    class BadgeUpdater implements Runnable {
        int count;
        TextView badge;
        public BadgeUpdater(int count, TextView badge) {
            this.count = count;
            this.badge = badge;
        }
        @Override
        public void run() {
            // VISIBLE is set again because bindTeamDetails may have hidden the badge when the
            // team's own count was zero. For example, a count of 0 at bind time followed by 2
            // loaded apps shows "2".
            if (count <= 0) badge.setVisibility(View.INVISIBLE);
            else {
                badge.setVisibility(View.VISIBLE);
                badge.setText(String.valueOf(count));
            }
        }
    }

    @OnClick(R.id.rl_owner)
    public void rl_owner() {
        // Passes the owner as a parcelable and marks the team key as the origin under fromKey.
        if (team.getOwner() != null) {
            Fragment fragment = new ProfileFragment();
            Bundle args = new Bundle();
            args.putParcelable(BCRevealApp.fromPersonKey, team.getOwner());
            args.putString(BCRevealApp.fromKey, BCRevealApp.teamKey);
            fragment.setArguments(args);
            ((MainActivity) getActivity()).showFragment(fragment);
        }
    }

    /**
     * Sites receives the team under itemKey. Apps, regions, beacons, teammates and categories
     * receive it under fromTeamKey.
     */
    @OnClick(R.id.rl_sites)
    public void rl_sites() {
        Fragment fragment = new SitesFragment();
        Bundle args = new Bundle();
        args.putParcelable(BCRevealApp.itemKey, team);
        fragment.setArguments(args);
        ((MainActivity) getActivity()).showFragment(fragment);
    }

    @OnClick(R.id.rl_apps)
    public void rl_apps() {
        Fragment fragment = new AppsFragment();
        Bundle args = new Bundle();
        args.putParcelable(BCRevealApp.fromTeamKey, team);
        fragment.setArguments(args);
        getMainActivity().showFragment(fragment);
    }

    /**
     * Regions, beacons and categories also receive fromKey set to the team key.
     */
    @OnClick(R.id.rl_beacon_regions)
    public void rl_beacon_regions() {
        Fragment fragment = new BeaconRegionsFragment();
        Bundle args = new Bundle();
        args.putParcelable(BCRevealApp.fromTeamKey, team);
        args.putString(BCRevealApp.fromKey, BCRevealApp.teamKey);
        fragment.setArguments(args);
        getMainActivity().showFragment(fragment);
    }

    @OnClick (R.id.rl_beacons)
    public void rl_beacons() {
        Fragment fragment = new BeaconsFragmentSimple();
        Bundle args = new Bundle();
        args.putParcelable(BCRevealApp.fromTeamKey, team);
        args.putString(BCRevealApp.fromKey, BCRevealApp.teamKey);
        fragment.setArguments(args);
        getMainActivity().showFragment(fragment);
    }

    @OnClick(R.id.rl_tm)
    public void rl_tm() {
        Fragment fragment = new TeammatesFragment();
        Bundle args = new Bundle();
        args.putParcelable(BCRevealApp.fromTeamKey, team);
        fragment.setArguments(args);
        ((MainActivity) getActivity()).showFragment(fragment);
    }

    @OnClick (R.id.rl_cat)
    public void rl_cat() {
        Fragment fragment = new CatsFragment();
        Bundle args = new Bundle();
        args.putParcelable(BCRevealApp.fromTeamKey, team);
        args.putString(BCRevealApp.fromKey, BCRevealApp.teamKey);
        fragment.setArguments(args);
        getMainActivity().showFragment(fragment);
    }

    /**
     * Insights receives the team under itemKey, together with the team key as its origin.
     */
    @OnClick(R.id.rl_insights)
    public void rl_insights() {
        Fragment fragment = new InsightsPagerFragment();
        Bundle args = new Bundle();
        args.putParcelable(BCRevealApp.itemKey, team);
        args.putString(BCRevealApp.fromKey, BCRevealApp.teamKey);
        fragment.setArguments(args);
        getMainActivity().showFragment(fragment);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit opens TeamAddEditFragment in edit mode with the current team. Other items go only
        // to the base class, and the base result is returned in both cases.
        if (item.getItemId() == R.id.menuitem_edit) {
            Fragment fragment = new TeamAddEditFragment();
            Bundle args = new Bundle();
            args.putString(BCRevealApp.modeKey, BCRevealApp.fromValueEditKey);
            args.putParcelable(BCRevealApp.itemKey, team);
            fragment.setArguments(args);
            getMainActivity().showFragment(fragment);
        }
        return super.onOptionsItemSelected(item);
    }

}
