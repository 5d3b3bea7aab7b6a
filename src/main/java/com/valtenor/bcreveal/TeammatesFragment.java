/*
 * Lists a team's members and opens a member's profile on tap. onCreateView reads the team from the
 * arguments and reuses an existing adapter if there is one; otherwise it starts a load whose
 * result arrives in teammatesCallback. The callback builds the adapter on the UI thread only while
 * resumed. A result that arrives before then is parked in pendingTeammates and replayed from
 * onResume. The invites menu is enabled only once a list has been shown.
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
import android.widget.Toast;

import butterknife.InjectView;

import com.valtenor.bcreveal.adapters.TeammatesAdapter;
import com.valtenor.bcreveal.utils.TeamCallbackAdapter;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCPerson;
import com.valtenor.sdk.BCTeam;

import java.util.List;

public class TeammatesFragment extends BaseFragment {

    private String title = "Teammates";
    private BCTeam team;
    private BCPerson owner;

    @InjectView(R.id.lv_teammates) ListView lv_teammates;
    @InjectView(R.id.pb) View pb;
    private TeammatesAdapter adapter;
    /**
     * Holds a loaded list that arrived while resumed was false. It is null when nothing is
     * waiting.
     */
    private List<BCPerson> pendingTeammates;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Teammates that arrived while paused are shown now.
        if (pendingTeammates != null) {
            // The field is cleared before the replay, so the callback can park the list again if
            // resumed is still false.
            List<BCPerson> teammates = pendingTeammates;
            pendingTeammates = null;
            teammatesCallback.onDidLoadTeammates(teammates);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_teammates, container, false);
        Bundle args = getArguments();
        if (args != null) {
            injectViewsWithTitles(view, title, null);
            team = (BCTeam) args.get(BCRevealApp.fromTeamKey);

            // adapter outlives a new onCreateView on the same instance. Returning to this screen
            // therefore shows the earlier list and hides the spinner without loading again.
            if (adapter != null) {
                lv_teammates.setAdapter(adapter);
                pb.setVisibility(View.GONE);
            } else {
                team.getTeammates(false, teammatesCallback);
            }

            owner = team.getOwner();

            // Takes the tapped item from the adapter and opens ProfileFragment with it, marking
            // the teammates key as the origin.
            lv_teammates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    BCPerson person = (BCPerson) parent.getItemAtPosition(position);
                    Fragment fragment = new ProfileFragment();
                    Bundle args = new Bundle();
                    args.putString(BCRevealApp.fromKey, BCRevealApp.teammatesKey);
                    args.putParcelable(BCRevealApp.fromPersonKey, person);
                    fragment.setArguments(args);
                    ((MainActivity) getActivity()).showFragment(fragment);
                }
            });

        }


        return view;
    }

    private TeamCallbackAdapter teammatesCallback = new TeamCallbackAdapter(){
        @Override
        public void onDidLoadTeammates(final List<BCPerson> teammates) {
            // Results are dropped when the fragment is detached; since adapter then stays null,
            // the next onCreateView loads again. While paused, they are kept for onResume.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!resumed) {
                            pendingTeammates = teammates;
                            return;
                        }
                        // Assigning adapter here is what lets a later onCreateView skip the
                        // reload.
                        adapter = new TeammatesAdapter(getActivity(), R.id.action_page_title, teammates);
                        lv_teammates.setAdapter(adapter);
                        pb.setVisibility(View.GONE);
                        // Enables the invites menu only after a list has been shown, so it is
                        // absent while the progress view is up.
                        setHasOptionsMenu(true);
                    }
                });
            }
        }

        @Override
        public void onDidFailWithError(final BCError error) {
            // Errors that arrive while detached or not resumed are dropped. Otherwise a short
            // toast shows the message.
            if (getActivity() != null && resumed) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_teammates, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Invites opens with the team under fromTeamKey. The base class result is returned for
        // every item.
        if (item.getItemId() == R.id.menuitem_invites) {
            Fragment fragment = new InvitesFragment();
            Bundle args = new Bundle();
            args.putParcelable(BCRevealApp.fromTeamKey, team);
            fragment.setArguments(args);
            ((MainActivity) getActivity()).showFragment(fragment);
        }
        return super.onOptionsItemSelected(item);
    }
}
