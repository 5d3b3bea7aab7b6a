/*
 * Wizard step that picks the beacon's loudness with a seek bar whose positions index the loudness
 * list from the arguments, sorted by ascending id. onCreateView reads the arguments, sorts the
 * list and labels both ends. onResume restores the position from the root's settings map, or
 * failing that from the beacon's current loudness, and wires a listener that relabels and moves
 * the position label. isNextEnabled writes the selected level back into settings as a string.
 */
package com.valtenor.bcreveal.wizard;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.InjectView;

import com.valtenor.bcreveal.R;
import com.valtenor.sdk.BCBeaconLoudness;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WizardRangeFragment extends WizardStepFragment
{
        private static final String logTag = null;

        private static String[] labels = { "3 m", "4 m", "8 m", "20 m", "40 m"};

        /**
         * Sorting replaces the arguments' order with id order, and seek bar progress is an index
         * into this list.
         */
        List<BCBeaconLoudness> loudnesses;

        @InjectView(R.id.tv_step) TextView tv_step;
@InjectView(R.id.seekbar) SeekBar seekBar;
        @InjectView(R.id.tv_pos) TextView tv_pos;
@InjectView(R.id.tv_left) TextView tv_left;
        @InjectView(R.id.tv_right) TextView tv_right;

        @Override
        public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
        {
        View v = inflater.inflate( R.layout.frag_wizard_range, container, false );

injectViews( v );

        Bundle args = getArguments();
        if(args != null)
        {
        loudnesses = Arrays.asList((BCBeaconLoudness[])args.getParcelableArray("beaconloudnesses"));
        wizardStep = (int)args.getInt("wizard_step");
        }


        // sort ascending by loudness id
        if(loudnesses != null)
        Collections.sort( loudnesses, new Comparator()
        {
public int compare( Object lhsObject, Object rhsObject )
        {
        return compareIds( (BCBeaconLoudness) lhsObject, (BCBeaconLoudness) rhsObject );
        }

public int compareIds( BCBeaconLoudness lhsObject, BCBeaconLoudness rhsObject )
        {
        int lhs, rhs;
        lhs = lhsObject.getBeaconLoudnessID();
        rhs = rhsObject.getBeaconLoudnessID();
        // Orders by id difference, so ids 2 and 5 give -3 and id 2 sorts first.
        return lhs - rhs;
        }
        } );

        tv_left.setText(loudnesses.get( 0 ).getDisplayName());
        tv_right.setText(loudnesses.get( loudnesses.size()-1 ).getDisplayName());
        // Progress runs from 0 to size-1, one position per loudness; five entries give a max of 4.
        seekBar.setMax(loudnesses.size()-1);

        return v;
        }

/**
 * Returns the first index whose level equals the given one, or 0 when none matches, so an unknown
 * level selects the first loudness.
 */
private int indexOfLevel(int level)
        {
        int ret = 0;
        for(int i = 0; i < loudnesses.size(); ++i)
        {
        if(loudnesses.get( i ).getLevel() == level) {
        ret = i;
        break;
        }
        }
        return ret;
        }

        @Override
public void onResume()
        {
        super.onResume();

        setupSeekBar();
        }

private void setupSeekBar() {
        seekBar.setMax( loudnesses.size() - 1);

        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
@Override
public void onStopTrackingTouch( SeekBar seekBar ) {}

@Override
public void onStartTrackingTouch( SeekBar seekBar ) {}

@Override
public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
        int pos = seekBar.getProgress();
        tv_pos.setText(loudnesses.get( pos ).getDisplayName());

        updateLabelPosition();
        }
        } );

        /*show current setting*/
        String curLouLevel = (String)rootFragment.getSettings().get( "BC_SETTINGS_UPDATE_LOUDNESS_LEVEL_KEY");
        int loudnessOffset = 0;
        try {
        // A level already saved in settings wins. A missing or non-numeric value makes parseInt
        // throw, and the beacon's current level is used instead.
        loudnessOffset = indexOfLevel(Integer.parseInt(curLouLevel));
        } catch (Exception e) {
        loudnessOffset = indexOfLevel(rootFragment.getBeacon().getBeaconLoudness().getLevel());
        }

        tv_pos.setText(loudnesses.get(loudnessOffset).getDisplayName());
        // When this changes the value it fires onProgressChanged, which relabels and repositions
        // tv_pos.
        seekBar.setProgress(loudnessOffset);

        // Repeats the placement in a later main-thread message, after the current call returns,
        // when the widths it reads may be set.
        Handler mainHandler = new Handler( Looper.getMainLooper() );
        mainHandler.post( new Runnable()
        {
public void run()
        {
        updateLabelPosition();
        }
        } );

        tv_step.setText("Step " + (wizardStep+1));
        }

private void updateLabelPosition() {
        // Places the position label above the seek bar thumb
        Log.d( logTag, "seekbar_width:" + seekBar.getWidth() );
        int progress = seekBar.getProgress();
        int max = seekBar.getMax();

        seekBar.getThumbOffset();
        int thumberOffset = (int)( 0.5f + 100 * density );

        float scale = (float)progress / max;
        // Example with density 2, seek bar width 1000, tv_pos width 100, progress 2 of 4: the
        // offset is 200, 0.5*800-50 = 350, and adding 100 gives x = 450. With a single loudness
        // the max is 0, 0/0 is NaN and the cast yields 0.
        int seekTo = (int)( scale * (seekBar.getWidth() - thumberOffset ) - tv_pos.getWidth() / 2 )
        + Math.round( ( 8 + 42 ) * density );

        tv_pos.setX( seekTo );

        }

@Override
public boolean isNextEnabled()
        {
        int progress = seekBar.getProgress();
        // Stores the level, not the id used for sorting; returning true means this step never
        // blocks navigation.
        rootFragment.getSettings().put( "BC_SETTINGS_UPDATE_LOUDNESS_LEVEL_KEY",
        String.valueOf(loudnesses.get(progress).getLevel()) );

        return true;
        }

        }
