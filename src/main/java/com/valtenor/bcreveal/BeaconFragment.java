/*
 * Shows every stored property of a single beacon and opens the screens that act on it.
 * onCreateView takes the beacon and an optional team from the fragment arguments, fills the bound
 * views and sets hasPendingVersion. The click handlers and the options menu then read that shared
 * state: each builds a new Bundle carrying the beacon, and sometimes the team or a version number,
 * and hands a new fragment to the main activity. The team decides whether the edit and move menu
 * exists, and hasPendingVersion decides whether the pending-version and update rows do anything.
 */
package com.valtenor.bcreveal;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.valtenor.bcreveal.utils.AppUtils;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCCategory;
import com.valtenor.sdk.BCCustomValue;
import com.valtenor.sdk.BCEddystone;
import com.valtenor.sdk.BCMapPoint;
import com.valtenor.sdk.BCTeam;

import java.util.Arrays;
import java.util.List;

public class BeaconFragment extends BaseFragment {

    private static String logTag = "BeaconFragment";
    /**
     * Passed together with beaconName as the screen titles; beaconName stays null when the
     * arguments are missing or the beacon has no name.
     */
    String defaultTitle = "Beacon";
    String beaconName;

    /**
     * Read from the arguments in onCreateView and dereferenced there without a check, so the
     * arguments must carry a beacon under fromBeaconKey.
     */
    BCBeacon beacon;
    /**
     * May be null; it controls whether the options menu is inflated and is forwarded to the edit
     * and move screens.
     */
    BCTeam team;

    @InjectView(R.id.tv_version)
    TextView tv_version;
    @InjectView(R.id.tv_pending_version)
    TextView tv_pending_version;

    @InjectView(R.id.tv_name)
    TextView tv_name;
    @InjectView(R.id.tv_mode)
    TextView tv_mode;

    // Modules
    @InjectView(R.id.ll_ibeacon)
    View ll_ibeacon;
    @InjectView(R.id.ll_eddystone)
    View ll_eddystone;

    // Eddystone
    @InjectView(R.id.tv_eddy_namespace)
    TextView tv_eddy_namespace;
    @InjectView(R.id.tv_eddy_uid)
    TextView tv_eddy_uid;
    @InjectView(R.id.tv_eddy_instance)
    TextView tv_eddy_instance;
    @InjectView(R.id.tv_eddy_url)
    TextView tv_eddy_url;

    // iBeacon
    @InjectView(R.id.tv_region)
    TextView tv_region;
    @InjectView(R.id.tv_uuid)
    TextView tv_uuid;
    @InjectView(R.id.tv_major)
    TextView tv_major;
    @InjectView(R.id.tv_minor)
    TextView tv_minor;
    @InjectView(R.id.tv_duration)
    TextView tv_duration;
    @InjectView(R.id.tv_speed)
    TextView tv_speed;
    @InjectView(R.id.tv_loudness)
    TextView tv_loudness;
    @InjectView(R.id.tv_power)
    TextView tv_power;

    @InjectView(R.id.tv_header_cat)
    View tv_header_cat;
    @InjectView(R.id.rl_cats)
    ViewGroup rl_cats;
    @InjectView(R.id.tv_header_cv)
    View tv_header_cv;
    @InjectView(R.id.rl_custemvalues)
    ViewGroup rl_custemvalues;

    @InjectView(R.id.tv_battery)
    TextView tv_battery;
    @InjectView(R.id.tv_battery_percent)
    TextView tv_battery_percent;

    @InjectView(R.id.tv_bluetooth)
    TextView tv_bluetooth;
    @InjectView(R.id.tv_serial)
    TextView tv_serial;
    @InjectView(R.id.tv_model)
    TextView tv_model;
    @InjectView(R.id.tv_firmware)
    TextView tv_firmware;

    @InjectView(R.id.tv_site)
    TextView tv_site;
    @InjectView(R.id.tv_map)
    TextView tv_map;
    @InjectView(R.id.tv_message)
    TextView tv_message;
    @InjectView(R.id.ll_cat_container)
    View ll_cat_container;
    @InjectView(R.id.ll_cv_container)
    View ll_cv_container;

