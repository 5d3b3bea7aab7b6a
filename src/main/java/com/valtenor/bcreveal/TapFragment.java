/*
 * Shows a pulsing circle while it listens for beacon events, then opens a health screen for the
 * first beacon that qualifies. onCreateView builds the pulse animation and records the creation
 * time. It also builds a repeating trigger that filters for the closest beacon and a 1500 minimum
 * interval between triggers. onResume registers that trigger with the shared event manager and
 * starts the pulse, and onPause undoes both. An event that arrives at least 3000 ms after creation
 * passes the first named, synced beacon with accuracy strictly between 0 and 0.2 to
 * BeaconHealthFragment through MainActivity.
 */
package com.valtenor.bcreveal;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.InjectView;

import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCEventFilter;
import com.valtenor.sdk.BCEventManager;
import com.valtenor.sdk.BCEventManagerCallback;
import com.valtenor.sdk.BCTrigger;
import com.valtenor.sdk.BCTriggeredEvent;
import com.valtenor.sdk.IBCEventFilter;

import java.util.ArrayList;
import java.util.List;

public class TapFragment extends BaseFragment {
    @InjectView(R.id.iv_circle) ImageView iv_circle;
    /**
     * Built in onCreateView and only started or cancelled after that, so onResume and onPause
     * depend on onCreateView having run first.
     */
    AnimatorSet pulseAnimator;
    BCTrigger beaconTrigger;
    boolean active = true;
    /**
     * Wall-clock milliseconds at view creation. It stays 0 until onCreateView runs.
     */
    private long startTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_tap, container, false);
        injectViewsWithTitles(v, "Tap", null);

        // Only builds the animator; nothing plays until onResume calls start.
        startPulseAnimation();

        // setup trigger to look for just the closest beacon
        List<IBCEventFilter> eventFilters = new ArrayList<IBCEventFilter>();
        eventFilters.add(BCEventFilter.filterByClosestBeacon());
        eventFilters.add(BCEventFilter.filterByMinTimeIntervalBetweenTriggers(1500L));
        // The identifier must match the string that onPause removes and the one the callback
        // checks. Otherwise events are dropped or monitoring is never stopped.
        beaconTrigger = new BCTrigger("EVENT_HEARD_BEACON", eventFilters);
        // The repeat count is the largest int, so the trigger keeps firing across many events
        // while it is monitored.
        beaconTrigger.setRepeatCount(Integer.MAX_VALUE);

        // The 3000 ms grace window in the callback counts from here, and a recreated view starts
        // it again.
        startTime = System.currentTimeMillis();
        return v;
    }

    /** The Tap screen whose trigger is monitored now; a screen removes only its own. */
    private static TapFragment monitoring;

    @Override
    public void onPause() {
        super.onPause();
        // Stops monitoring by the same identifier the trigger was built with, unless a newer Tap
        // screen monitors it now (the framework may resume that one before it pauses this one).
        if (monitoring == this) {
            monitoring = null;
            BCEventManager.getInstance().removeMonitoredEvent("EVENT_HEARD_BEACON");
        }
        pulseAnimator.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before registering, so a later onPause of an older Tap screen sees it is no longer
        // the monitoring one and leaves this registration in place.
        monitoring = this;
        BCEventManager.getInstance().monitorEventWithTrigger(beaconTrigger, eventCallback);
        pulseAnimator.start();
    }

    private void startPulseAnimation() {
        // Hidden until the animator runs. Once it does, alpha cycles between 0.1 and 1, so the
        // circle never fades fully out while pulsing.
        iv_circle.setAlpha(0f);
        pulseAnimator = new AnimatorSet();
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(iv_circle, "alpha", .1f, 1f);
        fadeIn.setDuration(800);
        // Infinite repeats with REVERSE give an 800 ms fade-in followed by an 800 ms fade-out: a
        // 1600 ms pulse that runs until onPause cancels it.
        fadeIn.setRepeatCount(ObjectAnimator.INFINITE);
        fadeIn.setRepeatMode(ObjectAnimator.REVERSE);
        pulseAnimator.play(fadeIn);
    }

    private BCEventManagerCallback eventCallback = new BCEventManagerCallback() {
        @Override
        public void onTriggeredEvent(BCTriggeredEvent triggeredEvent) {
            // Only events from the trigger built in onCreateView are handled; any other identifier
            // falls through with no effect.
            if (triggeredEvent.getEvent().getEventIdentifier().equals("EVENT_HEARD_BEACON")) {

                // ignore triggers during the first 3 seconds after the view was created
                long curTime = System.currentTimeMillis();
                // Example: with the view created at t, an event at t+2500 is dropped and one at
                // t+3200 goes on to the beacon check.
                if ( curTime-startTime < 3000) {
                    return;
                }

                // show the first named, synced beacon that is within range
                for (BCBeacon beacon : triggeredEvent.getFilteredMicroLocation().getBeacons()) {
                    boolean autoShowValid = !TextUtils.isEmpty(beacon.getLocalName()) && beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED;
                    // A beacon qualifies only with a non-empty local name, synced status and
                    // accuracy strictly between 0 and 0.2. For example, 0.15 passes, while 0, a
                    // negative value or exactly 0.2 fails. The return after the first match means
                    // each event opens at most one health screen.
                    if (autoShowValid &&
                            beacon.getAccuracy() > 0 && beacon.getAccuracy() < 0.2f
                            ) {
                        showBeaconHealth(beacon);
                        return;
                    }
                }
            }
        }
    };

    private void showBeaconHealth(BCBeacon beacon) {
        active = false;

        Fragment frag = new BeaconHealthFragment();
        Bundle b = new Bundle();
        // The beacon travels as a Parcelable under BCRevealApp.fromBeaconKey, the key the
        // receiving screen must use to read it back.
        b.putParcelable(BCRevealApp.fromBeaconKey, beacon);
        frag.setArguments(b);
        ((MainActivity) getActivity()).showFragment(frag);
    }
}
