package com.valtenor.bcreveal;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {
    private static String LOG_TAG = "NavigationDrawerFragment";
    
	/**
	 * Shared preference key tracking whether the user has learned about the drawer.
	 */
    private static final String PREFERENCE_NAME = "navigation_drawer_learned";

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationDrawerCallbacks callbacks;

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle drawerToggle;

	private DrawerLayout drawerLayout;
	private ListView drawerListView;
	private View drawerContainer;
	private boolean userLearnedDrawer;
	/**
	 * True only after recreation; then the drawer is not opened automatically.
	 */
	private boolean fromSavedInstanceState;
	/**
	 * Index into the side-menu rows, saved and restored across recreation.
	 */
	private int currentPosition = 0;

	public NavigationDrawerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read in the flag indicating whether or not the user has demonstrated awareness of the drawer.
		userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREFERENCE_NAME, false);

		if (savedInstanceState != null) {
			// Missing key yields 0, the first row.
			currentPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
			fromSavedInstanceState = true;
		}
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);  //tells Android that this fragment has menu items it wants to add.
		
        Log.d(LOG_TAG, "onActivityCreated");

		// By this point onAttach has set callbacks, so the activity receives the restored or first
		// position.
		selectItem(currentPosition);
	}

	@Override 
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        Log.d(LOG_TAG, "onViewCreated");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");

		drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

		drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// A tap counts as learning the drawer, so selections from here on close it.
				selectItem(position);
				
				markDrawerLearned();
				
				currentPosition = position;
	       		drawerListView.setItemChecked(currentPosition, true);

			}
		});
		
		// Rows follow SideMenuFragmentFactory.sideMenuTitles in order, so a row's position is the
		// position the factory receives.
		String [] itemNames = getItemNames(this);

		// Needs the activity to have an action bar for the themed context.
		drawerListView.setAdapter(new ArrayAdapter<String>(
			getActionBarCompat().getThemedContext(),
			R.layout.fragment_navigation_drawer_item,
			itemNames //items in side menu
		));

   		drawerListView.setItemChecked(currentPosition, true);  //enables cursor pointing / blue rollover

   		return drawerListView;
	}
	
		
	/**
	 * Returns null only for a null fragment; otherwise one resolved string per title id.
	 */
	public String [] getItemNames(Fragment frag) {
		String [] itemNames = null;
		if (frag==null) return itemNames;
		
		itemNames = new String[SideMenuFragmentFactory.sideMenuTitles.length];
		for (int i=0; i< SideMenuFragmentFactory.sideMenuTitles.length; i++) {
			itemNames[i] = frag.getString(SideMenuFragmentFactory.sideMenuTitles[i]);
		}
		
		return itemNames;
	}

	public boolean isDrawerOpen() {
		// False until setUp2 has supplied the layout.
		return drawerLayout != null && drawerLayout.isDrawerOpen(drawerContainer);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 *
	 * @param fragmentId   The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */
	public void setUp2(int fragmentId, DrawerLayout drawerLayout) {
        Log.d(LOG_TAG, "setUp()");
		// The container is found by this fragment's id in the activity, so setUp2 must run after
		// setContentView.
		drawerContainer = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;

		// set a custom shadow that overlays the main content when the drawer opens
		this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		
		// enable the action bar's home button to toggle the drawer
		ActionBar actionBar = getActionBarCompat();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// ActionBarDrawerToggle ties together the the proper interactions between the navigation drawer and the action bar app icon.
		drawerToggle = new ActionBarDrawerToggle(
			getActivity(),                    /* host Activity */
			this.drawerLayout,                    /* DrawerLayout object */
			R.drawable.ic_drawer,             /* nav drawer image to replace 'Up' caret */
			R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
			R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
		) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);

				if (!isAdded()) {
					return;
				}

				// Any open or close counts as learning the drawer; the menu is then rebuilt to
				// show or hide items.
				markDrawerLearned();
				
				getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);

				if (!isAdded()) {
					return;
				}

				markDrawerLearned();
				
				getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}
		};

		// If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
		if (!userLearnedDrawer && !fromSavedInstanceState) {
			this.drawerLayout.openDrawer(drawerContainer);
		}

		// Defer code dependent on restoration of previous instance state.
		this.drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});

		// The toggle receives open and close events only from here on.
		this.drawerLayout.setDrawerListener(drawerToggle);
	}

	private void markDrawerLearned() {
		// The preference is written once; later calls change nothing.
		if (!userLearnedDrawer) {
			userLearnedDrawer = true;
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			sp.edit().putBoolean(PREFERENCE_NAME, true).commit();
		}
	}
	
	private void selectItem(int position) {
		currentPosition = position;
        Log.d(LOG_TAG, "selectItem");
        
        if (drawerListView != null) {
            Log.d(LOG_TAG, "selectItem -- 1");

        	drawerListView.setItemChecked(position, true);
        }
        
        if (drawerLayout != null) {
	        Log.d(LOG_TAG, "selectItem -- 2");

			// For a first-time user the drawer is left open, so the auto-opened drawer stays
			// visible after the startup selection.
			if (userLearnedDrawer) {
				drawerLayout.closeDrawer(drawerContainer);
			}
        }

		// Null before onAttach and after onDetach; the selection is then only recorded locally.
		if (callbacks != null) {
	        Log.d(LOG_TAG, "selectItem -- 3");

			callbacks.onNavigationDrawerItemSelected(position);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        Log.d(LOG_TAG, "onAttach");
		try {
			// The host activity must implement NavigationDrawerCallbacks, or attaching fails.
			callbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
        Log.d(LOG_TAG, "onDetach");
		callbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
        Log.d(LOG_TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key.
		outState.putInt("selected_navigation_drawer_position", currentPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		drawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// If the drawer is open, hide action items related to the content view
		if (drawerLayout != null && isDrawerOpen()) {
			// Clears every item, including other fragments' items, while the drawer is open; open
			// and close invalidate the menu so this re-runs.
			menu.clear();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(LOG_TAG, "onCreateOptionsMenu");
		if (drawerLayout != null && isDrawerOpen()) {
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home-button taps go to the toggle first; a handled tap returns true.
		if (drawerToggle.onOptionsItemSelected(item)) {
			//handled by the drawer toggle
		} else {
			if (item.getItemId() == R.id.action_page_title) {
				Toast.makeText(getActivity(), "Example action.", Toast.LENGTH_SHORT).show();
			} else {
				return super.onOptionsItemSelected(item);
			}
		}

		return true;
	}

	private ActionBar getActionBarCompat() {
		// Callers use the result unchecked, so the activity must show an action bar.
		return getActivity().getActionBar();
	}

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(int position);
	}
}//NavigationDrawerFragment
