/*
 * Wizard step that picks the beacon's target speed with a seek bar indexing the speed list from
 * the arguments, sorted by descending milliseconds so the left end holds the longest interval.
 * onResume restores the position from the root's settings map or from the beacon's current speed.
 * Its listener shows the chosen name with its milliseconds above the thumb. isNextEnabled writes
 * the selected milliseconds back into settings as a string.
 */
package com.valtenor.bcreveal.wizard;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.InjectView;

import com.valtenor.bcreveal.R;
import com.valtenor.sdk.BCTargetSpeed;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WizardResponsivenessFragment extends WizardStepFragment
{
	
	/**
	 * After sorting, index 0 holds the largest millisecond value; seek bar progress indexes this
	 * list.
	 */
	List<BCTargetSpeed> targetSpeeds;

    @InjectView(R.id.tv_step) TextView tv_step;
	@InjectView(R.id.seekbar) SeekBar seekBar;
    @InjectView(R.id.tv_pos) TextView tv_pos;
	@InjectView(R.id.tv_left) TextView tv_left;
    @InjectView(R.id.tv_right) TextView tv_right;
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View v = inflater.inflate( R.layout.frag_wizard_responsiveness, container, false );
		
		injectViews( v );
		
		Bundle args = getArguments();
		if(args != null)
		{
			targetSpeeds = Arrays.asList((BCTargetSpeed[])args.getParcelableArray("targetspeeds"));
			wizardStep = (int)args.getInt("wizard_step");
		}
		
		
		// sort descending
		if(targetSpeeds != null)
		Collections.sort( targetSpeeds, new Comparator()
		{
		    public int compare( Object lhsObject, Object rhsObject )
		    {
		        return compareSpeeds( (BCTargetSpeed) lhsObject, (BCTargetSpeed) rhsObject );
		    }
		
		    public int compareSpeeds( BCTargetSpeed lhsObject, BCTargetSpeed rhsObject )
		    {
		        int lhs, rhs;
		        lhs = lhsObject.getMilliseconds();
		        rhs = rhsObject.getMilliseconds();
		        // The reversed difference sorts descending: 100 and 500 give 400, so 500 sorts
		        // before 100.
		        return rhs - lhs;
		    }
		} );		

        tv_left.setText(targetSpeeds.get( 0 ).getDisplayName());
		tv_right.setText(targetSpeeds.get( targetSpeeds.size() - 1 ).getDisplayName());
		seekBar.setMax(targetSpeeds.size() - 1);
		
		return v;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		setupSeekBar();
	}

	private void setupSeekBar() {
		seekBar.setMax( targetSpeeds.size() - 1);
		
		seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
	        @Override
	        public void onStopTrackingTouch( SeekBar seekBar ) {}
	
	        @Override
	        public void onStartTrackingTouch( SeekBar seekBar ) {}
	
	        @Override
	        public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
	            int pos = seekBar.getProgress();
				// The label is the display name followed by the milliseconds in parentheses, such
				// as name(250ms).
				String descr = String.format("%s(%dms)", targetSpeeds.get( pos ).getDisplayName(), targetSpeeds.get( pos ).getMilliseconds());
				tv_pos.setText(descr);
				
				updateLabelPosition();
	        }
	    } );
		
		/*show current setting*/
		String curTargetSpeed = (String)rootFragment.getSettings().get( "BC_SETTINGS_UPDATE_TARGET_SPEED_IN_MILLISECONDS_KEY");
		int targetSpeedOffset = 0;
		try {
			// The saved value is a millisecond count, not an index. A missing or non-numeric value
			// throws and the beacon's current speed is used instead, and either value is turned
			// into an index below.
			targetSpeedOffset = Integer.parseInt(curTargetSpeed);
		} catch (Exception ex) {
			targetSpeedOffset = rootFragment.getBeacon().getTargetSpeed().getMilliseconds();
		}
		
		// indexOfMilliseconds returns -1 when nothing matches, and the first speed is shown then.
		targetSpeedOffset = indexOfMilliseconds(targetSpeedOffset);
		if (targetSpeedOffset < 0) targetSpeedOffset = 0;
		BCTargetSpeed s = targetSpeeds.get(targetSpeedOffset);
		tv_pos.setText(String.format("%s(%dms)", s.getDisplayName(), s.getMilliseconds()));
		seekBar.setProgress(targetSpeedOffset);
		
		Handler mainHandler = new Handler( Looper.getMainLooper() );
		mainHandler.post( new Runnable()
		{
		    public void run()
		    {
		        updateLabelPosition();
		    }
		} );
		
		// Places the label now with whatever widths the views already have, and again when the
		// posted message runs.
		updateLabelPosition();
		
        tv_step.setText("Step " + (wizardStep+1));
	}

	/**
	 * Linear search for the first speed with exactly this millisecond count.
	 */
	private int indexOfMilliseconds(int speed)
	{
	    int ret = -1;
	    for(int i = 0; i < targetSpeeds.size(); ++i)
	    {
	        if(targetSpeeds.get( i ).getMilliseconds() == speed) {
	            ret = i;
	            break;
	        }
	    }
	    return ret;
	}

	private void updateLabelPosition() {
        // Places the position label above the seek bar thumb
		int progress = seekBar.getProgress();
		int max = seekBar.getMax();
		
        seekBar.getThumbOffset();
        int thumberOffset = (int)( 0.5f + 100 * density );
		
        float scale = (float)progress / max;
        // Uses the same placement as the range step: density 2, width 1000, label width 100 and
        // progress 1 of 4 give an offset of 200 and 0.25*800-50 = 150, and adding 100 gives x =
        // 250.
        int seekTo = (int)( scale * (seekBar.getWidth() - thumberOffset ) - tv_pos.getWidth() / 2 )
                + Math.round( ( 8 + 42 ) * density );
		
        tv_pos.setX( seekTo );
		
	}

	@Override
	public boolean isNextEnabled()
	{
		// The label shown and the value stored both come from the same list index. Returning true
		// means this step never blocks navigation.
		int progress = seekBar.getProgress();
		rootFragment.getSettings().put( "BC_SETTINGS_UPDATE_TARGET_SPEED_IN_MILLISECONDS_KEY",
		        String.valueOf( targetSpeeds.get( progress ).getMilliseconds() ) );
		return true;
	}
}
