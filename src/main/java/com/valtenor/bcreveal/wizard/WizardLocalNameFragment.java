/*
 * Wizard step for editing the beacon's local name, pre-filled from the root fragment's beacon.
 * WizardRootFragment calls isNextEnabled before leaving this step in either direction. That method
 * rejects a trimmed name outside 1 to 16 characters with a toast and otherwise writes the name
 * into the root's settings map.
 */
package com.valtenor.bcreveal.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;

import com.valtenor.bcreveal.R;

public class WizardLocalNameFragment extends WizardStepFragment
{
	@InjectView(R.id.tv_step)
	TextView tv_step;
	@InjectView(R.id.et_name)
	EditText et_name;
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View v = inflater.inflate( R.layout.frag_wizard_local_name, container, false );
		
		injectViews( v );
		
		tv_step.setText("Step " + (wizardStep+1));
		
		/*show current setting*/
		String curName = rootFragment.getBeacon().getName();
		et_name.setText( curName );
		// Runs the check once at creation, so a valid current name is stored in settings straight
		// away; the result is ignored here.
		isNextEnabled();
		
		return v;
	}
	
	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );
	}

	@Override
	public boolean isNextEnabled()
	{
		boolean ret = true;
		
		String name = et_name.getText().toString().trim();
		// The length is counted after trimming, so "  ab " counts as 2 and passes, while 17
		// characters fails.
		if(name.length() == 0 || name.length() > 16) {
			Toast.makeText(getActivity(), "Local name must be between 1 and 16 characters long.", Toast.LENGTH_LONG).show();
			ret = false;
		} else {
			rootFragment.getSettings().put( "BC_SETTINGS_UPDATE_LOCAL_NAME_SHORT_KEY", name );
		}
		
		return ret;
	}
}
