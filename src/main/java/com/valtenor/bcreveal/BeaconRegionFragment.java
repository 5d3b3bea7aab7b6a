/*
 * Shows one beacon region read from the fragment arguments: its name, its proximity UUID, and its
 * major and minor values. When the region uses the app-wide UUID in BCRevealApp.uuid, major and
 * minor show fixed text; otherwise they show their values, or Any when a value is absent.
 */
package com.valtenor.bcreveal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.InjectView;

import com.valtenor.sdk.BCBeaconRegion;

public class BeaconRegionFragment extends BaseFragment {

    private BCBeaconRegion region;

    @InjectView(R.id.tv_header)
    TextView tv_header;

    @InjectView(R.id.tv_prox_uuid)
    TextView tv_prox_uuid;

    @InjectView(R.id.ll_major)
    LinearLayout ll_major;

    @InjectView(R.id.tv_major)
    TextView tv_major;

    @InjectView(R.id.ll_minor)
    LinearLayout ll_minor;

    @InjectView(R.id.tv_minor)
    TextView tv_minor;

    private String title = "Beacon Region";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_beacon_region, container, false);

        Bundle b = getArguments();

        // Without arguments, the layout is returned with no title or values filled in.
        if (b != null) {
            region = (BCBeaconRegion) b.get(BCRevealApp.itemKey);

            injectViewsWithTitles(v, title, null);

            tv_header.setText(region.getName());

            tv_header.setText(region.getName());
            tv_prox_uuid.setText(region.getProximityUUIDString());

            // Example: a region whose UUID string equals BCRevealApp.uuid shows Specified by
            // system in both rows, whatever its major and minor hold.
            if (BCRevealApp.uuid.equals(region.getProximityUUIDString())) {
                tv_major.setText("Specified by system");
                tv_minor.setText("Specified by system");
            } else {
                // A null major or minor is shown as Any. For example, major 5 with a null minor
                // shows 5 and Any.
                if (region.getMajor() != null)
                    tv_major.setText(region.getMajor().toString());
                else
                    tv_major.setText("Any");

                if (region.getMinor() != null)
                    tv_minor.setText(region.getMinor().toString());
                else
                    tv_minor.setText("Any");
            }
        }

        return v;
    }
}
