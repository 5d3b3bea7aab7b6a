/*
 * Shows a beacon's health details and offers update and edit actions. onCreateView takes the
 * beacon from the arguments, asks it to refresh, and starts four API requests for regions, target
 * speeds, loudnesses and modes, all reporting to one shared callback adapter. Each list callback
 * stores its array in the fragment's fields and rebinds on the UI thread when resumed; onResume
 * also rebinds. bindBeaconHealth fills the views only once all four arrays are non-null, and the
 * edit button forwards those arrays to the wizard.
 */
package com.valtenor.bcreveal;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.valtenor.bcreveal.utils.BeaconCallbackAdapter;
import com.valtenor.bcreveal.utils.BeaconReflector;
import com.valtenor.bcreveal.wizard.WizardRootFragment;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconLoudness;
import com.valtenor.sdk.BCBeaconMode;
import com.valtenor.sdk.BCBeaconRegion;
import com.valtenor.sdk.BCTargetSpeed;

import java.util.HashMap;
import java.util.Map;

public class BeaconHealthFragment extends BaseFragment {

    @InjectView(R.id.pb)
    View pb;

    @InjectView(R.id.iv_bc_logo)
    ImageView iv_bc_logo;

    @InjectView(R.id.tv_name)
    TextView tv_name;

    @InjectView(R.id.tv_serial)
    TextView tv_serial;

    @InjectView(R.id.tv_battery)
    TextView tv_battery;

    @InjectView(R.id.tv_mode)
    TextView tv_mode;

    @InjectView(R.id.tv_model_number)
    TextView tv_model_number;

    @InjectView(R.id.tv_site_name)
    TextView tv_site_name;

    @InjectView(R.id.tv_loudness)
    TextView tv_loudness;

    @InjectView(R.id.tv_target_speed)
    TextView tv_target_speed;

    @InjectView(R.id.tv_current_ver)
    TextView tv_current_ver;

    @InjectView(R.id.tv_pending_ver)
    TextView tv_pending_ver;

    @InjectView(R.id.b_update)
    Button b_update;

    @OnClick(R.id.b_update)
    public void click_b_update() {
        // Only the beacon is handed to the update screen, under the shared app key.
        Fragment fragment = new UpdateFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(BCRevealApp.fromBeaconKey, beacon);
        fragment.setArguments(bundle);
        getMainActivity().showFragment(fragment);
    }

    @InjectView(R.id.b_edit)
    Button b_edit;

    @OnClick(R.id.b_edit)
    public void click_b_edit() {
        Fragment fragment = new WizardRootFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(BCRevealApp.fromBeaconKey, beacon);
        // The four option arrays travel under literal keys that the receiving fragment has to read
        // back with the same strings; an array still null at click time is stored as null.
        bundle.putParcelableArray("beaconmodes", beaconModes);
        bundle.putParcelableArray("beaconloudnesses", beaconLoudnesses);
        bundle.putParcelableArray("targetspeeds", targetSpeeds);
        bundle.putParcelableArray("beaconregions", beaconRegions);
        fragment.setArguments(bundle);
        ((MainActivity) getActivity()).showFragment(fragment);
    }

    /**
     * Set from the arguments in onCreateView and replaced with the cached copy on every bind. It
     * stays null when no arguments or no beacon were supplied, which leaves every view unbound.
     */
    BCBeacon beacon;

