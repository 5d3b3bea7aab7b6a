/*
 * Pushes settings to one beacon passed in the arguments and reports the progress on screen. The
 * button calls startUpdate, which requires a discovered and verified beacon, refuses old firmware
 * on Android 4.3–4.4, and hands the beacon to BeaconReflector.pushSettingsToBeacon with
 * updateCallback. That callback turns progress and completion into messages on a main-looper
 * Handler, which updates the views. On success the handler asks for the latest beacon, and its
 * listener copies the returned properties and shows the new version. The destroyed flag and the
 * queue cleanup in onDestroyView keep queued messages from touching views after the view is gone.
 */
package com.valtenor.bcreveal;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.valtenor.bcreveal.utils.AppUtils;
import com.valtenor.bcreveal.utils.BeaconCallbackAdapter;
import com.valtenor.bcreveal.utils.BeaconReflector;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconCommandCallback;
import com.valtenor.sdk.BCError;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Update flow
 * Requires the beacon to be discovered and verified
 * pushSettingsToBeacon, track update process
 * At the end, fetch the latest beacon and show its version
 */
public class UpdateFragment extends BaseFragment
{
    private static long updateTimeoutMs = 60 * 1000;
    
    @InjectView(R.id.tv_update_status) TextView tv_status;
    @InjectView(R.id.tv_progress) TextView tv_progress;
    
    @InjectView(R.id.pb)
    View pb;
    @InjectView(R.id.b_start_update) Button b_update;
    @InjectView(R.id.pb_circle) ProgressBar pb_circle;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onDestroyView()
    {
        // Setting destroyed makes handleMessage ignore anything the SDK posts after the queued
        // messages are removed below.
        destroyed = true;
        handler.removeMessages(MSG_START);
        handler.removeMessages(MSG_DID_UPDATE);
        handler.removeMessages(MSG_ERROR);
        handler.removeMessages(MSG_TIMEOUT);
        handler.removeMessages(MSG_UPDATE);
        super.onDestroyView();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.frag_update, container, false);
        // Reset here because the same fragment instance can get a new view after onDestroyView set
        // the flag.
        destroyed = false;
        Bundle b = getArguments();
        if(b != null)
        {
            // If no beacon argument is present, the field keeps its earlier value; a null beacon
            // is reported in the status text and makes startUpdate do nothing.
            beacon = (BCBeacon) b.getParcelable(BCRevealApp.fromBeaconKey);
        }
        if(beacon != null)
        {
            beaconName = beacon.getName();
        }
        injectViewsWithTitles(view, title, beaconName);
        
        pb.setVisibility(View.INVISIBLE);
        // Determinate with max 100 so callback percentages map straight onto it; startUpdate sets
        // 3, the refresh step 95 and completion 100.
        pb_circle.setIndeterminate(false);
        pb_circle.setMax(100);
        pb_circle.setVisibility(View.INVISIBLE);
        tv_progress.setText("");
        tv_status.setText("");
        showIdle(true);
        