    /**
     * Set only in onCreateView, true exactly when the beacon reported a non-null pending version.
     */
    boolean hasPendingVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never calls onCreateOptionsMenu for this fragment, so
        // the edit and move items would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned root itself; container
        // only supplies layout parameters.
        View root = inflater.inflate(R.layout.frag_beacon, container, false);

        Bundle b = getArguments();
        Log.i(logTag, "b=" + b);
        if (b != null) {
            beacon = (BCBeacon) b.get(BCRevealApp.fromBeaconKey);
            team = b.getParcelable(BCRevealApp.fromTeamKey);
            if (beacon.getName() != null) {
                beaconName = beacon.getName();
            }
        }

        // All view fields below are read after this call; they stay null until
        // BeaconFragment$$ViewInjector.inject assigns them.
        injectViewsWithTitles(root, defaultTitle, beaconName);

        tv_version.setText(beacon.getVersion() != null ? beacon.getVersion() : "");
        Log.i(logTag, "beacon.getPendingVersion()=" + beacon.getPendingVersion());
        // A pending version of "4" shows "4" and sets the flag; a null one clears the text and
        // leaves the pending-version and update rows inactive.
        if (beacon.getPendingVersion() != null) {
            tv_pending_version.setText(beacon.getPendingVersion());
            hasPendingVersion = true;
        } else {
            tv_pending_version.setText("");
            hasPendingVersion = false;
        }

        tv_name.setText(beacon.getName());
        tv_mode.setText(beacon.getBeaconMode() != null ? beacon.getBeaconMode().getDisplayName() : "");

        // The region decides the iBeacon block: with no region its rows are not filled and
        // ll_ibeacon is hidden.
        if (beacon.getBeaconRegion() != null) {
            tv_region.setText(beacon.getBeaconRegion().getName());
            tv_uuid.setText(!AppUtils.isBlank(beacon.getProximityUUIDString()) ? beacon.getProximityUUIDString() : "");
            // getMajor and getMinor return nullable Integers, so each is checked before it is
            // unboxed for Integer.toString.
            tv_major.setText(beacon.getMajor() != null ? Integer.toString(beacon.getMajor()) : "");
            tv_minor.setText(beacon.getMinor() != null ? Integer.toString(beacon.getMinor()) : "");
        } else {
            ll_ibeacon.setVisibility(View.GONE);
        }

        // A duration of 30 shows "30 mins"; null shows "unknown", unlike the empty or "--"
        // fallbacks used elsewhere.
        tv_duration.setText(beacon.getPrivacyDuration() != null ? beacon.getPrivacyDuration() + " mins" : "unknown");
        tv_speed.setText(beacon.getTargetSpeed() != null ? beacon.getTargetSpeed().getDisplayName() : "");
        tv_loudness.setText(beacon.getBeaconLoudness() != null ? beacon.getBeaconLoudness().getDisplayName() : "");
        // Power comes from the beacon's own measured value, then from the default of its loudness
        // setting, then "--"; a value of -59 shows "-59 dBm".
        if(null != beacon.getMeasuredPowerAt1Meter()) {
            tv_power.setText(beacon.getMeasuredPowerAt1Meter() + " dBm");
        } else if(null != beacon.getBeaconLoudness()) {
            tv_power.setText(beacon.getBeaconLoudness().getMeasuredPowerAt1Meter() + " dBm");
        } else {
            tv_power.setText("--");
        }

        // Visibility is set in both branches, so the layout's initial state for ll_eddystone does
        // not matter.
        if (null != beacon.getEddystone()) {
            ll_eddystone.setVisibility(View.VISIBLE);

            BCEddystone eddy = beacon.getEddystone();
            tv_eddy_uid.setText(eddy.getUid());
            tv_eddy_namespace.setText(eddy.getNamespaceID());
            tv_eddy_instance.setText(eddy.getInstanceID());
            tv_eddy_url.setText(TextUtils.isEmpty(eddy.getURL()) ? "--" : eddy.getURL());
        } else {
            ll_eddystone.setVisibility(View.GONE);
        }

