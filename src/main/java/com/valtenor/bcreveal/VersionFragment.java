/*
 * Shows one version record of a beacon, either the latest (pending) version or a version chosen by
 * index from the arguments. onCreateView copies the argument beacon, starts the SDK request and
 * shows a spinner. beaconCallback stores the returned BCBeaconVersion, or copies a returned
 * beacon's properties, and then posts updateViews to the UI thread. updateViews binds from the
 * version record when one arrived and otherwise falls back to the beacon's own fields, which is
 * also what a failed request shows. postToUi drops the update when the fragment has no activity.
 */
package com.valtenor.bcreveal;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;

import com.valtenor.bcreveal.utils.AppUtils;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconCallback;
import com.valtenor.sdk.BCBeaconInsights;
import com.valtenor.sdk.BCBeaconLoudness;
import com.valtenor.sdk.BCBeaconMode;
import com.valtenor.sdk.BCBeaconRegion;
import com.valtenor.sdk.BCBeaconVersion;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCTargetSpeed;

public class VersionFragment extends BaseFragment
{
    
    private static String logTag = VersionFragment.class.getSimpleName();
    
    String beaconName;
    /**
     * Null until a version callback arrives; whether it is set decides which bind method
     * updateViews uses.
     */
    BCBeaconVersion beaconVersion;
    
    // Extras pertinent to VersionFragment
    BCBeacon beacon;
    /**
     * True for the pending-version screen; it forces the latest-version request and changes the
     * title.
     */
    boolean showPending;
    /**
     * -1 when no index was passed, which also selects the latest-version request.
     */
    int beaconVersionIndex;
    
    @InjectView(R.id.pb) View pb;
    @InjectView(R.id.sv_content) View sv_content;
    @InjectView(R.id.tv_version) TextView tv_version;
    @InjectView(R.id.tv_mode) TextView tv_mode;
    @InjectView(R.id.ll_ibeacon) View ll_ibeacon;
    @InjectView(R.id.tv_region) TextView tv_region;
    @InjectView(R.id.tv_uuid) TextView tv_uuid;
    @InjectView(R.id.tv_major) TextView tv_major;
    @InjectView(R.id.tv_minor) TextView tv_minor;
    @InjectView(R.id.tv_duration) TextView tv_duration;
    @InjectView(R.id.tv_speed) TextView tv_speed;
    @InjectView(R.id.tv_loudness) TextView tv_loudness;
    @InjectView(R.id.tv_power) TextView tv_power;
    @InjectView(R.id.tv_firmware) TextView tv_firmware;
    @InjectView(R.id.tv_confirmed) TextView tv_confirmed;
    
    String title = "Version";
    
    /**
     * Only the latest-beacon, the two version callbacks and the error callback act; every other
     * callback is ignored.
     */
    BCBeaconCallback beaconCallback = new BCBeaconCallback()
    {
        @Override
        public void onDidRefreshBeacon()
        {
        }
        
        @Override
        public void onDidGetLatestBeacon(BCBeacon returnedBeacon)
        {
            // Updates the beacon produced by copy() in onCreateView, then redraws from it if no
            // version record is set.
            beacon.copyApiPropertiesFromBeacon(returnedBeacon);
            postToUi(updateViewsRunnable);
        }
        
        @Override
        public void onDidUpdateBeacon()
        {
        }
        
        @Override
        public void onDidLoadBeaconInsights(BCBeaconInsights beaconInsights)
        {
        }
        
        @Override
        public void onDidGetBeaconVersion(BCBeaconVersion bcBeaconVersion)
        {
            // Written on the callback's thread and read by updateViews through the posted runnable
            // on the UI thread.
            VersionFragment.this.beaconVersion = bcBeaconVersion;
            postToUi(updateViewsRunnable);
        }
        
        @Override
        public void onDidGetLatestBeaconVersion(BCBeaconVersion bcBeaconVersion)
        {
            VersionFragment.this.beaconVersion = bcBeaconVersion;
            postToUi(updateViewsRunnable);
        }
        
        @Override
        public void onDidConfirmBeaconVersion()
        {
        }
        
        @Override
        public void onDidGetBeaconModes(BCBeaconMode[] arrayOfBeaconMode)
        {
        }
        
        @Override
        public void onDidGetBeaconLoudnesses(BCBeaconLoudness[] arrayOfBeaconLoudness)
        {
        }
        
        @Override
        public void onDidGetTargetSpeeds(BCTargetSpeed[] arrayOfTargetSpeed)
        {
        }
        
        @Override
        public void onDidGetBeaconRegions(BCBeaconRegion[] arrayOfBeaconRegion)
        {
        }
        
        @Override
        public void onDidFailWithError(BCError error)
        {
            Log.e(logTag, "Version request failed: " + error);
            postToUi(new Runnable()
            {
                @Override
                public void run()
                {
                    Activity activity = getActivity();
                    if(activity != null)
                    {
                        Toast.makeText(activity, "Could not load version", Toast.LENGTH_SHORT).show();
                    }
                    // Runs after the toast, so with no version loaded the screen falls back to the
                    // beacon's own fields and the spinner is hidden.
                    updateViews();
                }
            });
        }
    };
    
