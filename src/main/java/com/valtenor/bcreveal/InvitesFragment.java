/*
 * Lists team invites, either fetched for a team or taken from a person's cached invites, with both
 * read from the fragment arguments. onCreateView reuses an existing adapter, starts an
 * asynchronous fetch through teamInviteListener, or builds the adapter at once from the cache.
 * onPause detaches and drops the adapter, so each new view loads again. Once a team's invites
 * arrive the add item is enabled, and it opens InviteFragment for the same team on the back stack.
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
import android.widget.ListView;
import android.widget.Toast;

import butterknife.InjectView;

import com.valtenor.bcreveal.adapters.InvitesAdapter;
import com.valtenor.bcreveal.utils.TeamCallbackAdapter;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCPerson;
import com.valtenor.sdk.BCTeam;
import com.valtenor.sdk.BCTeamInvite;

import java.util.ArrayList;
import java.util.List;

public class InvitesFragment extends BaseFragment {
	private static String LOG_TAG5 = "InvitesFragment";
    @InjectView(R.id.pb) View pb;
    @InjectView(R.id.lv) ListView lv;
    
    /**
     * Set when invites are shown and nulled in onPause; if it is non-null at onCreateView, the
     * list is reattached without a new fetch.
     */
    private InvitesAdapter adapter;
    private BCTeam team;
    private String title = "Invites";

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.frag_invites, container, false);
    		
            Bundle b = getArguments();

			if (b != null) {
				team = b.getParcelable(BCRevealApp.fromTeamKey);				
				BCPerson person = b.getParcelable(BCRevealApp.fromPersonKey);
				
	    		injectViewsWithTitles(rootView, title, null);

		    		
    			if (adapter != null) {
    	            lv.setAdapter(adapter);
    				pb.setVisibility(View.GONE);

    			} else {
    				if (team != null) {
    					// The spinner stays visible until teamInviteListener hides it when the
    					// invites load.
    					pb.setVisibility(View.VISIBLE);
    					team.getTeamInvites(false, teamInviteListener);
    				} else if (person != null) {
    					// A person's own invites are the ones the SDK holds for them.
    					List<BCTeamInvite> invites = person.getCachedTeamInvites();
    					adapter = new InvitesAdapter(getActivity(), R.id.action_page_title,
    							invites != null ? invites : new ArrayList<BCTeamInvite>());
    					lv.setAdapter(adapter);
    					pb.setVisibility(View.GONE);
    				}
    			}
    			

            }

            return rootView;
            
    }
    
    @Override
    public void onPause() {
    	
        if (lv != null) {
        	// Unhooking the adapter here sends the next onCreateView down the fetch or cache path.
        	lv.setAdapter(null);
        	adapter = null;
        }

    	super.onPause();
    }
    
    
	TeamCallbackAdapter teamInviteListener = new TeamCallbackAdapter() {
		
        @Override
		public void onDidLoadTeamInvites(final List<BCTeamInvite> invites) {
			if (getActivity() == null || !resumed) {
				return;
			}

			// Adapter and visibility changes are posted to the UI thread because they touch views.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
		        	adapter = new InvitesAdapter(getActivity(), R.id.action_page_title, invites);
		        	lv.setAdapter(adapter);

					pb.setVisibility(View.GONE);
			        // The add menu appears only after a team's invites load; the person path never
			        // enables it.
			        setHasOptionsMenu(true);

				}
			});
        	
        }

        @Override
        public void onDidFailWithError(final BCError e) {
        	if (getActivity() == null || !resumed) {
        		return;
        	}
        	
        	getActivity().runOnUiThread(new Runnable() {
        		public void run() {
        			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        		}
        	});
        	
        }

	};    
    
    

    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_add, menu); 
    }
    
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == R.id.menuitem_add) {
            	Fragment fragment = new InviteFragment();
        		Bundle bundle = new Bundle();
        		// The new InviteFragment needs the team under fromTeamKey to have something to
        		// send the invite through.
        		bundle.putParcelable(BCRevealApp.fromTeamKey, team);
        		fragment.setArguments(bundle);
            	((MainActivity)getActivity()).showFragment(fragment);
            }
            
            return super.onOptionsItemSelected(item);
    }
    
 
}//InvitesFragment