        // One row_cat row per category, inflated against rl_cats for its layout parameters but
        // attached only by addView; the more-arrow icon is hidden because these rows do nothing
        // when tapped. Rows go into the freshly inflated root, so none pile up from earlier calls.
        List<BCCategory> categories = Arrays.asList(beacon.getCategories());
        for (BCCategory c : categories) {
            View rl_cat = getActivity().getLayoutInflater().inflate(R.layout.row_cat, rl_cats, false);
            final TextView tv_cat = (TextView) rl_cat.findViewById(R.id.tv_cat);
            final ImageView iv = (ImageView) rl_cat.findViewById(R.id.iv_more);
            iv.setVisibility(View.GONE);
            tv_cat.setText(c.getName());
            rl_cats.addView(rl_cat);
        }

        // With no categories, both the header and the container are hidden, leaving no empty
        // section.
        if (categories == null || categories.isEmpty()) {
            tv_header_cat.setVisibility(View.GONE);
            ll_cat_container.setVisibility(View.GONE);
        }

        final BCCustomValue[] customValues = beacon.getCustomValues();
        // Each custom value adds one row_custom_value row with its key and value, in array order.
        for (BCCustomValue cv : customValues) {
            View rl_cv = getActivity().getLayoutInflater().inflate(R.layout.row_custom_value, rl_custemvalues, false);
            final TextView tv_cvKey = (TextView) rl_cv.findViewById(R.id.tv_cvkey);
            final TextView tv_cvValue = (TextView) rl_cv.findViewById(R.id.tv_cvvalue);
            tv_cvKey.setText(cv.getKey());
            tv_cvValue.setText(cv.getValue());
            rl_custemvalues.addView(rl_cv);
        }

        // Hides the custom-values header and container when there are no entries.
        if (customValues == null || customValues.length <= 0) {
            tv_header_cv.setVisibility(View.GONE);
            ll_cv_container.setVisibility(View.GONE);
        }

        tv_battery.setText(beacon.getBatteryStatus() != null ? beacon.getBatteryStatus().getDisplayName() : "--");
        // The percentage comes from the last known battery level, then from the level in the
        // beacon's advertising data, then "--"; a level of 87 shows "87%".
        if(null != beacon.getLastKnownBatteryLevel()) {
            tv_battery_percent.setText(beacon.getLastKnownBatteryLevel().toString() + "%");
        } else if(null != beacon.getBatteryLevelFromBCAdData()) {
            tv_battery_percent.setText(beacon.getBatteryLevelFromBCAdData().toString() + "%");
        } else {
            tv_battery_percent.setText("--");
        }
        tv_model.setText(!AppUtils.isBlank(beacon.getModelNumber()) ? beacon.getModelNumber() : "--");
        // The Bluetooth address and serial number fall back to an empty string, while model,
        // firmware and site fall back to "--".
        tv_bluetooth.setText(!AppUtils.isBlank(beacon.getBluetoothAddress()) ? beacon.getBluetoothAddress() : "");
        tv_serial.setText(!AppUtils.isBlank(beacon.getSerialNumber()) ? beacon.getSerialNumber() : "");
        tv_firmware.setText(beacon.getFirmwareVersion() != null ? beacon.getFirmwareVersion() : "--");

        tv_site.setText(!AppUtils.isBlank(beacon.getSiteName()) ? beacon.getSiteName() : "--");

        // The map point is checked for null before it is read, and tv_map keeps its layout text
        // when there is no point.
        if (beacon.getMapPoint() != null) {
            BCMapPoint mapPoint = beacon.getMapPoint();
            if (mapPoint != null && mapPoint.getPoint() != null) {
                // Shown as "(x,y)", so a point at 12 and 40 reads "(12,40)".
                tv_map.setText("(" + mapPoint.getPoint().getX() + "," + mapPoint.getPoint().getY() + ")");
            }
        }
        tv_message.setText(beacon.getMessage() != null ? beacon.getMessage() : "--");