        if(beacon == null)
        {
            tv_status.append("Invalid beacon, Updating abort.\n");
        }
        else
        {
            // Shows the change the push should produce, from getVersion to getPendingVersion.
            tv_progress.setText("Version " + beacon.getVersion() + " -> " + beacon.getPendingVersion());
        }
        return view;
    }
    
    /**
     * true returns to the pre-update state, with the status cleared and only the start button
     * visible; false only hides the button and leaves the other views to the caller.
     */
    private void showIdle(boolean show)
    {
        if(show)
        {
            pb.setVisibility(View.INVISIBLE);
            pb_circle.setVisibility(View.INVISIBLE);
            tv_status.setText("");
            b_update.setVisibility(View.VISIBLE);
        }
        else
        {
            b_update.setVisibility(View.GONE);
        }
    }
    
    private String title = "Beacon Update";
    private String beaconName;
    private BCBeacon beacon;
    private boolean destroyed = false;
    
    /**
     * Click target bound by the view injector; it goes through the same startUpdate checks as
     * MSG_START.
     */
    @OnClick(R.id.b_start_update) public void b_update()
    {
        startUpdate();
    }
    
    /**
     * Message codes for handler; they only need to be distinct from each other.
     */
    private static final int MSG_UPDATE = 0;
    private static final int MSG_ERROR = 1;
    private static final int MSG_DID_UPDATE = 2;
    private static final int MSG_TIMEOUT = 3;
    private static final int MSG_START = 4;
    
    /**
     * Bound to the main looper, so every message is handled on the UI thread even when the SDK
     * calls back from another thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            if(destroyed)
            {
                return;
            }
            switch(msg.what)
            {
                case MSG_UPDATE:
                    // Reached after a successful completion: progress sits at 95 while the latest
                    // beacon is fetched, and latestBeaconListener brings it to 100.
                    tv_status.setText("Refreshing ... \n");
                    pb_circle.setProgress(95);
                    beacon.getLatestBeacon(latestBeaconListener);
                    break;
                case MSG_ERROR:
                    BCError error = (BCError) msg.obj;
                    tv_status.setText("Error: " + error.getMessage());
                    tv_status.append("\n");
                    // A status code of -2 gets no retry hint; every other code adds one.
                    if(error.getStatusCode() != -2)
                    {
                        tv_status.append("Please go back and retry.\n");
                    }
                    pb.setVisibility(View.INVISIBLE);
                    break;
                case MSG_DID_UPDATE:
                    int progress = msg.arg1;
                    String update = (String) msg.obj;
                    // A blank description becomes "updating", so the status then reads "updating
                    // ... ".
                    update = AppUtils.isBlank(update) ? "updating" : update;
                    tv_status.setText(update + " ... \n");
                    pb_circle.setProgress(progress);
                    break;
                case MSG_TIMEOUT:
                    tv_status.setText("Waiting timeout, please make sure the beacon is nearby and with battery installed\n");
                    pb.setVisibility(View.INVISIBLE);
                    break;
                case MSG_START:
                    tv_status.setText("");
                    tv_status.append("Beacon is discovered, start updating \n");
                    // Re-runs the whole startUpdate check, including the discovery and
                    // verification test.
                    startUpdate();
                    break;
            }
        }
        
    };
    
    private BeaconCallbackAdapter latestBeaconListener = new BeaconCallbackAdapter()
    {
        
        @Override
        public void onDidGetLatestBeacon(BCBeacon beacon)
        {
            // Ignored once the fragment is paused or detached, so the completion text is not shown
            // in that case.
            if(resumed == false || getActivity() == null)
            {
                return;
            }
            
            // The field is replaced by what getCachedBeacon returns for it, and the server's
            // properties are copied onto that object, not onto the argument beacon.
            UpdateFragment.this.beacon = BeaconReflector.getCachedBeacon(UpdateFragment.this.beacon);
            UpdateFragment.this.beacon.copyApiPropertiesFromBeacon(beacon);
            
            getActivity().runOnUiThread(new Runnable()
            {
                
                @Override
                public void run()
                {
                    tv_status.setText("Update Completed." + "\n");
                    pb_circle.setProgress(100);
                    tv_progress.setText("Version " + UpdateFragment.this.beacon.getVersion());
                    pb.setVisibility(View.INVISIBLE);
                    pb_circle.setVisibility(View.INVISIBLE);
                }
            });
        }
        
    };
    
    /**
     * Receives the push's updates and forwards them to handler as messages; none of these methods
     * touches a view directly.
     */
    private BCBeaconCommandCallback updateCallback = new BCBeaconCommandCallback()
    {
        public void onDidResponseData(List<ByteBuffer> responseBuffer)
        {
            // no-op
        }
        
        @Override
        public void onDidUpdateStatus()
        {
        }
        
        @Override
        public void onDidUpdateProgress(int progress, String desc)
        {
            Message m = handler.obtainMessage(MSG_DID_UPDATE);
            m.arg1 = progress;
            m.obj = desc;
            handler.sendMessage(m);
        }
        
        @Override
        public void onDidComplete(BCError error)
        {
            Message m;
            // A null error or a status code of 0 counts as success and leads to the refresh step;
            // anything else carries the error to MSG_ERROR.
            if(error == null || error.getStatusCode() == 0)
            {
                m = handler.obtainMessage(MSG_UPDATE);
            }
            else
            {
                m = handler.obtainMessage(MSG_ERROR);
                m.obj = error;
            }
            handler.sendMessage(m);
        }
    };
    
    /**
     * Strips the dots and parses the rest as one integer, so "0.3.8" gives 38 (supported) and
     * "0.3.7" gives 37 (old). A null or non-numeric version counts as not old.
     */
    boolean isOldFirmware(String version)
    {
        boolean isOldVersion = false;
        if(version != null)
        {
            try
            {
                version = version.replace(".", "");
                int v = Integer.valueOf(version);
                if(v < 38)
                {
                    isOldVersion = true;
                }
            }
            catch(NumberFormatException nfe)
            {
                // Logs the version string after its dots were removed.
                Log.e("UpdateFragment", "firmware is: " + version);
            }
        }
        return isOldVersion;
    }
    
    private void startUpdate()
    {
        if(beacon == null)
        {
            return;
        }
        // The button is hidden before the checks, so on the firmware and not-discovered paths it
        // stays hidden until showIdle(true) runs again in onCreateView.
        showIdle(false);
        // Both conditions are needed; a discovered beacon without a verification time takes the
        // not-discovered path.
        if(beacon.isDiscovered() && beacon.getVerifiedAt() != null)
        {
            // On Android 4.3 - 4.4 only beacons with firmware 0.3.8 or later are supported
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && isOldFirmware(beacon.getFirmwareVersion()))
            {
                tv_status.setText("Android(J.B./K.K.) Reveal supports only the\nbeacons with firmware 0.3.8 and plus.\n");
                tv_status.append("The beacon's firmware is " + beacon.getFirmwareVersion());
                return;
            }
            else
            {
                // Progress starts at 3 once the push is requested; later values come from
                // onDidUpdateProgress.
                BeaconReflector.pushSettingsToBeacon(beacon, updateCallback);
                pb.setVisibility(View.VISIBLE);
                tv_status.setText("Start updating.\n");
                pb_circle.setVisibility(View.VISIBLE);
                pb_circle.setProgress(3);
            }
        }
        else
        {
            pb.setVisibility(View.VISIBLE);
            tv_status.setText("Beacon is not discovered or verified.\n");
            tv_status.append("Be sure the beacon is nearby.\n");
        }
    }
    
}