    public BeaconHealthFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        bindBeaconHealth();
    }

    /**
     * Filled only by the API callbacks below; each stays null until its response arrives, and
     * binding waits on all four.
     */
    BCBeaconMode[] beaconModes;
    BCBeaconLoudness[] beaconLoudnesses;
    BCTargetSpeed[] targetSpeeds;
    BCBeaconRegion[] beaconRegions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_beacon_health, container, false);
        final Bundle bundle = getArguments();
        if (bundle != null) {
            // bundle.get returns null for a missing key, so beacon can remain null and all loading
            // below is skipped.
            beacon = (BCBeacon) bundle.get(BCRevealApp.fromBeaconKey);
        }

        injectViewsWithTitles(view, "BCBeacon", beacon == null ? null : beacon.getSerialNumber());

        if (beacon != null) {
            beacon.refreshBeacon(beaconListener);

            // The recommended=true filter goes only with the target-speed request; the regions
            // call takes no parameters and the loudness and mode calls get null.
            Map<String, String> params = new HashMap<String, String>();
            params.put("recommended", "true");
            beacon.getBeaconRegionsInTeamFromApi(beaconListener);
            beacon.getBeaconTargetSpeedsFromApi(beaconListener, params);
            beacon.getBeaconLoudnessesFromApi(beaconListener, null);
            beacon.getBeaconModesFromApi(beaconListener, null);
        }

        return view;
    }

    /**
     * Runs from onResume and from every callback, so it has to tolerate partial data. It first
     * swaps in the cached beacon from BeaconReflector, then returns early while any list is
     * missing, leaving the progress view visible.
     */
    private void bindBeaconHealth() {
        if (beacon != null) {
            beacon = BeaconReflector.getCachedBeacon(beacon);

            // wait until every option list has been loaded
            if (beaconLoudnesses == null ||
                    beaconModes == null ||
                    beaconRegions == null ||
                    targetSpeeds == null) {
                return;
            }

            tv_name.setText(beacon.getName());
            tv_serial.setText(beacon.getSerialNumber());
            // For example, a battery level of 87 is shown as 87%.
            tv_battery.setText(beacon.getBatteryLevelFromBCAdData() + "%");

            tv_current_ver.setText(beacon.getVersion());

            // Each optional property falls back to -- when null, so a beacon without a mode shows
            // -- rather than an empty field.
            String mode = beacon.getBeaconMode() != null ? beacon.getBeaconMode().getDisplayName() : "--";
            tv_mode.setText(mode);
            String modelNumber = beacon.getModelNumber() != null ? beacon.getModelNumber() : "--";
            tv_model_number.setText(modelNumber);
            String site = beacon.getSiteName() != null ? beacon.getSiteName() : "--";
            tv_site_name.setText(site);
            String loudness = beacon.getBeaconLoudness() != null ? beacon.getBeaconLoudness().getDisplayName() : "--";
            tv_loudness.setText(loudness);
            String targetspeed = beacon.getTargetSpeed() != null ? beacon.getTargetSpeed().getDisplayName() : "--";
            tv_target_speed.setText(targetspeed);

            // Updating is offered only when the beacon reports a pending version.
            if (beacon.getPendingVersion() != null) {
                tv_pending_ver.setText(beacon.getPendingVersion());
                b_update.setEnabled(true);
            } else {
                b_update.setEnabled(false);
            }

            // a '2' as third character of the model number selects the USB logo
            String mn = beacon.getModelNumber();
            // The length check keeps charAt in range: AB2 qualifies, while AB is skipped and keeps
            // the layout's default logo.
            if (mn != null && mn.length() >= 3 && mn.charAt(2) == '2' ) {
                iv_bc_logo.setImageResource(R.drawable.bc_usb);
            }

            // Editing is enabled and the progress view hidden only after a full bind, that is,
            // once all four lists are present.
            b_edit.setEnabled(true);
            pb.setVisibility(View.GONE);
        }
    }

    /**
     * One adapter instance serves the refresh and all four API requests, so every response funnels
     * into the same store-then-rebind path.
     */
    private BeaconCallbackAdapter beaconListener = new BeaconCallbackAdapter() {

        // A refresh stores nothing here; the rebind picks up the new state by re-reading the
        // cached beacon.
        @Override
        public void onDidRefreshBeacon() {
            // Callbacks can arrive after the fragment is detached or paused. A list that arrives
            // while not resumed is kept, and binding happens again in onResume.
            if (getActivity() != null) {
                if (resumed) {
                    refreshViews();
                }
            }
        }

        @Override
        public void onDidGetTargetSpeeds(BCTargetSpeed[] targetSpeeds) {
            if (getActivity() != null) {
                BeaconHealthFragment.this.targetSpeeds = targetSpeeds;
                if (resumed) {
                    refreshViews();
                }
            }
        }

        @Override
        public void onDidGetBeaconLoudnesses(BCBeaconLoudness[] beaconLoudnesses) {
            if (getActivity() != null) {
                BeaconHealthFragment.this.beaconLoudnesses = beaconLoudnesses;
                if (resumed) {
                    refreshViews();
                }
            }
        }

        @Override
        public void onDidGetBeaconModes(BCBeaconMode[] beaconModes) {
            if (getActivity() != null) {
                BeaconHealthFragment.this.beaconModes = beaconModes;
                if (resumed) {
                    refreshViews();
                }
            }
        }

        @Override
        public void onDidGetBeaconRegions(BCBeaconRegion[] beaconRegions) {
            if (getActivity() != null) {
                BeaconHealthFragment.this.beaconRegions = beaconRegions;
                if (resumed) {
                    refreshViews();
                }
            }
        }
    };

    /**
     * Binding is posted with runOnUiThread, which runs it at once when already on the main thread.
     * getActivity must be non-null here, and every caller in this class checks that first.
     */
    public void refreshViews() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bindBeaconHealth();
            }
        });
    }

}
