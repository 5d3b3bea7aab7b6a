/*
 * A wizard step that shows one radio button per beacon mode from the fragment arguments, each
 * followed by a short description, and checks the beacon's current mode. On Next it stores the
 * checked button id as a string under the mode setting, which WizardBeaconRegionFragment later
 * parses to decide which inputs are editable. Each radio button's id is the mode id, so the
 * checked id is the mode id.
 */
package com.valtenor.bcreveal.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.valtenor.bcreveal.R;
import com.valtenor.sdk.BCBeaconMode;

public class WizardChooseModeFragment extends WizardStepFragment {

    @InjectView(R.id.tv_step) TextView tv_step;
    @InjectView(R.id.rg_modes) RadioGroup rg_modes;

    /**
     * Read from the arguments only while null, so a recreated view reuses the list this instance
     * already has.
     */
    private BCBeaconMode[] modes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_wizard_choose_mode, container, false);
        injectViews(v);

        Bundle args = getArguments();
        if (args != null) {
            if (modes == null) { // check if older modes list exists
                modes = (BCBeaconMode[]) args.getParcelableArray("beaconmodes");
            }
            wizardStep = args.getInt("wizard_step");
        }

        tv_step.setText("Step " + (wizardStep+1));

        populateModes();

        return v;
    }

    /**
     * Adds two views per mode: the radio button, whose id is the mode id so that
     * getCheckedRadioButtonId returns it directly, then a grey description indented beneath it.
     */
    private void populateModes() {
        float scale = getResources().getDisplayMetrics().density;

        for (BCBeaconMode mode : modes) {
            RadioButton rb = new RadioButton(getActivity());
            rb.setId((int)mode.getBeaconModeID());
            rb.setText(mode.getDisplayName());
            rg_modes.addView(rb);

            // add the description text and leave some bottom margin
            TextView tvDesc = new TextView(getActivity());
            tvDesc.setText(describeMode((int) mode.getBeaconModeID()));
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Converts dp to pixels, with +0.5 rounding: 50 dp on the left and 10 dp at the
            // bottom. At density 2.0 that is 100 and 20 pixels.
            params.setMargins((int)(50 * scale + 0.5f),0,0,(int)(10 * scale + 0.5f));
            tvDesc.setLayoutParams(params);
            tvDesc.setTextColor(getResources().getColor(R.color.text_grey));
            rg_modes.addView(tvDesc);

            // this is the beacon's current state
            if(mode.getBeaconModeID() == rootFragment.getBeacon().getBeaconMode().getBeaconModeID()) {
                // Checking by id works because each button's id is its mode id.
                rg_modes.check(mode.getBeaconModeID());
            }
        }
    }

    /**
     * Modes 4 and 7 share a text; any id not listed gives "No details".
     */
    private String describeMode(int mode) {
        String description = "No details";
        switch (mode) {
            case 1:
                description = "Use this mode to hide your beacon's identity";
                break;
            case 2:
                description = "Use this mode to create any iBeacon";
                break;
            case 3:
                description = "Use this mode to create an iBeacon with Secure Ads";
                break;
            case 4: // no break
            case 7:
                description = "Use this mode to advertise iBeacon and UID ads";
                break;
            case 5:
                description = "Use this mode to advertise a particular URL";
                break;
            case 6:
                description = "Use this mode to add this beacon to the ValteNor platform.";
                break;
        }

        return description;
    }

    @Override
    public boolean isNextEnabled() {
        // With nothing checked, the id is -1 and "-1" is stored. The region step then takes its
        // default branch and enables all four inputs. Next is always allowed.
        rootFragment.getSettings().put("BC_SETTINGS_UPDATE_BEACON_MODE_ID_KEY", String.valueOf(rg_modes.getCheckedRadioButtonId()));
        return true;
    }
}
