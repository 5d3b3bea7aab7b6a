/*
 * Runs the final wizard step, which applies the chosen settings to a beacon in two phases. A click
 * first builds an edited copy of the beacon from the root fragment's settings and sends it to the
 * cloud with updateBeacon. When beaconCallback reports success, it sets beaconUpdated and calls
 * beginUpdate, which checks discovery, verification and firmware before BeaconReflector pushes the
 * settings to the device. That push reports through commandCallback, which posts messages to a
 * main-thread Handler that drives the progress circle and status text. On completion the latest
 * beacon is fetched and its API properties are copied into the cached beacon, ending at 100
 * percent.
 */
package com.valtenor.bcreveal.wizard;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;

import com.valtenor.bcreveal.R;
import com.valtenor.bcreveal.utils.AppUtils;
import com.valtenor.bcreveal.utils.BeaconCallbackAdapter;
import com.valtenor.bcreveal.utils.BeaconReflector;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconCommandCallback;
import com.valtenor.sdk.BCBeaconLoudness;
import com.valtenor.sdk.BCBeaconMode;
import com.valtenor.sdk.BCEddystone;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCTargetSpeed;

import java.nio.ByteBuffer;
import java.util.List;

public class WizardUpdateFragment extends WizardStepFragment {
    @InjectView(R.id.tv_step) TextView tv_step;
    @InjectView(R.id.pb_circle) ProgressBar pb_circle;
    @InjectView(R.id.tv_progress) TextView tv_progress;
    @InjectView(R.id.tv_update_status) TextView tv_status;
    @InjectView(R.id.b_start_update) Button b_update;

    /**
     * Re-read from the root fragment on every resume; it must be set before the button is clicked,
     * since both update phases read it.
     */
    BCBeacon beacon;

    /**
     * Predefined option arrays from the fragment arguments; pushSettingsToBeacon swaps in the
     * entry that matches a requested value.
     */
    BCBeaconMode[] beaconModes;
    BCTargetSpeed[] targetSpeeds;
    BCBeaconLoudness[] beaconLoudnesses;

    private boolean stopped = false;
    /**
     * Set once the cloud update succeeds and cleared on a callback error, so a retry click skips
     * the cloud step only when that step already succeeded.
     */
    private boolean beaconUpdated = false;

    @OnClick(R.id.b_start_update)
    public void click_b_start_update() {
        // Previous stays disabled until a failure or a failed check re-enables it.
        rootFragment.setPreviousEnabled(false);
        if (beaconUpdated) {
            beginUpdate();
        }
        else {
            pushSettingsToBeacon();
        }
    }

