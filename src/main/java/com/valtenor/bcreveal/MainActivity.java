/*
 * Hosts the navigation drawer and a single content container, swaps fragments into it and keeps
 * the action bar title in step. Drawer selections clear the back stack and add the section's
 * fragment with no back stack entry. showFragment adds a back stack entry named by class simple
 * name, which popBackStackTo later matches. Lifecycle callbacks tell ValteNorSDK about foreground,
 * background and shutdown, and logOut clears stored credentials before returning to LoginActivity.
 */
package com.valtenor.bcreveal;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtenor.sdk.BCAccountManager;
import com.valtenor.sdk.BCAccountManagerCallback;
import com.valtenor.sdk.BCApp;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCMicroLocationManager;
import com.valtenor.sdk.BCPerson;
import com.valtenor.sdk.ValteNorSDK;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
	private static String LOG_TAG = "MainActivity";
    private NavigationDrawerFragment navigationDrawer;
    /**
     * Shared by updateTitleForSection and setActionBarText; updateActionBar reads these fields
     * rather than taking arguments.
     */
    private String title;
    private String subtitle;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        navigationDrawer = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);

        title = getTitle().toString();

        //setup the side menu list view
        navigationDrawer.setUp2(R.id.navigation_drawer, (DrawerLayout)findViewById(R.id.drawer_layout));
        
        // Micro-location updates are started each time the activity is created.
        BCMicroLocationManager.getInstance().startUpdatingMicroLocation(null);
    }
    
    @Override
    protected void onDestroy() {
    	ValteNorSDK.stopPurring();
    	super.onDestroy();
    }
    
    
    @Override
    protected void onPause() {
    	// Pause and resume report background and foreground to the SDK before the framework's own
    	// handling runs.
    	ValteNorSDK.didEnterBackground();
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	ValteNorSDK.didEnterForeground();
    	super.onResume();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    }
    
    private void popAllBackStack() {
    	// Count is read once, then that many immediate pops run; with three entries, three pops
    	// leave the stack empty.
    	int count = getFragmentManager().getBackStackEntryCount();

		for(int i = 0; i < count; ++i) {
		    getFragmentManager().popBackStackImmediate();
		}
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
    	//whenever the user clicks on an item on the side menu, flush back stack 
    	popAllBackStack();

		// The factory may return null for a position; the container then keeps its current
		// fragment, although the back stack has already been cleared.
		Fragment fragment = SideMenuFragmentFactory.createFragment(this, position);

		if (fragment != null) {
	        switchFragment(fragment, true);
		}
		
    }
    
    public void logOut() {
    	SharedPreferences prefs = getSharedPreferences(
    		      getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
    	
    	// Stored credentials are nulled, so a later read by LoginActivity gets null.
    	prefs.edit().putString(StartActivity.userKey, null).commit();
    	prefs.edit().putString(StartActivity.passKey, null).commit();

    	BCAccountManager accountManager = BCAccountManager.getInstance();

    	// With an account manager, finish waits for onDidLogOff; without one the activity finishes
    	// at once. LoginActivity starts in both cases.
    	if (accountManager != null) {
    		accountManager.logOff(accountCallback);
    	} else {
    		finish();
    	}
    	
    	Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
		startActivity(loginIntent);
    }

    private BCAccountManagerCallback accountCallback = new BCAccountManagerCallback() {
		
		@Override
		public void onDidVerifyApp(BCApp app) {}
		
		@Override
		public void onDidLogInPerson(BCPerson person) {}
		
		@Override
		public void onDidLogOff() {
			finish();
		}

		@Override
		public void onDidFailWithError(BCError error) {}
	};

    @Override
    public void onBackPressed() {
    	Fragment currentFrag = getFragmentManager().findFragmentById(R.id.container);
		getFragmentManager().beginTransaction().remove(currentFrag).commit();
		
		int count = getFragmentManager().getBackStackEntryCount();
		for(int i = 0; i < count; ++i) {
			getFragmentManager().getBackStackEntryAt(i);
		}

		super.onBackPressed();
    }
    
    /**
     * Non-animated switch, so the fragment goes onto the back stack and Back returns to the
     * previous one.
     */
    public void showFragment(Fragment fragment) {
    	switchFragment(fragment, false);
    }

    public void showFragmentWithPop(Fragment fragment, boolean animated, boolean pop) {
    	if (pop) {
    		// Pops first so the new fragment replaces the matched entry instead of stacking on top
    		// of it.
    		popBackStackTo(fragment);
    	}
	    switchFragment(fragment, animated);
    }
    
    public void switchFragment(Fragment fragment, boolean animated) {
    	FragmentTransaction transaction = getFragmentManager().beginTransaction();
    	// Animated switches swap the current fragment for the new one without recording a back
    	// stack entry.
    	if (animated) {
    		transaction.setCustomAnimations(
    				R.anim.slide_right_enter, R.anim.slide_right_exit,
    				R.anim.slide_left_enter, R.anim.slide_left_exit);
    		
			Fragment currentFrag = getFragmentManager().findFragmentById(R.id.container);
		
			if (currentFrag != null) {
				transaction.remove(currentFrag);
				transaction.add(R.id.container, fragment).commit();
			} else {
				transaction.add(R.id.container, fragment).commit();
			}
    	} else {
    		Fragment currentFrag = getFragmentManager().findFragmentById(R.id.container);
    		// The non-animated path uses the opposite slide direction and names the entry after
    		// the fragment's simple class name, the name popBackStackTo compares against.
    		transaction.setCustomAnimations(
    				R.anim.slide_left_enter, R.anim.slide_left_exit, 
    				R.anim.slide_right_enter, R.anim.slide_right_exit);
    		transaction.remove(currentFrag);
    		transaction.add(R.id.container, fragment);
    		transaction.addToBackStack(fragment.getClass().getSimpleName()).commit();
    	}
    }

	private void popBackStackTo(Fragment fragment) {
		List<Integer> poppedFragments = new ArrayList<Integer>();		
		
		boolean success = false;
		int count = getFragmentManager().getBackStackEntryCount();
		
		// A TeamsFragment target collects every entry, so the whole stack is popped. Other targets
		// collect from the top down to and including the first entry whose name equals the
		// target's simple class name.
		if (fragment.getClass().getSimpleName().equals("TeamsFragment")) {
			//if we are popping to the teams, just pop everything
		
			for (int i=count-1; i>=0; i--) {
				FragmentManager.BackStackEntry entry = getFragmentManager().getBackStackEntryAt(i);	
				poppedFragments.add(entry.getId());
			}
			
			success = true;
			
		} else {
		
			for(int i = count-1; i >= 0; --i) {
				FragmentManager.BackStackEntry entry = getFragmentManager().getBackStackEntryAt(i);			
				poppedFragments.add(entry.getId());
			
				if (entry.getName().equals(fragment.getClass().getSimpleName())) {
					success = true;
					break;
				}
			}
		}
		
		// Popping starts with the deepest collected id, and inclusive popping removes that entry
		// plus everything above it. For example, stack A,B,C with target B collects C then B, so B
		// is popped first and C goes with it. No match leaves the stack alone.
		if (success) {
			for (int i = poppedFragments.size()-1; i >= 0; --i) {
				int fragmentID = poppedFragments.get(i);
				getFragmentManager().popBackStackImmediate(fragmentID, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}
	}

    public void updateTitleForSection(int number) {
        //set the title for this fragment
    	switch (number) {
            case 1:
    	       	title = getString(R.string.title_sidemenu_profile);
                break;
            case 2:
		       	title = getString(R.string.title_sidemenu_teams);
                break;
            case 3:
		       	title = getString(R.string.title_sidemenu_sniffer);
                break;
            case 4:
        		title = getString(R.string.title_sidemenu_logout);
                break;
            default:
            	// Any number outside 1 to 4 shows the literal 'DEFAULT' title; for example, 2
            	// shows the teams title.
            	title = "DEFAULT";
    	}
        
        updateActionBar();
    }

    public void updateActionBar() {
    	ActionBar actionbar = getActionBar();
    	// The title is blanked first and replaced only when non-null, and a null subtitle is
    	// cleared rather than left over from the previous screen.
    	actionbar.setTitle("");
    	actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    	actionbar.setDisplayShowTitleEnabled(true);
    	
    	if (title != null) {
	    	actionbar.setTitle(title);
    	}
    	
    	if (subtitle != null) {
	    	actionbar.setSubtitle(subtitle);
    	} else {
    		actionbar.setSubtitle(null);
    	}
    	
    	setTitle(title);
    }
	
    public void setActionBarText(String title, String subtitle) {
    	this.title = title;
    	this.subtitle = subtitle;
    	
    	updateActionBar();
    }
    		
    public static class PlaceholderFragment extends Fragment {
    	
        /**
         * Stores the section number in the arguments, where onCreateView shows it and onAttach
         * turns it into the action bar title; the host must be a MainActivity for that cast.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            TextView textView = (TextView)rootView.findViewById(R.id.section_label);
            textView.setText(Integer.toString(getArguments().getInt("section_number")));
            
            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            ((MainActivity)activity).updateTitleForSection(
                    getArguments().getInt("section_number"));
        }
    }

}//
