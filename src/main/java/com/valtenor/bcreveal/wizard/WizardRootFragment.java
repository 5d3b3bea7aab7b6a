/*
 * Hosts a six-step beacon edit wizard whose steps appear one at a time in a child placeholder with
 * slide animations. Beacon data and option arrays arrive in the arguments and are handed to each
 * step's fragment when that step is first needed. A shared string settings map collects each
 * step's choices. Both buttons first call the current step's isNextEnabled, which validates and
 * saves, and mode id "1" skips step 2 in both directions.
 */
package com.valtenor.bcreveal.wizard;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;

import com.valtenor.bcreveal.BCRevealApp;
import com.valtenor.bcreveal.BaseFragment;
import com.valtenor.bcreveal.R;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconLoudness;
import com.valtenor.sdk.BCBeaconMode;
import com.valtenor.sdk.BCBeaconRegion;
import com.valtenor.sdk.BCTargetSpeed;

import java.util.HashMap;
import java.util.Map;

public class WizardRootFragment extends BaseFragment
{
	@InjectView(R.id.b_previous)
	Button b_previous;
	
	@InjectView(R.id.b_next)
	Button b_next;
	
	/**
	 * Index of the visible step, from 0 for the name step to 5 for the update step.
	 */
	private int step = 0;
	
	/**
	 * Created in onCreate and reached by the steps through getSettings; each step writes its
	 * choice under its own key.
	 */
	private Map<String, String> settings;

	private BCBeacon beacon;
	private BCBeaconMode[] beaconModes;
	private BCBeaconLoudness[] beaconLoudnesses;
	private BCTargetSpeed[] targetSpeeds;
	private BCBeaconRegion[] beaconRegions;
	
	@OnClick(R.id.b_previous)
	public void click_b_previous() {
		if(step <= 0 ) return;
		// Going back still runs the current step's validation and save, so an invalid entry also
		// blocks moving backwards.
		if(getFragmentAt( step ).isNextEnabled()) {
			--step;
			// Mirrors the forward skip: from step 3 with mode "1" stored, going back lands on step
			// 1 instead of the region step.
			if(step == 2 && "1".equals(settings.get("BC_SETTINGS_UPDATE_BEACON_MODE_ID_KEY"))) {
				step = 1;
			}
			showFragment(getFragmentAt( step ), -1);
			// Any backward move leaves a later step available, so next is enabled again.
			b_next.setEnabled( true );
			
			if(step==0) {
				b_previous.setEnabled( false );
			}
		}
	};
	
	@OnClick(R.id.b_next)
	public void click_b_next() {
		if(step >= 6 ) return;
		if(getFragmentAt( step ).isNextEnabled()) {
			// From the mode step, mode id 1 skips the region step and moves to step 3, and any
			// other mode goes to step 2 by incrementing. When no mode id is stored, the step stays
			// at 1 and the same fragment is shown again.
			if(step == 1) {
				int beaconModeId = 1;
				String bmId = settings.get("BC_SETTINGS_UPDATE_BEACON_MODE_ID_KEY");
				if(bmId != null) {
					try {
						beaconModeId = Integer.parseInt(bmId);
						
						if(beaconModeId == 1) {
							step = 3;
						} else {
							step++;
						}
						
					} catch (NumberFormatException e) {
						Toast.makeText(getActivity(), "Beacon mode invalid.", Toast.LENGTH_LONG).show();
						// A non-numeric mode id sends the wizard back to step 0.
						step = 0;
					}
				}
	
			} else {
				step++;
			}
			
			showFragment(getFragmentAt( step ), 1);
			b_previous.setEnabled( true );
			
			// Step 5 is the last step, so next is disabled there.
			if(step==5) {
				b_next.setEnabled( false );
			}
		}

	}
	
	/**
	 * Each step is created once and cached, so returning to a step reuses the same instance and
	 * its arguments.
	 */
	private WizardStepFragment[] fragments = new WizardStepFragment[6];
	