    private void pushSettingsToBeacon() {
        // All edits go to a copy, so the live beacon is untouched until the cloud confirms; the
        // live beacon is still used below to compare the region.
        BCBeacon beaconGoal = beacon.copy();

        try {
            // Each of these three blocks is skipped whole if the key is missing or not a number,
            // because parseInt throws, and the copy keeps its current value. Example: "3" sets
            // level 3 on the copy's loudness, then replaces it with the first predefined loudness
            // whose level is 3, if there is one.
            Integer requestedLevel = Integer.parseInt((String) rootFragment.getSettings().get("BC_SETTINGS_UPDATE_LOUDNESS_LEVEL_KEY"));
            beaconGoal.getBeaconLoudness().setLevel(requestedLevel);
            for (int i=0; i<beaconLoudnesses.length; i++) {
                if (beaconLoudnesses[i].getLevel() == requestedLevel) {
                    beaconGoal.setBeaconLoudness(beaconLoudnesses[i]);
                    break;
                }
            }
        } catch (Exception e) { }

        try {
            Integer requestedSpeed = Integer.parseInt((String) rootFragment.getSettings().get("BC_SETTINGS_UPDATE_TARGET_SPEED_IN_MILLISECONDS_KEY"));
            beaconGoal.getTargetSpeed().setMilliseconds(requestedSpeed);
            for (int i=0; i<targetSpeeds.length; i++) {
                if (targetSpeeds[i].getMilliseconds() == requestedSpeed) {
                    beaconGoal.setTargetSpeed(targetSpeeds[i]);
                    break;
                }
            }
        } catch (Exception e) { }

        try {
            // Same pattern by mode ID; with no matching predefined mode, the copy keeps its own
            // mode object carrying the new ID.
            Integer requestedId = Integer.parseInt((String) rootFragment.getSettings().get("BC_SETTINGS_UPDATE_BEACON_MODE_ID_KEY"));
            beaconGoal.getBeaconMode().setBeaconModeID(requestedId);
            for (int i=0; i<beaconModes.length; i++) {
                if (beaconModes[i].getBeaconModeID() == requestedId) {
                    beaconGoal.setBeaconMode(beaconModes[i]);
                    break;
                }
            }
        } catch (Exception e) { }

        // Only set the name if one was chosen.
        if (rootFragment.getSettings().containsKey("BC_SETTINGS_UPDATE_LOCAL_NAME_SHORT_KEY")) {
            beaconGoal.setName((String) rootFragment.getSettings().get("BC_SETTINGS_UPDATE_LOCAL_NAME_SHORT_KEY"));
        }

        // Only change the region when a different, non-empty one is requested.
        if (rootFragment.getSettings().containsKey("BC_SETTINGS_UPDATE_REGION_ID_KEY")) {
            String requestedRegionID = (String) rootFragment.getSettings().get("BC_SETTINGS_UPDATE_REGION_ID_KEY");
            // The comparison ignores case, so requesting "abc" when the beacon has "ABC" leaves
            // the region unchanged.
            if (!TextUtils.isEmpty(requestedRegionID) && !requestedRegionID.equalsIgnoreCase(beacon.getBeaconRegion().getId())) {
                beaconGoal.getBeaconRegion().setId(requestedRegionID);
            }
        }

        // Set without a containsKey check, so the copy takes whatever the settings return for this
        // key.
        beaconGoal.setProximityUUIDString((String) rootFragment.getSettings().get("BC_SETTINGS_UPDATE_PROXIMITY_UUID_STRING_KEY"));

        // A beacon without Eddystone data gets an empty one so the namespace can be set on it.
        if (beaconGoal.getEddystone() == null) {
            beaconGoal.setEddystone(new BCEddystone());
        }
        beaconGoal.getEddystone().setNamespaceID((String) rootFragment.getSettings().get("BC_SETTINGS_UPDATE_EDDYSTONE_NAMESPACE_ID_KEY"));
        // Without a namespace, the instance ID is cleared as well.
        if (beaconGoal.getEddystone().getNamespaceID() == null) {
            beaconGoal.getEddystone().setInstanceID(null);
        } else if ("61687109-905F-4436-91F8-E602F514C96D".equalsIgnoreCase(beaconGoal.getProximityUUIDString())) {
            // The ValteNor proximity UUID gets no instance ID.
            beaconGoal.getEddystone().setInstanceID(null);
        } else {
            beaconGoal.getEddystone().setInstanceID((String) rootFragment.getSettings().get("BC_SETTINGS_UPDATE_EDDYSTONE_INSTANCE_ID_KEY"));
        }
        if (rootFragment.getSettings().containsKey("BC_SETTINGS_UPDATE_EDDYSTONE_URL_KEY")) {
            beaconGoal.getEddystone().setURL((String) rootFragment.getSettings().get("BC_SETTINGS_UPDATE_EDDYSTONE_URL_KEY"));
        }

        // Unlike the blocks above, a missing or unparsable major or minor sets the value to null
        // instead of keeping the old one.
        try {
            beaconGoal.setMajor(Integer.parseInt((String) rootFragment.getSettings().get("BC_SETTINGS_UPDATE_MAJOR_KEY")));
        } catch (Exception e) {
            beaconGoal.setMajor(null);
        }

        try {
            beaconGoal.setMinor(Integer.parseInt((String) rootFragment.getSettings().get("BC_SETTINGS_UPDATE_MINOR_KEY")));
        } catch (Exception e) {
            beaconGoal.setMinor(null);
        }

        // Hides the button and shows an indeterminate spinner while the cloud sync runs; the
        // result arrives in beaconCallback's onDidUpdateBeacon or onDidFailWithError.
        setUpdating(false);
        tv_status.setText("Syncing cloud...\n");
        pb_circle.setVisibility(View.VISIBLE);
        pb_circle.setIndeterminate(true);
        beacon.updateBeacon(beaconGoal, beaconCallback);
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_wizard_update, container, false);
        injectViews(v);

