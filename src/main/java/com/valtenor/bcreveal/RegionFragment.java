/*
 * Shows a beacon region's name and proximity UUID. onCreateView takes the region from the
 * arguments under itemKey and passes its name as the second argument to the base class's
 * injectViewsWithTitles. It then fills the header and UUID text views from the same region.
 */
package com.valtenor.bcreveal;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.valtenor.sdk.BCBeaconRegion;

public class RegionFragment extends BaseFragment {
    private static String TAG = "TeamAddFragment";
    @InjectView(R.id.tv_header)
    TextView tv_header;

    String headerTitle;
    String regionName;
    @InjectView(R.id.tv_prox_uuid)
    TextView tv_prox_uuid;

    BCBeaconRegion region;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment take part in the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_region, container, false);

        Bundle b = getArguments();
        Log.i(TAG, "b=" + b);

        if (b != null) {
            // A region under itemKey is required, since it is dereferenced here and again below
            // the branch.
            region = b.getParcelable(BCRevealApp.itemKey);
            regionName = region.getName();
        }

        Log.i(TAG, "region=" + region);

        // regionName is null when there were no arguments.
        injectViewsWithTitles(v, headerTitle, regionName);

        tv_header.setText(region.getName());
        // The UUID is shown in the string form the region supplies.
        tv_prox_uuid.setText(region.getProximityUUIDString());


        return v;
    }
}