	private WizardStepFragment getFragmentAt( int index )
	{
		if(fragments[index] == null) {
			switch(index) {
			case 0:
				fragments[index] = new WizardLocalNameFragment();
				Bundle f = new Bundle();
				f.putInt( "wizard_step", index );
				fragments[index].setArguments( f );
				break;
			case 1:
				fragments[index] = new WizardChooseModeFragment();
				Bundle options = new Bundle();
				options.putParcelableArray("beaconmodes", beaconModes);
				options.putInt( "wizard_step", 1 );
				fragments[index].setArguments( options );
				break;
			case 2:
				fragments[index] = new WizardBeaconRegionFragment();
				Bundle region = new Bundle();
				region.putInt( "wizard_step", 2 );
				region.putParcelableArray("beaconregions", beaconRegions);
				fragments[index].setArguments( region );
				break;
			case 3:
				fragments[index] = new WizardRangeFragment();
				Bundle options3 = new Bundle();
				options3.putInt( "wizard_step", 3 );
				options3.putParcelableArray("beaconloudnesses", beaconLoudnesses);
				fragments[index].setArguments( options3 );
				break;
			case 4:
				fragments[index] = new WizardResponsivenessFragment();
				Bundle options4 = new Bundle();
				options4.putInt( "wizard_step", index );
				options4.putParcelableArray("targetspeeds", targetSpeeds);
				fragments[index].setArguments( options4 );
				break;
			case 5:
				// The update step receives the speeds, loudnesses and modes, but not the regions.
				fragments[index] = new WizardUpdateFragment();
				Bundle options5 = new Bundle();
				options5.putInt( "wizard_step", index );
				options5.putParcelableArray("targetspeeds", targetSpeeds);
				options5.putParcelableArray("beaconloudnesses", beaconLoudnesses);
				options5.putParcelableArray("beaconmodes", beaconModes);
				fragments[index].setArguments( options5 );
				break;
			}
		}
		return fragments[index];
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// Created before onCreateView, so the map exists before any step fragment asks for it.
		settings = new HashMap<String, String>();
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View v = inflater.inflate( R.layout.frag_wizard_root, container, false );
		
		Bundle args = getArguments();
		String subTitle = null;
		if(args != null)
		{
			// The beacon's serial number becomes the subtitle; without a beacon the subtitle stays
			// null.
			beacon = (BCBeacon)args.get(BCRevealApp.fromBeaconKey);
			if(beacon != null) subTitle = beacon.getSerialNumber();
			beaconModes = (BCBeaconMode[])args.getParcelableArray("beaconmodes");
			beaconLoudnesses = (BCBeaconLoudness[])args.getParcelableArray("beaconloudnesses");
			targetSpeeds = (BCTargetSpeed[])args.getParcelableArray("targetspeeds");
			beaconRegions = (BCBeaconRegion[])args.getParcelableArray("beaconregions");
		}
		
		injectViewsWithTitles( v, "Edit Beacon", subTitle );
		
		b_previous.setEnabled( false );
		// Step 0 appears without animation, and previous stays disabled until the first forward
		// move.
		showFragmentNoAnimation( getFragmentAt( 0 ) );
		
		return v;
	}
	
	private void showFragment(Fragment fragment, int direction)
	{
		if(fragment != null)
		{
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			
			// A positive direction slides left for forward moves and a negative one slides right
			// for backward moves; zero replaces the fragment with no custom animation.
			if(direction > 0) {
				transaction.setCustomAnimations( R.anim.slide_left_enter, R.anim.slide_left_exit );
			} else if(direction < 0) {
				transaction.setCustomAnimations( R.anim.slide_right_enter, R.anim.slide_right_exit );
			}
			transaction.replace( R.id.fl_placeholder, fragment );
			transaction.commit();
		}
	}
	
	private void showFragmentNoAnimation( Fragment fragment )
	{
		showFragment(fragment, 0);
	}

	public BCBeacon getBeacon()
	{
		return beacon;
	}

	public Map<String, String> getSettings()
	{
		return settings;
	}

	/**
	 * Lets other code toggle the previous button directly, outside the step logic in the click
	 * handlers.
	 */
	public void setPreviousEnabled( boolean enabled )
	{
		b_previous.setEnabled( enabled );
	}
	
}
