/*
 * Screen for inviting someone to a team by email. onCreateView reads the team from the fragment
 * arguments and keeps its name. The send menu item trims and checks the typed address, builds a
 * BCTeamInvite and hands it to the team with inviteListener. The listener reports success or
 * failure on the UI thread, and on success it pops this screen off the back stack.
 */
package com.valtenor.bcreveal;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import butterknife.InjectView;

import com.valtenor.bcreveal.utils.TeamCallbackAdapter;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCTeam;
import com.valtenor.sdk.BCTeamInvite;

public class InviteFragment extends BaseFragment {
	private static String LOG_TAG4 = "InviteFragment";

    @InjectView(R.id.et_email) EditText et_email;
    @InjectView(R.id.sw_contributor) Switch sw_contributor;

    /**
     * Team taken from the arguments under BCRevealApp.fromTeamKey; it stays null when there are no
     * arguments or no team in them.
     */
    BCTeam team;
    
    String title = "Invite";
    String teamName = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the send item from menu_invite is never added to the action bar.
        setHasOptionsMenu(true);

    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_invite, container, false);

        Bundle b = getArguments();
        if (b != null) {
        	team = (BCTeam) b.get(BCRevealApp.fromTeamKey);
        	if (team != null) {
        		teamName = team.getName();
        	}
        }

        injectViewsWithTitles(rootView, title, teamName);
                
        return rootView;
        
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_invite, menu); 
    }
    
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		Log.i(LOG_TAG4, "item="+item);

		// The keyboard is hidden for every selected item, before the item id is checked.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_email.getWindowToken(),0);
		
        if (item.getItemId() == R.id.menuitem_send) {
            Log.i(LOG_TAG4, "send="+et_email.getText());

            String send_email_text = et_email.getText().toString().trim();
            if (!isValidEmail(send_email_text)) {
        		Toast.makeText(getActivity(), "Invalid email address.", Toast.LENGTH_LONG).show();
                return super.onOptionsItemSelected(item);
            }
            BCTeamInvite invite = new BCTeamInvite();
            invite.setEmail(send_email_text);
            invite.setTeamName(teamName);
            team.sendTeamInvite(invite, inviteListener);

        }
        
        return super.onOptionsItemSelected(item);
    }

    
    TeamCallbackAdapter inviteListener = new TeamCallbackAdapter() {
        @Override
        public void onDidSendTeamInvite(BCTeamInvite teamInvite) {
			// Callbacks that arrive after the fragment has left its activity, or while it is not
			// resumed, are dropped, so no toast or back stack change reaches a screen that is
			// gone.
			if (getActivity() == null || !resumed) {
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getActivity(), "Invite sent.", Toast.LENGTH_LONG).show();
					// Returns to the fragment that was showing before this one was added to the
					// back stack.
					getFragmentManager().popBackStack();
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
    
    
    boolean isValidEmail(String text) {
    	return Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }
    
 
}//InviteFragment