        // Unpack what was passed into the bundle.
        Bundle b = getArguments();
        // wizard_step is zero-based: a value of 2 is shown as "Step 3".
        wizardStep = b.getInt("wizard_step");
        beaconModes = (BCBeaconMode[]) b.getParcelableArray("beaconmodes");
        beaconLoudnesses = (BCBeaconLoudness[]) b.getParcelableArray("beaconloudnesses");
        targetSpeeds = (BCTargetSpeed[]) b.getParcelableArray("targetspeeds");

        tv_step.setText("Step " + (wizardStep+1));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Take the beacon from the root fragment.
        beacon = rootFragment.getBeacon();
    }

    private void beginUpdate() {
        setUpdating(false);

        // Before updating, we have to make sure that the beacon is discovered and verified.
        if (!beacon.isDiscovered() || beacon.getVerifiedAt() == null) {
            // Each early return re-enables Previous but leaves the button hidden by
            // setUpdating(false).
            tv_status.setText("Beacon is not discovered or verified.\n");
            tv_status.append("Be sure the beacon is nearby.\n");
            rootFragment.setPreviousEnabled(true);
            return;
        }

        // The firmware check applies only on API levels 18 to 20 (Jelly Bean MR2 through KitKat);
        // Lollipop and later skip it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
            isLegacyFirmware(beacon.getFirmwareVersion())) {
            tv_status.setText("Android(J.B./K.K.) Reveal supports only the\n" +
                              "beacons with firmware 0.3.8 and plus.\n");
            tv_status.append("The beacon's firmware is " + beacon.getFirmwareVersion());
            rootFragment.setPreviousEnabled(true);
            return;
        }
        // Progress and completion come back through commandCallback, which posts them to
        // messageHandler to run on the main thread.
        BeaconReflector.pushSettingsToBeacon(beacon, commandCallback);

        tv_status.setText("Start updating.\n");
        pb_circle.setVisibility(View.VISIBLE);
        rootFragment.setPreviousEnabled(false);
        // The circle starts at 3 until the first progress message sets the real value.
        pb_circle.setProgress(3);
    }

    /**
     * true restores the idle screen (spinner hidden, status cleared, button shown); false only
     * hides the button.
     */
    private void setUpdating(boolean b) {
        if (b) {
            pb_circle.setVisibility(View.INVISIBLE);
            tv_status.setText("");
            b_update.setVisibility(View.VISIBLE);
        }
        else {
            b_update.setVisibility(View.GONE);
        }
    }

    /**
     * Returns whether the firmware version, with its dots removed, is below 38.
     */
    boolean isLegacyFirmware(String firmware) {
        if (firmware != null) {
            try {
                // Dots are stripped before parsing: "0.3.7" becomes "037", parsed as 37, so the
                // result is true, while "0.3.8" gives 38 and false. Null returns false, and text
                // that still fails to parse, such as "1.2a", is logged and returns false.
                firmware = firmware.replace(".", "");
                int ver = Integer.valueOf(firmware);
                if (ver < 38) return true;
            } catch (NumberFormatException e) {
                Log.e("WizardUpdateFragment", "firmware is: " + firmware);
            }
        }
        return false;
    }

    /**
     * Bound to the main looper, so every message from commandCallback updates views on the main
     * thread, in the order it was sent.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // While stopped is set, incoming messages are discarded.
            if(stopped) {
                return;
            }

            switch (msg.what) {
                // what 0 is success from onDidComplete: progress jumps to 95, and the final 100 is
                // set once getLatestBeacon answers in beaconCallback.
                case 0:
                    // COMPLETE.
                    tv_status.setText("Refreshing ... \n");
                    pb_circle.setProgress(95);
                    beacon.getLatestBeacon(beaconCallback);
                    break;

                case 1: {
                    // FAIL
                    BCError error = (BCError)msg.obj;
                    tv_status.setText("Error: " + error.getMessage());
                    tv_status.append("\n");
                    // For any status code other than -2, the user is offered a retry, with the
                    // button shown and Previous enabled; with -2, only the error text is shown.
                    if (error.getStatusCode() != -2) {
                        tv_status.append("Please wait a while and retry.\n");
                        b_update.setVisibility(View.VISIBLE);
                        rootFragment.setPreviousEnabled(true);
                    }
                }
                    break;

                case 2: {
                    // PROGRESS:
                    int progress = msg.arg1;
                    String status = (String)msg.obj;
                    if (AppUtils.isBlank(status)) {
                        status = "updating";
                    }

                    tv_status.setText(status + " ... \n");
                    pb_circle.setProgress(progress);
                }
                    break;

                case 3: {
                    // TIMEOUT
                    tv_status.setText("Waiting timeout, please make sure the beacon is nearby and with battery installed\n");
                    // Timeout re-enables Previous but leaves the button's visibility as it was.
                    rootFragment.setPreviousEnabled(true);
                }
                    break;

                case 4: {
                    // DISCOVERED
                    tv_status.setText("");
                    tv_status.append("Beacon is discovered, start updating \n");
                    // Restarts the device push, which runs the discovery and firmware checks
                    // again.
                    beginUpdate();
                }
                    break;
            }
        }
    };

    private BeaconCallbackAdapter beaconCallback = new BeaconCallbackAdapter() {
        @Override
        public void onDidGetLatestBeacon(BCBeacon bcBeacon) {
            // Each callback returns early once the fragment has no activity, so no view work runs
            // after it is detached.
            if (getActivity() == null) { return; }

            // beacon is swapped for BeaconReflector's cached instance before the fetched API
            // properties are copied into it, so later reads such as getVersion see that instance.
            beacon = BeaconReflector.getCachedBeacon(beacon);
            beacon.copyApiPropertiesFromBeacon(bcBeacon);
            // View updates go through runOnUiThread because they must run on the main thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_status.setText("Update Completed.\n");
                    tv_status.append("Press BACK key to continue.");
                    pb_circle.setProgress(100);
                    tv_progress.setText("Version " + beacon.getVersion());
                    pb_circle.setVisibility(View.INVISIBLE);
                }
            });
        }

        @Override
        public void onDidUpdateBeacon() {
            if (getActivity() == null) { return; }
           // Set before posting, so after a later device failure a click retries only the device
           // push.
           beaconUpdated = true;
           // The cloud is synced; now push the settings to the beacon.
           getActivity().runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   beginUpdate();
               }
           });
        }

        @Override
        public void onDidFailWithError(final BCError error) {
            if(getActivity() == null){
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing the flag makes the next click rerun the cloud sync through
                    // pushSettingsToBeacon.
                    beaconUpdated = false;
                    rootFragment.setPreviousEnabled(true);
                    Toast.makeText(getActivity(), "error: " + error.getMessage(), Toast.LENGTH_LONG).show();
                    tv_status.setText(error.getMessage());
                }
            });
        }
    };

    private BCBeaconCommandCallback commandCallback = new BCBeaconCommandCallback() {
        @Override
        public void onDidUpdateProgress(int progress, String activity) {
            // what 2 is the progress case; arg1 and obj carry the percent and activity text to the
            // handler.
            Message msg = messageHandler.obtainMessage(2);
            msg.arg1 = progress;
            msg.obj = activity;
            messageHandler.sendMessage(msg);
        }

        @Override
        public void onDidUpdateStatus() {
            // If the status gets changed, do nothing.
        }

        @Override
        public void onDidComplete(BCError error) {
            Message msg;
            // A null error and a status code of 0 both count as success.
            if (error == null || error.getStatusCode() == 0 ) {
                msg = messageHandler.obtainMessage(0);
            } else {
                msg = messageHandler.obtainMessage(1);
                msg.obj = error;
            }
            messageHandler.sendMessage(msg);
        }

        @Override
        public void onDidResponseData(List<ByteBuffer> data) {
            // This data doesn't need to be stored. It can be dropped.
            return;
        }
    };
}
