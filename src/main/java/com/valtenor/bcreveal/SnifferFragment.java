/*
 * Shows a filterable list of scanned beacons, starting micro-location updates when the view is
 * built and stopping them with the same callback when the view is destroyed. Four toggle buttons
 * each set exactly one show flag, mark only their own button selected, clear the adapter and show
 * the progress view. Search text typed in the options-menu SearchView is passed to the adapter's
 * filter. When a current person exists, a team request is sent and teamsLoading is set, and while
 * it is set row taps only show a toast. Tapping a beacon row opens a BeaconFragment whose
 * arguments carry the beacon, preferably a cached copy, its team and a source key.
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
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;

import com.valtenor.bcreveal.utils.AppUtils;
import com.valtenor.bcreveal.utils.BeaconReflector;
import com.valtenor.bcreveal.utils.PersonCallbackAdapter;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCMicroLocationManager;
import com.valtenor.sdk.BCMicroLocationManagerCallback;
import com.valtenor.sdk.BCPerson;
import com.valtenor.sdk.BCTeam;

import java.util.Map;

public class SnifferFragment extends BaseBeaconFragment implements SearchView.OnQueryTextListener {
	private static String logTag = "SnifferFragment";

	@InjectView(R.id.b_nearby)
	TextView b_nearby;
	@InjectView(R.id.b_all)
	TextView b_all;
	@InjectView(R.id.b_verified)
	TextView b_verified;
    @InjectView(R.id.b_updates)
    TextView b_updates;
	@InjectView(R.id.lv_sniffer)
	ListView lv_sniffer;
	@InjectView(R.id.pb)
	View pb;

	/**
	 * Last text passed to onQueryTextChange, kept alongside the filter applied to the adapter.
	 */
	String queryText;
	SnifferAdapter siteAdapter;

	/**
	 * Passed as a title to injectViewsWithTitles when the view is built.
	 */
	String siteFilter;

	/**
	 * Each button handler sets exactly one of these four true and the rest false; onCreateView
	 * sets showAll to true.
	 */
	boolean showAll;
	boolean showNearby;
	boolean showVerified;
    boolean showUpdates;

	/**
	 * Teams keyed by team ID and looked up with a beacon's team ID when its row is tapped; when
	 * null or empty, no team argument is added.
	 */
	Map<String, BCTeam> teamsById;

	SearchView searchView;

	BCPerson person;
	/**
	 * Set right after each team request is sent; while true, row taps show a toast instead of
	 * opening a beacon.
	 */
	boolean teamsLoading;

	private BCMicroLocationManagerCallback locationCallback;
	private PersonCallbackAdapter teamCallback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(logTag, "onCreate()");
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the search, reload and update-all
		// actions never appear.
		setHasOptionsMenu(true);

	}

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume rather than once in onCreate, paired with AppUtils.dismissDialogs
        // in onPause.
        AppUtils.promptEnableBluetooth(getActivity());

        AppUtils.promptEnableLocation(getActivity());


    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.dismissDialogs();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(logTag, "onCreateView()");

		View v = inflater.inflate(R.layout.frag_sniffer, container, false);
		injectViewsWithTitles(v, siteFilter, null);

		// The adapter must exist before any button handler, menu action or search callback runs,
		// because each of them calls clear() or getFilter() on it.
		siteAdapter = new SnifferAdapter(getActivity(), R.layout.row_sniffer_site);
		showAll = true;
		lv_sniffer.setAdapter(siteAdapter);
		lv_sniffer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (teamsLoading) {
					Toast.makeText(getActivity(), "Loading teams information, please wait...", Toast.LENGTH_LONG).show();
				} else {
					// The row is read through the list's current adapter; type 0 marks a beacon
					// row, and any other type is only logged.
					SnifferItem row = (SnifferItem) lv_sniffer.getAdapter().getItem(position);
					Log.i(logTag, "position=" + position + " item=" + row.label);
					// Collapses the search field before the list is left behind.
					collapseSearch(searchView);
					if (row.type == 0) {
						// case a beacon
						BCBeacon bb = row.beacon;
						Log.i(logTag, "position bb.getName()=" + bb.getName());
						Fragment frag = new BeaconFragment();
						Bundle args = new Bundle();

						// try to get an existing beacon model
						BCBeacon cached_beacon = BeaconReflector.getCachedBeacon(bb);
						if (cached_beacon != null) {
							args.putParcelable(BCRevealApp.fromBeaconKey, cached_beacon);
						}
						else {
							args.putParcelable(BCRevealApp.fromBeaconKey, bb);
						}

						// teamsById may be null when no teams were loaded; a missing team ID puts a
						// null team into the arguments.
						if (teamsById != null && !teamsById.isEmpty()) {
							BCTeam team = teamsById.get(bb.getTeamID());
							args.putParcelable(BCRevealApp.fromTeamKey, team);
						}

						// Records snifferKey under fromKey as the source of this navigation.
						args.putString(BCRevealApp.fromKey, BCRevealApp.snifferKey);
						frag.setArguments(args);
						((MainActivity) getActivity()).showFragment(frag);
					} else {
						Log.i(logTag, "position text=" + row.label);
					}

				}
			}

		});

		// A team request is sent only when a current person exists; otherwise teamsLoading is not
		// set here and taps open rows without a team argument.
		person = BCRevealApp.currentPerson;

		if (person != null) {
			person.getTeams(false, teamCallback);
			teamsLoading = true;
		}

		// start scanning...
		BCMicroLocationManager.getInstance().startUpdatingMicroLocation(locationCallback);

		// Matches the showAll mode set above, so the first button is marked selected before any
		// click.
		b_all.setSelected(true);

		return v;
	}


	@Override
	public void onDestroyView() {
		Log.i(logTag, "onDestroyView()");
		// Uses the same callback object passed to startUpdatingMicroLocation, so the updates begun
		// in onCreateView end here.
		BCMicroLocationManager.getInstance().stopUpdatingMicroLocation(locationCallback);
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(logTag, "onViewCreated() lv_sniffer=" + lv_sniffer);
	}

	@OnClick(R.id.b_all)
	public void b_all() {
		Log.i(logTag, "click site");
		showAll = true;
        showVerified = false;
        showNearby = false;
        showUpdates = false;
		b_all.setSelected(true);
		b_verified.setSelected(false);
        b_nearby.setSelected(false);
        b_updates.setSelected(false);

        // All four handlers end alike: clear the list and show pb; they differ only in which flag
        // and which button are set.
        siteAdapter.clear();
		pb.setVisibility(View.VISIBLE);
    }

	@OnClick(R.id.b_verified)
	public void b_verified() {
		Log.i(logTag, "click mode");
		showAll = false;
        showVerified = true;
        showNearby = false;
        showUpdates = false;
		b_all.setSelected(false);
		b_verified.setSelected(true);
        b_nearby.setSelected(false);
        b_updates.setSelected(false);

        pb.setVisibility(View.VISIBLE);
        siteAdapter.clear();
    }

	@OnClick(R.id.b_nearby)
	public void b_nearby() {
		Log.i(logTag, "click proximity");
		showAll = false;
        showVerified = false;
        showNearby = true;
        showUpdates = false;
		b_all.setSelected(false);
		b_verified.setSelected(false);
        b_nearby.setSelected(true);
        b_updates.setSelected(false);

        pb.setVisibility(View.VISIBLE);
		siteAdapter.clear();
    }

    @OnClick(R.id.b_updates)
    public void b_updates() {
        Log.i(logTag, "click updates");
        showAll = false;
        showVerified = false;
        showNearby = false;
        showUpdates = true;
        b_all.setSelected(false);
        b_verified.setSelected(false);
        b_nearby.setSelected(false);
        b_updates.setSelected(true);

        pb.setVisibility(View.VISIBLE);
        siteAdapter.clear();
    }
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.menu_update_reload, menu);
		super.onCreateOptionsMenu(menu, menuInflater);

		MenuItem item = menu.findItem(R.id.action_search);
		// Kept in a field so row taps and option items can collapse the search before acting.
		searchView = (SearchView) item.getActionView();
		searchView.setOnQueryTextListener(this);
		styleSearchView(searchView);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every menu action collapses the search first, whichever item was chosen.
		collapseSearch(searchView);

		int id = item.getItemId();
		if (id == R.id.action_reload) {
			Log.i(logTag, "action_reload");
			// Reload clears the list and requests teams again when a person is set; scanning is
			// not restarted here.
			siteAdapter.clear();
			if (person != null) {
				person.getTeams(false, teamCallback);
				teamsLoading = true;
			}

			pb.setVisibility(View.VISIBLE);

        } else if (id == R.id.action_updateall) {
            AutoUpdaterFragment fragment = new AutoUpdaterFragment();
            getMainActivity().showFragment(fragment);
        }

		// The superclass result is returned whether or not an action was handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submission to the SearchView's default handling; filtering
		// already happens on each text change.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// The filter runs on each keystroke, and returning true marks the change as handled.
		siteAdapter.getFilter().filter(newText);
		queryText = newText;
		return true;
	}

}
