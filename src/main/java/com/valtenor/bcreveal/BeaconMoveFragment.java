/*
 * Lets the user move a beacon to another team and site owned by the same person, then opens the
 * beacon's detail screen. The beacon and its current team arrive in the fragment arguments.
 * Loading runs as a chain of asynchronous callbacks: first the owner's teams, then the current
 * team's sites, after which the controls and the save menu are enabled. Two picker dialogs write
 * the chosen team or site straight into this fragment's fields and call back into it. Saving calls
 * moveBeaconToTeam, then reloads the target team's beacons through the same sitesCallback that
 * loads sites, and passes the refreshed beacon on.
 */
package com.valtenor.bcreveal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.valtenor.bcreveal.utils.BeaconCallbackAdapter;
import com.valtenor.bcreveal.utils.PersonCallbackAdapter;
import com.valtenor.bcreveal.utils.TeamCallbackAdapter;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCPerson;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.BCTeam;

import java.util.ArrayList;
import java.util.List;

public class BeaconMoveFragment extends BaseFragment {

    private static String TAG = "BeaconMoveFragment";

    @InjectView(R.id.pb)
    View pb;

    @InjectView(R.id.tv_team_name)
    TextView tv_team_name;

    @InjectView(R.id.tv_site_name)
    TextView tv_site_name;

    @InjectView(R.id.rl_sel_site)
    View rl_sel_site;

    @InjectView(R.id.rl_sel_team)
    View rl_sel_team;

    @InjectView(R.id.b_keep)
    Switch b_keep;

    /**
     * The site the beacon will be moved to. It is null until sites load, and also whenever the
     * loaded team has no site with the beacon's current site id.
     */
    private BCSite selectedSite;
    /**
     * The team the beacon will be moved to. It starts as the beacon's current team and is replaced
     * only through TeamPickerDialog.
     */
    private BCTeam targetTeam;

    /**
     * Owner of the beacon's current team; its person id decides which teams are offered.
     */
    private BCPerson owner;

    private BCTeam team;

    private BCBeacon beacon;
    /**
     * The loaded site whose id matches the beacon's current site, or null.
     */
    private BCSite initialSite;

    /**
     * Both lists are created by loadData, then cleared and refilled in place by the callbacks. The
     * picker dialogs read them by index, so their order is the order the dialogs show.
     */
    private List<BCSite> sites;
    private List<BCTeam> teams;

    /**
     * Kept from onCreateOptionsMenu so updateSaveEnabled can toggle it; null until the menu is
     * first built.
     */
    private MenuItem saveMenuItem;

    private String defaultTitle = "Move Beacon";
    private String title;