        return root;
    }

    /**
     * Opens the version screen for the current version, with the pending flag false.
     */
    @OnClick(R.id.rl_version)
    protected void rl_version() {
        Log.i(logTag, "clicked rl_version");
        Fragment f = new VersionFragment();
        final Bundle b = new Bundle();
        b.putParcelable(BCRevealApp.fromBeaconKey, beacon);
        String version = beacon.getVersion();
        if(AppUtils.isBlank(version)) {
            version = "-1";
        }
        // Integer.valueOf needs a decimal integer string: "3" is passed as 3, and a blank version
        // becomes -1.
        b.putInt(BCRevealApp.fromBeaconVersionKey, Integer.valueOf(version));
        b.putBoolean(BCRevealApp.fromBeaconPendingVersionKey, false);
        f.setArguments(b);
        getMainActivity().showFragment(f);
    }

    /**
     * Does nothing unless onCreateView found a pending version; otherwise it opens the version
     * screen with the pending version and the flag set to true.
     */
    @OnClick(R.id.rl_pending_version)
    protected void rl_pending_version() {
        Log.i(logTag, "clicked rl_pending_version");
        if (hasPendingVersion) {
            Fragment f = new VersionFragment();
            final Bundle b = new Bundle();
            b.putParcelable(BCRevealApp.fromBeaconKey, beacon);
            String version = beacon.getPendingVersion();
            // As in rl_version, a missing or blank pending version is passed as -1, and any other
            // value must parse as an integer.
            if(version == null || AppUtils.isBlank(version)) {
                version = "-1";
            }
            b.putInt(BCRevealApp.fromBeaconVersionKey, Integer.valueOf(version));
            b.putBoolean(BCRevealApp.fromBeaconPendingVersionKey, true);
            f.setArguments(b);
            getMainActivity().showFragment(f);
        }
    }

    /**
     * Without a pending version, this shows a dialog with only a message and no buttons. With one,
     * it opens the update screen, passing only the beacon.
     */
    @OnClick(R.id.rl_updates)
    protected void rl_updates() {
        if (!hasPendingVersion) {
            AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.no_pending_version)
                    .create();
            alert.show();
        } else {
            Fragment f = new UpdateFragment();
            final Bundle b = new Bundle();
            b.putParcelable(BCRevealApp.fromBeaconKey, beacon);
            f.setArguments(b);
            getMainActivity().showFragment(f);
        }
    }

    /**
     * Opens the advanced screen, passing only the beacon and not the team.
     */
    @OnClick(R.id.rl_advanced)
    public void rl_advanced() {
        Log.i(logTag, "click rl_advanced");
        Fragment f = new BeaconAdvancedFragment();
        final Bundle b = new Bundle();
        b.putParcelable(BCRevealApp.fromBeaconKey, beacon);
        f.setArguments(b);
        getMainActivity().showFragment(f);
    }

    /**
     * Edit and move are offered only when a team came in the arguments, because both screens are
     * given the team.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (team != null) {
            inflater.inflate(R.menu.menu_move_edit, menu);
        }
    }

    /**
     * Both items pass the beacon and the team to a new screen, reaching showFragment through a
     * cast to MainActivity instead of getMainActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(logTag,"item="+item);
        if (item.getItemId() == R.id.menuitem_edit) {
            Fragment f = new BeaconEditFragment();
            final Bundle b = new Bundle();
            b.putParcelable(BCRevealApp.fromBeaconKey, beacon);
            b.putParcelable(BCRevealApp.fromTeamKey, team);
            f.setArguments(b);
            ((MainActivity) getActivity()).showFragment(f);
        } else if (item.getItemId() == R.id.menuitem_move) {
            Fragment f = new BeaconMoveFragment();
            final Bundle b = new Bundle();
            b.putParcelable(BCRevealApp.fromBeaconKey, beacon);
            b.putParcelable(BCRevealApp.fromTeamKey, team);
            f.setArguments(b);
            ((MainActivity) getActivity()).showFragment(f);
        }
        // The base class result is returned even after edit or move has been handled, so neither
        // branch reports the item as consumed by itself.
        return super.onOptionsItemSelected(item);
    }
}
