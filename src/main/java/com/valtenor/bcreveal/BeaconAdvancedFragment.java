package com.valtenor.bcreveal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtenor.sdk.BCBeacon;

/**
 * Shows what the SDK knows of a beacon beyond its settings: how it was verified and synced, when
 * it was cached, and which kinds of advertisement it sends.
 */
public class BeaconAdvancedFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_beacon_advanced, container, false);
        // The caller must put a BCBeacon under fromBeaconKey. Without one, the next line throws.
        BCBeacon beacon = getArguments().getParcelable(BCRevealApp.fromBeaconKey);
        setTitles("Advanced", beacon.getName());
        // A missing status shows as "--". Null dates print as "null" through string concatenation.
        String text = "Verification: " + (beacon.getVerificationStatus() == null ? "--" : beacon.getVerificationStatus().getDisplayName())
                + "\nSync status: " + (beacon.getSyncStatus() == null ? "--" : beacon.getSyncStatus().getDisplayName())
                + "\nSynced at: " + beacon.getSyncedAt()
                + "\nCached at: " + beacon.getCachedAt()
                + "\nNew born: " + beacon.isNewBorn()
                + "\nSecure: " + beacon.isSecure()
                + "\niBeacon: " + beacon.isIBeacon()
                + "\nEddystone: " + beacon.isEddystone();
        ((TextView) view.findViewById(R.id.tv_advanced)).setText(text);
        return view;
    }
}
