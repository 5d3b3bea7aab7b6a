/*
 * Holds one beacon row's views and fills them from a BCBeacon. The constructor has ButterKnife
 * inject the annotated fields from the row view. After that, bind can run repeatedly as the row is
 * recycled, rewriting text and visibility for the new beacon. The beacon mode switches between a
 * name plus major:minor line and an Eddystone URL or UID line. In extended mode, which the adapter
 * turns on once, sync status also controls the more icon, the model line and the mode text.
 */
package com.valtenor.bcreveal.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.valtenor.bcreveal.R;
import com.valtenor.bcreveal.utils.AppUtils;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCCategory;

public class SnifferBeaconViewHolder {

    @InjectView(R.id.tv_beacon_name)
    TextView tv_beacon_name;

    @InjectView(R.id.tv_major)
    TextView tv_major;

    @InjectView(R.id.tv_minor)
    TextView tv_minor;

    @InjectView(R.id.tv_mode)
    TextView tv_mode;

    @InjectView(R.id.tv_signal)
    TextView tv_signal;

    @InjectView(R.id.tv_distance)
    TextView tv_distance;

    @InjectView(R.id.tv_proximity)
    TextView tv_proximity;

    @InjectView(R.id.tv_cats)
    TextView tv_cats;

    @InjectView(R.id.iv_bc_logo)
    ImageView iv_bc_logo;

    @InjectView(R.id.tv_beacon_sn)
    TextView tv_beacon_sn;

    @InjectView(R.id.tv_model)
    TextView tv_model;

    @InjectView(R.id.tv_firmware)
    TextView tv_firmware;

    @InjectView(R.id.tv_eddystone)
    TextView tv_eddystone;

    @InjectView(R.id.iv_more)
    View iv_more;

    /**
     * Turned on by enableExtended before the first bind; nothing turns it off again.
     */
    boolean extended = false;

    BCBeacon beacon;

    public SnifferBeaconViewHolder(View v) {
        ButterKnife.inject(this, v);
    }

    public void enableExtended() {
        extended = true;
    }

    public void bind(BCBeacon b) {

        beacon = b;
        // Serial number, then the name in parentheses when present; for example, serial SN1 and
        // name Lobby give "SN1(Lobby)".
        String snText = null;
        if (beacon.getSerialNumber() != null) {
            snText = beacon.getSerialNumber();
        }
        if (beacon.getName() != null) {
            snText = snText + "(" + beacon.getName() + ")";
        }

        tv_beacon_sn.setText(snText);

        if (beacon.getBeaconRegion() != null) {
            tv_beacon_name.setText(beacon.getBeaconRegion().getName());
            // The colon goes on the major field so the two views read together as major:minor, for
            // example "12:" followed by "7".
            tv_major.setText(beacon.getMajor() != null ? Integer.toString(beacon.getMajor()) + ":" : ":");
            tv_minor.setText(beacon.getMinor() != null ? Integer.toString(beacon.getMinor()) : "");
        } else {
            // Without a region, the Bluetooth address takes the name slot and major and minor are
            // blanked.
            tv_beacon_name.setText(beacon.getBluetoothAddress());
            tv_major.setText("");
            tv_minor.setText("");
        }

        if (beacon.getBeaconMode() != null) {
            tv_mode.setText(beacon.getBeaconMode().getDisplayName());
        } else {
            tv_mode.setText("");
        }

        tv_model.setText(b.getModelNumber() != null ? b.getModelNumber() : "");
        tv_firmware.setText(b.getFirmwareVersion() != null ? b.getFirmwareVersion() : "");
        if (beacon.getRSSI() != null) {
            tv_signal.setText(Integer.toString(beacon.getRSSI()) + "dBm");
        } else {
            tv_signal.setText("?? dBm");
        }

        // Accuracy is shown to two decimals in metres, so 1.234 becomes "1.23m". The format uses
        // the default locale, so the decimal separator follows the device.
        tv_distance.setText(String.format("%.2f", beacon.getAccuracy()) + "m");
        tv_proximity.setText(beacon.getProximity() != null ? beacon.getProximity().getDisplayName(true) : "");

        if (beacon.getCategories() != null) {
            StringBuilder sb = new StringBuilder();
            // An empty array shows "0 Categories" once the trailing separator is cut below.
            if (beacon.getCategories().length < 1) {
                sb.append("0 Categories; ");
            } else {
                for (BCCategory c : beacon.getCategories()) {
                    sb.append(c.getName() + "; ");
                }
            }
            // Drops the trailing "; ", e.g. "A; B; " becomes "A; B". When categories are null the
            // field is cleared.
            tv_cats.setText(sb.substring(0, sb.length() - 2));
        } else {
            tv_cats.setText("");
        }

        // The logo follows the third character of the model number: '2' selects the bc_usb
        // drawable and any other character selects bc_aa. Model numbers shorter than three
        // characters leave the logo as it was.
        String mn = b.getModelNumber();
        if ((mn != null) && (mn.length() >= 3)) {
            if (mn.charAt(2) == '2') {
                iv_bc_logo.setImageResource(R.drawable.bc_usb);
            } else {
                iv_bc_logo.setImageResource(R.drawable.bc_aa);
            }
        }

        // These defaults are restored on each bind because a recycled row may still have the
        // visibility an Eddystone beacon left on it.
        tv_eddystone.setVisibility(View.GONE);
        tv_beacon_name.setVisibility(View.VISIBLE);
        tv_major.setVisibility(View.VISIBLE);
        tv_minor.setVisibility(View.VISIBLE);

        if (beacon.getBeaconMode() != null) {
            // Mode IDs 4 and 5 show the URL line in place of the name and major:minor. Mode 7
            // shows the UID line while keeping the name and major:minor.
            if ((beacon.getBeaconMode().getBeaconModeID() == 5) || (beacon.getBeaconMode().getBeaconModeID() == 4)) {
                tv_eddystone.setVisibility(View.VISIBLE);
                tv_beacon_name.setVisibility(View.GONE);
                tv_major.setVisibility(View.GONE);
                tv_minor.setVisibility(View.GONE);
                tv_eddystone.setText("URL " + beacon.getEddystone().getURL());
            } else if (beacon.getBeaconMode().getBeaconModeID() == 7) {
                tv_eddystone.setVisibility(View.VISIBLE);
                tv_eddystone.setText("UID " + beacon.getEddystone().getUid());
            }
        }

        // This block runs after the mode text is set, so for beacons that AppUtils.isSynced
        // rejects, "Restored" or "Verifying" overwrites the mode name.
        if (extended) {
            if (AppUtils.isSynced(beacon)) {
                iv_more.setVisibility(View.VISIBLE);
                tv_model.setVisibility(View.VISIBLE);
            } else {
                iv_more.setVisibility(View.GONE);
                if (beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED) {
                    tv_mode.setText("Restored");
                } else {
                    tv_mode.setText("Verifying");
                }
                tv_model.setVisibility(View.GONE);
            }
        }
    }
}