    Runnable updateViewsRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            updateViews();
        }
    };
    
    /**
     * Drops the runnable when the fragment is detached, so late SDK callbacks do not reach views;
     * nothing re-runs it later.
     */
    private void postToUi(Runnable runnable)
    {
        Activity activity = getActivity();
        if(activity != null)
        {
            activity.runOnUiThread(runnable);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.frag_version, container, false);
        
        Bundle b = this.getArguments();
        Log.i(logTag, "b=" + b);
        if(b != null)
        {
            beacon = (BCBeacon) b.get(BCRevealApp.fromBeaconKey);
            // Works on beacon.copy(), so later copyApiPropertiesFromBeacon calls change that
            // object and not the one taken from the bundle.
            beacon = beacon.copy();
            showPending = b.getBoolean(BCRevealApp.fromBeaconPendingVersionKey, false);
            beaconVersionIndex = b.getInt(BCRevealApp.fromBeaconVersionKey, -1);
            if(showPending)
            {
                title = "Pending Verion";
            }
            beaconName = beacon.getName();
        }
        injectViewsWithTitles(view, title, beaconName);
        
        // Pending mode and a missing index both ask for the latest version; otherwise the stored
        // index picks the record, for example index 2 calls getBeaconVersion(2, beaconCallback).
        if(showPending || beaconVersionIndex == -1)
        {
            beacon.getLatestBeaconVersion(beaconCallback);
        }
        else
        {
            beacon.getBeaconVersion(beaconVersionIndex, beaconCallback);
        }
        // The spinner stays until a callback reaches updateViews; if the activity is gone by then,
        // it never hides.
        pb.setVisibility(View.VISIBLE);
        
        return view;
    }
    
    private void updateViews()
    {
        if(beaconVersion != null)
        {
            bindVersionDetails();
        }
        else
        {
            bindBeaconDetails();
        }
    }
    
    /**
     * Each field shows its value or a placeholder: empty text for most, "unknown" for duration,
     * "--" for power, firmware and confirmation date.
     */
    private void bindVersionDetails()
    {
        tv_version.setText(beaconVersion.getVersion() != null ? beaconVersion.getVersion().toString() : "");
        tv_mode.setText(beaconVersion.getBeaconMode() != null ? beaconVersion.getBeaconMode().getDisplayName() : "");
        // Without a region the whole iBeacon group is hidden, and its text views keep their
        // earlier text.
        if(beaconVersion.getBeaconRegion() == null)
        {
            ll_ibeacon.setVisibility(View.GONE);
        }
        else
        {
            tv_region.setText(beaconVersion.getBeaconRegion() != null ? beaconVersion.getBeaconRegion().getName() : "");
            tv_uuid.setText(!AppUtils.isBlank(beaconVersion.getProximityUUID()) ? beaconVersion.getProximityUUID() : "");
            tv_major.setText(beaconVersion.getMajor() != null ? Integer.toString(beaconVersion.getMajor()) : "");
            tv_minor.setText(beaconVersion.getMinor() != null ? Integer.toString(beaconVersion.getMinor()) : "");
        }
        // A duration of 15 shows "15 mins".
        tv_duration.setText(beaconVersion.getPrivacyDuration() != null ? beaconVersion.getPrivacyDuration() + " mins" : "unknown");
        tv_speed.setText(beaconVersion.getTargetSpeed() != null ? beaconVersion.getTargetSpeed().getDisplayName() : "");
        tv_loudness.setText(beaconVersion.getBeaconLoudness() != null ? beaconVersion.getBeaconLoudness().getDisplayName() : "");
        // Power comes from the loudness setting, so a loudness measuring -59 at one metre shows
        // "-59 dBm"; with no loudness both fields fall back.
        tv_power.setText(beaconVersion.getBeaconLoudness() != null ? beaconVersion.getBeaconLoudness().getMeasuredPowerAt1Meter() + " dBm" : "--");
        tv_firmware.setText(beaconVersion.getFirmwareVersion() != null ? beaconVersion.getFirmwareVersion() : "--");
        tv_confirmed.setText(beaconVersion.getConfirmedAt() != null ? AppUtils.formatDate(beaconVersion.getConfirmedAt()) : "--");
        
        pb.setVisibility(View.GONE);
        sv_content.setVisibility(View.VISIBLE);
    }
    
    /**
     * Fallback when no version record loaded; it leaves tv_duration and the iBeacon group's
     * visibility unchanged and shows "--" for confirmation.
     */
    private void bindBeaconDetails()
    {
        // With no beacon nothing is bound and the spinner keeps showing.
        if(beacon != null)
        {
            tv_version.setText(beacon.getVersion() != null ? beacon.getVersion() : "");
            tv_mode.setText(beacon.getBeaconMode() != null ? beacon.getBeaconMode().getDisplayName() : "");
            // With no region, the Bluetooth address is shown in its place.
            tv_region.setText(beacon.getBeaconRegion() != null ? beacon.getBeaconRegion().getName() : beacon.getBluetoothAddress());
            tv_uuid.setText(!AppUtils.isBlank(beacon.getProximityUUIDString()) ? beacon.getProximityUUIDString() : "");
            tv_major.setText(beacon.getMajor() != null ? Integer.toString(beacon.getMajor()) : "");
            tv_minor.setText(beacon.getMinor() != null ? Integer.toString(beacon.getMinor()) : "");
            tv_speed.setText(beacon.getTargetSpeed() != null ? beacon.getTargetSpeed().getDisplayName() : "");
            tv_loudness.setText(beacon.getBeaconLoudness() != null ? beacon.getBeaconLoudness().getDisplayName() : "");
            tv_power.setText(beacon.getMeasuredPowerAt1Meter() != null ? Integer.toString(beacon.getMeasuredPowerAt1Meter()) : "--");
            tv_firmware.setText(beacon.getFirmwareVersion() != null ? beacon.getFirmwareVersion() : "--");
            tv_confirmed.setText("--");
            
            pb.setVisibility(View.GONE);
            sv_content.setVisibility(View.VISIBLE);
        }
    }
    
}
