/*
 * Shows the current person's teams in a list, with a progress view until they load. On view
 * creation it reuses an adapter the fragment kept from an earlier load; otherwise it asks the
 * person for teams, or logs out when no person is set. The shared teamsCallback builds the adapter
 * on the UI thread and re-enables the options menu. The reload item clears the adapter, hides the
 * menu and repeats the request, and the add item opens an add screen. Tapping a row opens a detail
 * fragment with that team as a parcelable argument.
 */
package com.valtenor.bcreveal;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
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

import com.valtenor.bcreveal.adapters.TeamsAdapter;
import com.valtenor.bcreveal.utils.AppUtils;
import com.valtenor.bcreveal.utils.PersonCallbackAdapter;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCPerson;
import com.valtenor.sdk.BCTeam;

import java.util.List;

public class TeamsFragment extends BaseFragment
{
    
    private static String logTag = TeamsFragment.class.getSimpleName();
    private String title = "Teams";
    @InjectView(R.id.lv_teams) ListView lv_teams;
    @InjectView(R.id.pb) View pb;
    /**
     * Read again from the app-wide current person on each view creation; null means nobody is
     * signed in.
     */
    private BCPerson person;
    /**
     * Outlives the view, so coming back to this fragment rebinds the loaded list without a new
     * request; null means no list has loaded yet or a reload is pending.
     */
    private TeamsAdapter adapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.frag_teams, container, false);
        person = BCRevealApp.currentPerson;
        injectViewsWithTitles(view, title, null);
        
        // A kept adapter means teams were loaded before, so the list is shown at once and the
        // spinner hidden.
        if(adapter != null)
        {
            lv_teams.setAdapter(adapter);
            pb.setVisibility(View.GONE);
        }
        else
        {
            if(person != null)
            {
                person.getTeams(false, teamsCallback);
            }
            else
            {
                // With no person there is nothing to load, so the user is logged out and the early
                // return skips attaching the row click listener.
                getMainActivity().logOut();
                return view;
            }
        }
        lv_teams.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                // The adapter holds BCTeam items, so the row item is cast directly.
                BCTeam team = (BCTeam) parent.getItemAtPosition(position);
                Fragment frag = new TeamFragment();
                Bundle b = new Bundle();
                b.putString(BCRevealApp.modeKey, BCRevealApp.fromValueEditKey);
                b.putParcelable(BCRevealApp.itemKey, team);
                frag.setArguments(b);
                ((MainActivity)getActivity()).showFragment(frag);
            }
        });
        return view;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        AppUtils.promptEnableBluetooth(getActivity());
        AppUtils.promptEnableLocation(getActivity());
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        AppUtils.dismissDialogs();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_reload_add, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.menuitem_add)
        {
            Fragment frag = new TeamAddEditFragment();
            Bundle b = new Bundle();
            b.putString(BCRevealApp.modeKey, BCRevealApp.fromValueAddKey);
            frag.setArguments(b);
            ((MainActivity)getActivity()).switchFragment(frag, false);
        }
        else if(item.getItemId() == R.id.menuitem_reload)
        {
            // Clearing both the list and the stored adapter means a view recreated before this
            // request finishes fetches again instead of showing stale rows.
            lv_teams.setAdapter(null);
            adapter = null;
            pb.setVisibility(View.VISIBLE);
            // The menu stays hidden until onDidLoadTeams turns it back on, so reload and add
            // cannot be pressed again while the request is pending.
            setHasOptionsMenu(false);
            // If person is null the spinner stays visible and the menu stays hidden.
            if(person != null)
            {
                person.getTeams(false, teamsCallback);
            }
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Shared by the first load and by reload. Responses that arrive while the fragment is paused
     * or detached are dropped, so the spinner keeps showing until a later request succeeds.
     */
    private PersonCallbackAdapter teamsCallback = new PersonCallbackAdapter()
    {
        @Override
        public void onDidLoadTeams(final List<BCTeam> teams)
        {
            if(getActivity() == null || resumed == false)
            {
                return;
            }
            // View changes are posted with runOnUiThread so they run on the main thread, whatever
            // thread delivers the callback.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    adapter = new TeamsAdapter(getActivity(), R.layout.row_team, teams);
                    lv_teams.setAdapter(adapter);
                    pb.setVisibility(View.GONE);
                    setHasOptionsMenu(true);
                }
            });
        }
        
        @Override
        public void onDidFailWithError(final BCError error)
        {
            if(getActivity() == null || resumed == false)
            {
                return;
            }
            Log.i(logTag, "error=" + error);
            getMainActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Any load failure shows a toast with the error message and then logs the user
                    // out, rather than leaving an empty list.
                    Toast.makeText(getActivity(), error.getMessage() + " Please retry.", Toast.LENGTH_SHORT).show();
                    getMainActivity().logOut();
                }
            });
            
        }
    };
    
}