    /**
     * Created in onCreateView before loadData posts loadTeamsTask to it; onDestroyView removes
     * that task if it has not run yet.
     */
    Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu stays hidden at first; setControlsEnabled turns it on once loading finishes.
        setHasOptionsMenu(false);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(loadTeamsTask);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_beacon_move, container, false);

        Bundle b = getArguments();

        Log.i(TAG, "b=" + b);

        if (b != null) {
            beacon = (BCBeacon) b.get(BCRevealApp.fromBeaconKey);

            // The team is read as a Parcelable, while the beacon is read with get and a cast. Both
            // keys must be present, because team.getOwner() and beacon.getName() are called right
            // away.
            team = b.getParcelable(BCRevealApp.fromTeamKey);
            owner = team.getOwner();

            targetTeam = team;

            // When the beacon has no name, title stays null and only the default title is passed
            // on.
            if (beacon.getName() != null)
                title = beacon.getName();


        }

        injectViewsWithTitles(v, defaultTitle, title);

        // The handler must exist before loadData, which posts to it.
        handler = new Handler();

        loadData();

        // The controls stay disabled and the progress view shown until sitesCallback reports the
        // sites.
        setControlsEnabled(false);

        return v;
    }

    /**
     * Does nothing unless both an owner and a team are set, which leaves the controls disabled.
     * Otherwise it shows the current team and the beacon's site name and starts the team load on
     * the handler.
     */
    private void loadData() {
        if (owner != null && team != null) {
            sites = new ArrayList<BCSite>();
            teams = new ArrayList<BCTeam>();

            tv_team_name.setText(team.getName());
            tv_site_name.setText(beacon.getSiteName());

            handler.post(loadTeamsTask);
        }
    }

    private Runnable loadTeamsTask =
            new Runnable() {
                @Override
                public void run() {
                    // Passes false as the first argument here, while the site loads pass true;
                    // results go to teamsCallback.
                    owner.getTeams(false, teamsCallback);
                }
            };

    private PersonCallbackAdapter teamsCallback = new PersonCallbackAdapter() {
        @Override
        public void onDidLoadTeams(List<BCTeam> teams) {
            // Results are dropped once the fragment has no activity or is not resumed, which also
            // ends the chain before the site load.
            if (getActivity() == null)
                return;
            if (!resumed)
                return;

            // The field list is refilled in place; the parameter of the same name shadows it,
            // hence the qualified name.
            BeaconMoveFragment.this.teams.clear();

            // only teams owned by the same person as the beacon's team
            for (BCTeam t : teams) {
                BCPerson teamOwner = t.getOwner();

                // Teams with no owner are skipped. Example: with owner id P1, teams owned by P1
                // and P2 yield only the P1 team.
                if (teamOwner != null && owner != null)
                    if (teamOwner.getPersonID().equals(owner.getPersonID()))
                        BeaconMoveFragment.this.teams.add(t);
            }

            // On this first pass, sites are loaded for the beacon's current team, not for
            // targetTeam.
            team.getSites(true, sitesCallback);
        }

        // Only shows a toast. Nothing here re-enables the controls or starts a new load.
        @Override
        public void onDidFailWithError(final BCError error) {
            Log.i(TAG, "error.getMessage()=" + error.getMessage());

            getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), error.getMessage() + " Please retry.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    private TeamCallbackAdapter sitesCallback = new TeamCallbackAdapter() {
        // Serves both the first site load and each reload after TeamPickerDialog picks a new team.
        @Override
        public void onDidLoadSites(List<BCSite> sites) {
            if (getActivity() == null)
                return;
            if (!resumed)
                return;

            BeaconMoveFragment.this.sites.clear();
            BeaconMoveFragment.this.sites.addAll(sites);

            // Both are reset before the search, so a site from a previous team cannot survive a
            // team change. Example: the beacon is at site S2. If the new team has S1 and S2, S2
            // becomes selected; if it has only S3, both stay null and the user must pick a site.
            initialSite = null;
            selectedSite = null;

            for (BCSite site : sites) {
                if (site.getSiteID().equals(beacon.getSiteID())) {
                    initialSite = site;
                    selectedSite = initialSite;
                }
            }

            // View changes go through runOnUiThread, which runs them at once on the main thread
            // and posts them otherwise.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Enabling also shows the options menu, whose creation calls updateSaveEnabled
                    // with the site found above.
                    setControlsEnabled(true);

                    if (selectedSite != null) {
                        tv_site_name.setText(selectedSite.getName());
                    }
                }
            });
        }

        // Reached after a successful move through beaconRefreshCallback, with the target team's
        // beacons.
        @Override
        public void onDidLoadBeacons(List<BCBeacon> beacons) {
            if (getActivity() == null)
                return;

            // Swaps in the refreshed copy that has the same beacon id. If none matches, the
            // pre-move object is passed on.
            for (BCBeacon b : beacons) {
                if (b.getBeaconID().equals(beacon.getBeaconID())) {
                    beacon = b;
                    break;
                }
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BeaconFragment bf = new BeaconFragment();

                    // The bundle is filled after setArguments, but it is the same object, so the
                    // later puts still reach the new fragment.
                    Bundle b = new Bundle();
                    bf.setArguments(b);

                    // The new screen gets the moved beacon and the team it now belongs to.
                    b.putParcelable(BCRevealApp.fromBeaconKey, beacon);
                    b.putParcelable(BCRevealApp.fromTeamKey, targetTeam);

                    ((MainActivity) getActivity()).showFragmentWithPop(bf, false, true);
                }
            });
        }

        @Override
        public void onDidFailWithError(final BCError error) {
            // Unlike onDidLoadBeacons, failures are also ignored once the fragment is paused.
            if (getActivity() == null)
                return;
            if (!resumed)
                return;

            Log.i(TAG, "error.getMessage()=" + error.getMessage());

            getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), error.getMessage() + " Please retry.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * Save is enabled only when both a site and a team are chosen and the pair differs from the
     * beacon's current site and team. Example: the beacon is at site S1 in team T1. Choosing T1
     * with S1 disables save, while T2 with S1 or T1 with S2 enables it.
     */
    private void updateSaveEnabled() {
        if (saveMenuItem != null) {
            boolean bSit = true;
            boolean bTeam = true;

            if (selectedSite == null)
                bSit = false;

            if (targetTeam == null)
                bTeam = false;

            boolean enabled = bSit && bTeam;
            if (enabled) {
                if (selectedSite.getSiteID().equals(beacon.getSiteID()) &&
                        targetTeam.getTeamID().equals(beacon.getTeamID())) {
                    enabled = false;
                }
            }

            saveMenuItem.setEnabled(enabled);
        }
    }

    /**
     * Opens the team picker and hands it this fragment, so that OK can write targetTeam and call
     * onTeamSelected.
     */
    @OnClick(R.id.rl_sel_team)
    public void rl_sel_team() {
        TeamPickerDialog dial = new TeamPickerDialog();
        dial.setParent(this);
        dial.show(getFragmentManager(), "selectTeam");
    }

    /**
     * The site picker lists the sites of the most recently loaded team.
     */
    @OnClick(R.id.rl_sel_site)
    public void rl_sel_site() {
        SitePickerDialog dial = new SitePickerDialog();
        dial.setParent(this);
        dial.show(getFragmentManager(), "selectSite");
    }

    /**
     * Only logs. The switch's state is read when save is pressed and passed to moveBeaconToTeam as
     * its third argument.
     */
    @OnCheckedChanged(R.id.b_keep)
    public void b_keep(CompoundButton button, boolean isChecked) {
        Log.d(TAG, "isChecked" + isChecked);
    }

    /**
     * One switch for the whole screen. True hides the progress view and enables the rows, the
     * switch and the menu; false locks them during any load.
     */
    private void setControlsEnabled(boolean f) {
        rl_sel_site.setEnabled(f);
        rl_sel_team.setEnabled(f);
        b_keep.setEnabled(f);

        pb.setVisibility(f ? View.GONE : View.VISIBLE);

        setHasOptionsMenu(f);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The cancel/save menu is built only when a team came in the arguments.
        if (team != null) {
            inflater.inflate(R.menu.menu_cancel_save, menu);

            saveMenuItem = menu.findItem(R.id.menuitem_save);
            // Called right away so a newly built menu reflects the current selection.
            updateSaveEnabled();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.i(TAG, "item=" + item);

        // user clicked the save menu icon
        if (item.getItemId() == R.id.menuitem_save) {
            // Depends on save being enabled only when both targetTeam and selectedSite are set.
            Log.d(TAG, targetTeam.getName() + ":" + selectedSite.getName());

            // Locks the screen during the move. It is unlocked again through sitesCallback, or
            // when the move fails.
            setControlsEnabled(false);

            beacon.moveBeaconToTeam(
                    targetTeam, selectedSite,
                    b_keep.isChecked(), beaconRefreshCallback);
        } else if (item.getItemId() == R.id.menuitem_cancel) {
            // Cancel leaves the screen at once and discards the selection.
            getActivity().getFragmentManager().popBackStackImmediate();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives the result of moveBeaconToTeam.
     */
    private BeaconCallbackAdapter beaconRefreshCallback = new BeaconCallbackAdapter() {
        @Override
        public void onDidRefreshBeacon() {
            // If the fragment is gone or not resumed when the move finishes, nothing follows and
            // the controls stay locked.
            if (getActivity() == null)
                return;
            if (!resumed)
                return;

            // Reloads the target team's beacons with false as the first argument. The answer lands
            // in sitesCallback.onDidLoadBeacons, which opens the detail screen.
            targetTeam.getBeacons(false, sitesCallback);
        }

        @Override
        public void onDidFailWithError(final BCError error) {
            if (getActivity() == null)
                return;

            Log.i(TAG, "error.getMessage()=" + error.getMessage());

            getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setControlsEnabled(true);
                    Toast.makeText(getActivity(), error.getMessage() + " Please retry.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * Called by TeamPickerDialog after it sets targetTeam to a different team. The site label is
     * cleared and the screen locked while that team's sites load; onDidLoadSites then recomputes
     * selectedSite.
     */
    private void onTeamSelected() {
        tv_team_name.setText(targetTeam.getName());
        tv_site_name.setText("");

        setControlsEnabled(false);

        targetTeam.getSites(true, sitesCallback);

        // This runs before the sites arrive, so it still checks the previous selectedSite against
        // the new team.
        updateSaveEnabled();
    }

    /**
     * Called by SitePickerDialog after it sets selectedSite to a different site. Only the label
     * and the save state change; no load is started.
     */
    public void onSiteSelected() {
        tv_site_name.setText(selectedSite.getName());

        updateSaveEnabled();
    }

    /**
     * Modal list of parent.teams shown as radio buttons. The parent reference is set by setParent
     * and is not kept when the dialog is recreated.
     */
    public static class TeamPickerDialog extends DialogFragment {
        RadioGroup radioGroup;
        BeaconMoveFragment parent;
        /**
         * Index into parent.teams of the checked row. It stays -1 until populateButtons matches
         * targetTeam or the user taps a row.
         */
        int selectedIndex = -1;

        public void setParent(BeaconMoveFragment parent) {
            this.parent = parent;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Rebuilt by the system without its parent (after a rotation, say): it closes, and
            // the row opens it again.
            if (parent == null) {
                setShowsDialog(false);
                dismiss();
                return null;
            }
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_region, null);

            radioGroup = (RadioGroup) view.findViewById(R.id.rg_region);

            populateButtons(view);

            return new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_drawer)
                    .setTitle("select team")
                    .setView(view)
                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Picking the team that is already set does nothing, so no reload is
                            // started.
                            BCTeam team = parent.teams.get(selectedIndex);

                            // if the team is not already selected
                            if (!team.getTeamID().equals(parent.targetTeam.getTeamID())) {
                                parent.targetTeam = team;
                                parent.onTeamSelected();
                            }
                        }
                    })
                    .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();
        }

        private void populateButtons(View v) {

            // One button per team, in list order, each tagged with its index so the click handler
            // can recover it.
            RadioButton[] b = new RadioButton[parent.teams.size()];

            for (int i = 0; i < b.length; i++) {
                b[i] = new RadioButton(getActivity());
                radioGroup.addView(b[i]);

                b[i].setText(parent.teams.get(i).getName());
                b[i].setTag(new Integer(i));

                b[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedIndex = (Integer) v.getTag();
                    }
                });

                // Pre-checks the row whose id matches targetTeam and starts selectedIndex there.
                if (parent.teams.get(i).getTeamID().equals(parent.targetTeam.getTeamID())) {
                    b[i].setChecked(true);
                    selectedIndex = i;
                }
            }
        }
    }

    /**
     * Works like TeamPickerDialog but over parent.sites, writing selectedSite and calling
     * onSiteSelected.
     */
    public static class SitePickerDialog extends DialogFragment {
        RadioGroup radioGroup;
        BeaconMoveFragment parent;
        int selectedIndex = -1;

        public void setParent(BeaconMoveFragment parent) {
            this.parent = parent;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Rebuilt by the system without its parent (after a rotation, say): it closes, and
            // the row opens it again.
            if (parent == null) {
                setShowsDialog(false);
                dismiss();
                return null;
            }
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_region, null);

            radioGroup = (RadioGroup) view.findViewById(R.id.rg_region);

            populateButtons(view);

            return new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_drawer)
                    .setTitle("Select Site")
                    .setView(view)
                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            BCSite site = parent.sites.get(selectedIndex);
                            // A null current selection counts as different, so any choice is
                            // applied.
                            if (parent.selectedSite == null ||
                                    !site.getSiteID().equals(parent.selectedSite.getSiteID())) {
                                parent.selectedSite = site;
                                parent.onSiteSelected();
                            }
                        }
                    })
                    .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();
        }

        private void populateButtons(View v) {

            RadioButton[] b = new RadioButton[parent.sites.size()];

            for (int i = 0; i < b.length; i++) {
                b[i] = new RadioButton(getActivity());
                radioGroup.addView(b[i]);

                b[i].setText(parent.sites.get(i).getName());
                b[i].setTag(new Integer(i));

                b[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedIndex = (Integer) v.getTag();
                    }
                });

                // When no site is selected, every row passes this test. The RadioGroup keeps only
                // the last one checked, and selectedIndex ends at the last index, for example 2
                // for three sites.
                if (parent.selectedSite == null ||
                        parent.sites.get(i).getSiteID().equals(parent.selectedSite.getSiteID())) {
                    b[i].setChecked(true);
                    selectedIndex = i;
                }
            }
        }
    }
}
