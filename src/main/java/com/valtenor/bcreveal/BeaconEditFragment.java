/*
 * Edits a beacon in a working copy and sends the result through the SDK. onCreateView reads the
 * stored beacon and, when present, an edit copy from its arguments. It then disables the form
 * while it fetches the latest beacon or the mode list, and fills the form through showBeacon.
 * Region, speed, loudness and mode are chosen in nested dialogs, which write straight into
 * editBeacon through their owner reference. Categories and custom values are edited in other
 * fragments, which receive the form folded into editBeacon by buildBeacon. Saving calls
 * updateBeacon, and beaconListener carries the reply through refresh and version lookups to a
 * BeaconFragment.
 */
package com.valtenor.bcreveal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.valtenor.bcreveal.utils.AppUtils;
import com.valtenor.bcreveal.utils.BeaconCallbackAdapter;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconLoudness;
import com.valtenor.sdk.BCBeaconLoudness.BCLoudness;
import com.valtenor.sdk.BCBeaconMode;
import com.valtenor.sdk.BCBeaconRegion;
import com.valtenor.sdk.BCBeaconVersion;
import com.valtenor.sdk.BCCategory;
import com.valtenor.sdk.BCCustomValue;
import com.valtenor.sdk.BCEddystone;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCTargetSpeed;
import com.valtenor.sdk.BCTargetSpeed.BCSpeed;
import com.valtenor.sdk.BCTeam;
import com.valtenor.sdk.ValteNorSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class BeaconEditFragment extends BaseFragment {
    private static String logTag = "BeaconEditFragment";

    /**
     * Screen title handed to injectViewsWithTitles in onCreateView.
     */
    String title = "Edit Beacon";
    BCTeam team;
    /**
     * beacon is the stored state that save and refresh act on. editBeacon is the working copy that
     * the form and dialogs change, and it is what rl_cats and editCustomValue put back into this
     * fragment's arguments.
     */
    BCBeacon beacon, editBeacon;
    /**
     * Tells onDidGetLatestBeacon which path it is on: false for the initial load, true once a save
     * has been followed by a refresh.
     */
    boolean refreshing = false;

    @InjectView(R.id.et_name) EditText et_name;
    @InjectView(R.id.tv_mode) TextView tv_mode;

    @InjectView(R.id.ll_ibeacon) View ll_ibeacon;

    @InjectView(R.id.tv_region) TextView tv_region;
    @InjectView(R.id.tv_uuid) TextView tv_uuid;
    @InjectView(R.id.et_major) EditText et_major;
    @InjectView(R.id.et_minor) EditText et_minor;
    @InjectView(R.id.tv_speed) TextView tv_speed;
    @InjectView(R.id.et_duration) EditText et_duration;

    @InjectView(R.id.tv_loudness) TextView tv_loudness;

    @InjectView(R.id.ll_eddystone) View ll_eddystone;

    @InjectView(R.id.tv_eddy_uid) TextView tv_eddy_uid;
    @InjectView(R.id.tv_eddy_namespace) TextView tv_eddy_namespace;
    @InjectView(R.id.et_eddy_instance) EditText et_eddy_instance;
    @InjectView(R.id.et_eddy_url) EditText et_eddy_url;
    @InjectView(R.id.sw_cal) Switch sw_cal;
    @InjectView(R.id.rl_cal_manual) View rl_cal_manual;

    @InjectView(R.id.pb) View pb;

    @InjectView(R.id.ll_cats) ViewGroup ll_cats;
    /**
     * Set from the "list" argument. When null, showBeacon draws the beacon's own categories
     * instead, and buildBeacon leaves the beacon's categories untouched.
     */
    List<BCCategory> categories;

    @InjectView(R.id.ll_customvalues) ViewGroup ll_customvalues;
    List<BCCustomValue> customValues;
    /**
     * Captured from beacon in onCreateView, before any save. After a save, onDidGetLatestBeacon
     * parses it as the version number to request.
     */
    String version = null;

    /**
     * Modes from the API. It stays null until onDidGetBeaconModes, which stores an empty list when
     * none arrive. Both showMode and ModeDialog read it.
     */
    ArrayList<BCBeaconMode> beaconModes;
    /**
     * True while a request is running. The chooser clicks, editCustomValue and showRegion all
     * check it.
     */
    boolean busy = false;
    /**
     * Working Eddystone settings. showEddystoneFields loads them from a beacon, saveEddystone
     * fills them from the form, and buildBeacon attaches them to the beacon being built.
     */
    BCEddystone eddystone;

    /**
     * Captured in onPrepareOptionsMenu. Until the menu has been prepared it is null, and
     * updateSaveEnabled does nothing.
     */
    MenuItem saveItem;

    /**
     * The editors that setEditing switches together. Major and minor are not listed; showRegion
     * decides those.
     */
    @InjectViews({
            R.id.et_name, R.id.et_duration, R.id.sw_cal,
            R.id.et_eddy_url, R.id.et_eddy_instance
    })
    List<View> allItems;

    /**
     * Id of the region the form was last shown with. buildBeacon clears major and minor when the
     * beacon's region id no longer equals it.
     */
    String regionId;
    String beaconName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to add Save and Cancel. setEditing later toggles this
        // flag to hide the menu while a request runs.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_beacon_edit, container, false);
        Bundle b = getArguments();
        Log.i(logTag, "b=" + b);

        injectViewsWithTitles(v, title, beaconName);
        if (b != null) {
            beacon = (BCBeacon)b.get(BCRevealApp.keyBeacon);
            editBeacon = (BCBeacon)b.get(BCRevealApp.keyEditBeacon);
            // With no edit copy in the arguments this is a fresh start. The stored beacon is
            // copied, the form is locked, and the latest beacon is fetched; onDidGetLatestBeacon
            // then replaces the copy.
            if (editBeacon == null) {
                editBeacon = beacon.copy();
                setEditing(false);
                editBeacon.getLatestBeacon(beaconListener);
            } else {
                // An edit copy in the arguments is one that rl_cats or editCustomValue stored
                // before leaving this screen. It is kept as is, and only the mode list is fetched,
                // and only if this instance does not hold one yet.
                if (beaconModes == null) {
                    setEditing(false);
                    editBeacon.getBeaconModesFromApi(beaconListener, null);
                }
            }
            team = b.getParcelable(BCRevealApp.keyTeam);
            beaconName = editBeacon.getName();
        }
        version = beacon.getVersion();
        // The instance outlives its view, so eddystone is created once and then overwritten from
        // the edit copy on each onCreateView.
        if (eddystone == null) {
            eddystone = new BCEddystone();
        }
        if (editBeacon.getEddystone() != null)
            eddystone.copy(editBeacon.getEddystone());
        // The form is filled at once from the edit copy, even while a fetch is pending. The
        // callbacks show the beacon again when their data arrives.
        showBeacon(editBeacon);

        // These reads come after showBeacon, so any non-null list from the arguments is redrawn
        // here and replaces the rows showBeacon drew from the beacon.
        categories = b.getParcelableArrayList("list");
        if (categories != null)
            showCategories(categories);

        customValues = b.getParcelableArrayList("cvlist");
        if (customValues != null)
            showCustomValues(customValues);
        // Makes the next onDidGetLatestBeacon count as a load rather than as the refresh that
        // follows a save.
        refreshing = false;

        // Added after the showBeacon call above, so the first fill is not rewritten. Later
        // showBeacon calls and user edits do pass through it; for example, a stored duration of
        // 70000 would be shortened.
        et_duration.addTextChangedListener(durationWatcher);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        //Validating Instance EditText to make sure what entered is Hex.
        et_eddy_instance.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                isInstanceValid();
            }
        });
    }

    @Override
    public void onPause(){
        et_eddy_instance.setOnFocusChangeListener(null);
        super.onPause();
    }

    /**
     * Trims and uppercases the text, then accepts it if it is empty or if it has at most 12
     * characters that parse as hexadecimal. A toast explains each rejection. Examples: "abc123"
     * becomes "ABC123", parses, and returns true; 13 characters return false with the length
     * toast; "XYZ" fails to parse and returns false. Save calls it and sends nothing when it
     * returns false.
     */
    private boolean isInstanceValid(){
        boolean retVal = false;
        String strInst = et_eddy_instance.getText().toString().trim().toUpperCase(Locale.US);
        if(strInst.length() > 12 )
            Toast.makeText(getActivity(), "Error: Length of Instance is not 12.", Toast.LENGTH_LONG).show();
        else if(strInst.isEmpty()){
            retVal = true;
        }else{
            try{
                // up to 12 hex digits do not fit into an int
                Long num = Long.parseLong(strInst, 16);
                retVal = true;
            }catch(NumberFormatException nfe){
                Toast.makeText(getActivity(), "Error: Hex values are only allowed for Instance.", Toast.LENGTH_LONG).show();
                retVal = false;
            }
        }
        return retVal;
    }

    @OnTextChanged(R.id.et_name)
    void onTextChangedName(CharSequence text){
        updateSaveEnabled();
    }

    /**
     * Save is enabled only while both name and duration are non-blank. For example, clearing the
     * name disables it. onPrepareOptionsMenu re-enables it unconditionally whenever the menu is
     * prepared.
     */
    private void updateSaveEnabled() {
        if (saveItem != null) {
            boolean enabled = false;

            enabled = !AppUtils.isBlank(et_name.getText().toString());
            enabled = enabled && !AppUtils.isBlank(et_duration.getText().toString());
            Log.i(logTag, "final enabled=" + enabled);
            saveItem.setEnabled(enabled);
        }
    }

    @OnTextChanged(R.id.et_duration)
    void onTextChangedDuration(CharSequence text){
        updateSaveEnabled();
    }

    /**
     * Caps the duration at 0xFFFF, which is 65535, and puts 1440 back when the field is emptied.
     */
    private TextWatcher durationWatcher = new DurationWatcher(0xFFFF, 1440);

    private class DurationWatcher implements TextWatcher {
        private int maxValue, defaultValue;
        public DurationWatcher(int max, int dflt) {
            maxValue = max;
            defaultValue = dflt;
        }
        public void onTextChanged(CharSequence s, int start, int before, int count){}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void afterTextChanged(Editable s) {
            String str = s.toString();
            Integer num = maxValue;
            if (s.length() == 0)
                // if they cleared the field, set to default, but don't cause infinite loop
                s.replace(0, 0, String.valueOf(defaultValue));
            else {
                try {
                    num = Integer.valueOf(str);
                    if (num > maxValue) {
                        // too large: drop the next-to-last char
                        s.replace(s.length() - 2, s.length() - 1, "");
                    }
                } catch (NumberFormatException nfe) {
                    // not a number: replace all but the last char with the maximum
                    s.replace(0, str.length() - 1, String.valueOf(maxValue));
                }
            }
        }
    }

    /**
     * Each chooser opens only when not busy. The dialog gets editBeacon for preselection and this
     * fragment as both owner and target, and on OK it writes the choice back into editBeacon.
     */
    @OnClick(R.id.rl_region) protected void rl_region() {
        if (!busy) {
            Log.i(logTag, "clicked rl_region");
            RegionDialog.newInstance(R.string.region_title, editBeacon, BeaconEditFragment.this)
                .show(getFragmentManager(), "dialog");
        }
    }

    /**
     * Opens the speed dialog, although the method is named rl_teams.
     */
    @OnClick(R.id.rl_speed) public void rl_teams () {
        if (!busy) {
            Log.i(logTag, "click rl_speed");
            SpeedDialog.newInstance(R.string.speed_title, editBeacon, BeaconEditFragment.this)
                    .show(getFragmentManager(), "dialog");
        }
    }

    @OnClick(R.id.rl_loudness) public void rl_loudness () {
        if (!busy) {
            Log.i(logTag, "click rl_loudness");
            LoudnessDialog.newInstance(R.string.loud_title, editBeacon, BeaconEditFragment.this)
                    .show(getFragmentManager(), "dialog");
        }
    }

    @OnClick(R.id.rl_mode) public void rl_mode () {
        if (!busy) {
            Log.i(logTag, "click rl_mode");
            ModeDialog.newInstance(R.string.mode_title, editBeacon, BeaconEditFragment.this)
                    .show(getFragmentManager(), "dialog");
        }
    }

    /**
     * Folds the current form into editBeacon through buildBeacon and passes it to CatsFragment.
     * The same copy also goes into this fragment's own arguments, so when this fragment's view is
     * created again, onCreateView finds keyEditBeacon and keeps the edits instead of fetching
     * again.
     */
    @OnClick(R.id.rl_cats) protected void rl_cats() {
        if (!busy) {
            Log.i(logTag, "clicked rl_cats");
            Fragment frag = new CatsFragment();
            Bundle b = new Bundle();
            b.putString(BCRevealApp.keySource, BCRevealApp.sourceBeaconEdit);
            b.putParcelable(BCRevealApp.keyBeacon, beacon);
            BCBeacon theBeacon = buildBeacon(editBeacon);
            b.putParcelable(BCRevealApp.keyEditBeacon, theBeacon);
            b.putParcelable(BCRevealApp.keyTeam, team);
            b.putParcelableArrayList("list", (ArrayList) categories);

            frag.setArguments(b);
            getArguments().putParcelable(BCRevealApp.keyEditBeacon, theBeacon);
            ( (MainActivity) getActivity() ).showFragment(frag);
        }
    }

    @OnClick(R.id.rl_customvalues) protected void rl_customvalues() {
        // No current value is passed, so the custom value screen gets no "currentvalue" argument.
        editCustomValue(null);
    }

    /**
     * A null region hides the iBeacon block. Otherwise major and minor start disabled. If the
     * region's UUID is not BCRevealApp.uuid, each field the region leaves unset is enabled,
     * provided nothing is busy. With that UUID, both fields show "Specified by system", and since
     * they stay disabled, buildBeacon never parses that text.
     */
    public void showRegion(BCBeaconRegion _region) {
       if (_region == null) {
           ll_ibeacon.setVisibility(View.GONE);
       } else {
           tv_region.setText(_region.getName());
           tv_uuid.setText(_region.getProximityUUIDString());
           et_major.setEnabled(false);
           et_minor.setEnabled(false);
           et_major.setText(_region.getMajor() == null ? "" : _region.getMajor().toString());
           et_minor.setText(_region.getMinor() == null ? "" : _region.getMinor().toString());
           if (!BCRevealApp.uuid.equalsIgnoreCase(_region.getProximityUUIDString())) {
               if (_region.getMajor() == null)
                   if (!busy)
                       et_major.setEnabled(true);

               if (_region.getMinor() == null)
                   if (!busy)
                       et_minor.setEnabled(true);
           } else {
               et_major.setText("Specified by system");
               et_minor.setText("Specified by system");
           }
       }
    }

    /**
     * Shows the Eddystone block for any mode other than 1, 2, 3 or 6, and mode 5 alone marks the
     * URL as required. It then reloads eddystone from the beacon, takes the namespace from the
     * region, and writes the values into the form. As a result, Eddystone text typed but not yet
     * passed through buildBeacon is replaced whenever a region or mode is chosen.
     */
    public void showEddystoneFields(BCBeacon _item) {
        BCBeaconMode mode = _item.getBeaconMode();
        int modeId = mode.getBeaconModeID();
        // modes 1, 2, 3 and 6 have no Eddystone settings
        if (modeId != 2 && modeId != 3 && modeId != 1 && modeId != 6) {
            ll_eddystone.setVisibility(View.VISIBLE);
            et_eddy_url.setHint(R.string.text_optional);
            et_eddy_instance.setHint(R.string.text_optional);
            if (modeId == 5) {
                et_eddy_url.setHint(R.string.text_required);
            }
        } else {
            ll_eddystone.setVisibility(View.GONE);
        }

        BCBeaconRegion region = _item.getBeaconRegion();
        if (eddystone != null) {
            eddystone.copy(_item.getEddystone());
        } else {
            eddystone = new BCEddystone();
        }
        // A beacon without a region keeps the namespace it already has.
        if (region != null)
            eddystone.setNamespaceID(region.getNamespaceID());

        // With the system UUID the instance is blanked and locked, and isInstanceValid accepts the
        // empty text. Any other region, or none, unlocks the field.
        if (region != null && BCRevealApp.uuid.equalsIgnoreCase(region.getProximityUUIDString())) {
            et_eddy_instance.setEnabled(false);
            eddystone.setInstanceID("");
        } else {
            et_eddy_instance.setEnabled(true);
        }

        tv_eddy_uid.setText(eddystone.getUid());
        tv_eddy_namespace.setText(eddystone.getNamespaceID());
        et_eddy_instance.setText(eddystone.getInstanceID());
        et_eddy_url.setText(eddystone.getURL());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Keeps Save for updateSaveEnabled and enables it each time the menu is prepared, whatever
        // the fields hold.
        saveItem = menu.findItem(R.id.menuitem_save);
        if (saveItem != null)
            saveItem.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu m, MenuInflater i) {
        super.onCreateOptionsMenu(m, i);
        i.inflate(R.menu.menu_cancel_save, m);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        InputMethodManager imm;

        Log.i(logTag, "item=" + item);
        // The keyboard is hidden for every editor first, whichever item was chosen.
        imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(et_name.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(et_duration.getWindowToken(), 0);

        imm.hideSoftInputFromWindow(et_major.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(et_minor.getWindowToken(), 0);

        imm.hideSoftInputFromWindow(et_eddy_instance.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(et_eddy_url.getWindowToken(), 0);

        if (item.getItemId() == R.id.menuitem_save) {
            Log.i(logTag, "Save");
            // buildBeacon returns editBeacon itself, now updated from the form. Modes 1, 2 and 3
            // then take back the stored beacon's Eddystone data instead of the form's.
            BCBeacon theBeacon = buildBeacon(editBeacon);
            if (theBeacon != null) {
                // these modes keep the Eddystone data of the original beacon
                if(theBeacon.getBeaconMode().getBeaconModeID() == 2 ||
                        theBeacon.getBeaconMode().getBeaconModeID() == 3 ||
                        theBeacon.getBeaconMode().getBeaconModeID() == 1)
                    theBeacon.setEddystone(beacon.getEddystone());
                // An invalid Instance stops the save before the form is locked: the toast from
                // isInstanceValid stays, and nothing is sent. The edits are already in editBeacon.
                if(!isInstanceValid())
                    return super.onOptionsItemSelected(item);
                pb.setVisibility(View.VISIBLE);
                // Locking hides the menu, so Save cannot be pressed again while updateBeacon runs.
                // The reply arrives in beaconListener.onDidUpdateBeacon or onDidFailWithError.
                setEditing(false);
                beacon.updateBeacon(theBeacon, beaconListener);
            }
        } else if (item.getItemId() == R.id.menuitem_cancel) {
            // Cancel leaves at once, and the changes held in editBeacon are dropped with the
            // fragment.
            getActivity().getFragmentManager().popBackStackImmediate();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the list into an array on the beacon. A null list or beacon changes nothing, while an
     * empty list sets an empty array.
     */
    void applyCategories(BCBeacon theBeacon, List<BCCategory> categories) {
        if (categories != null) {
            if (theBeacon != null) {
                BCCategory[] b2 = new BCCategory[categories.size()];
                for (int x = 0; x < categories.size(); x++)
                    b2[x] = categories.get(x);
                theBeacon.setCategories(b2);
            }
        }
    }

    /**
     * Works like applyCategories for custom values: a null list or beacon changes nothing, and an
     * empty list sets an empty array.
     */
    void applyCustomValues(BCBeacon theBeacon, List<BCCustomValue> cvList) {
        if (theBeacon != null && cvList != null) {
            BCCustomValue[] custom = new BCCustomValue[cvList.size()];
            for (int x = 0; x < cvList.size(); x++) {
                custom[x] = cvList.get(x);
            }
            theBeacon.setCustomValues(custom);
        }
    }

    /**
     * Copies the trimmed URL and Instance from the form into eddystone and redisplays its uid. The
     * namespace stays as showEddystoneFields set it.
     */
    public void saveEddystone(){
        String strURL = et_eddy_url.getText().toString().trim();
        eddystone.setURL(strURL);
        eddystone.setInstanceID(et_eddy_instance.getText().toString().trim());
        tv_eddy_uid.setText(eddystone.getUid());
    }

    /**
     * Writes the form into theBeacon and returns that same object, or a new empty beacon when
     * given null. The steps run in order: name and duration, then categories and custom values,
     * then a major/minor reset if the region changed, then editable major, minor and duration, and
     * Eddystone last. The result is used for saving and for handing off to other screens.
     */
    BCBeacon buildBeacon(BCBeacon theBeacon) {
        if (theBeacon == null) {
            theBeacon = ValteNorSDK.createEmptyBeacon();
        }

        theBeacon.setName(et_name.getText().toString());
        theBeacon.setPrivacyDuration(Integer.valueOf(et_duration.getText().toString()));

        applyCategories(theBeacon, categories);
        applyCustomValues(theBeacon, customValues);

        // A region change since showBeacon recorded regionId makes the old major and minor void,
        // so they are cleared before editable values are applied. If regionId is null because the
        // beacon had no region when shown, any region now present counts as a change.
        if (theBeacon.getBeaconRegion() != null && !theBeacon.getBeaconRegion().getId().equals(regionId)) {
            theBeacon.setMinor(null);
            theBeacon.setMajor(null);
        }

        // A measured power equal to the loudness level's own value is dropped to null. For
        // example, -59 on both sides gives null, while a stored -62 with a level value of -59 is
        // kept.
        if (theBeacon.getMeasuredPowerAt1Meter() != null && theBeacon.getBeaconLoudness() != null) {
            if (theBeacon.getMeasuredPowerAt1Meter().intValue() ==
                    theBeacon.getBeaconLoudness().getMeasuredPowerAt1Meter()) {
                theBeacon.setMeasuredPowerAt1Meter(null);
            }
        }

        // Major is read only while the field is enabled, which showRegion decides. Blank text is
        // skipped, and text that is not a number is logged and ignored; in both cases the beacon
        // keeps whatever major it already had.
        if (et_major.isEnabled()) {
            String strMajor = et_major.getText().toString().trim();
            if(strMajor.length() > 0){
                try{
                    theBeacon.setMajor(Integer.valueOf(strMajor));
                }catch(NumberFormatException nfe){
                    nfe.printStackTrace();
                }
            }
        }

        if(et_minor.isEnabled()){
            String strMinor = et_minor.getText().toString().trim();
            if(strMinor.length() > 0){
                try{
                    theBeacon.setMinor(Integer.valueOf(strMinor));
                }catch(NumberFormatException nfe){
                    nfe.printStackTrace();
                }
            }
        }

        // Duration is parsed again only while the field is enabled. setEditing disables it while a
        // request runs.
        if(et_duration.isEnabled()){
            String strDuration = et_duration.getText().toString().trim();
            if(strDuration.length() > 0){
                try{
                    theBeacon.setPrivacyDuration(Integer.valueOf(strDuration));
                }catch(NumberFormatException nfe){
                    nfe.printStackTrace();
                }
            }
        }
        // Eddystone comes from the form last, after the fields above.
        saveEddystone();
        theBeacon.setEddystone(eddystone);
        return theBeacon;
    }

    /**
     * Lists the team's regions as radio buttons and preselects the one whose UUID matches the edit
     * copy's region. OK does nothing until a region is selected.
     */
    public static class RegionDialog extends DialogFragment {
        /**
         * Set by preselection in populateRegions or by a button click, and read by the OK handler.
         */
        BCBeaconRegion region;
        /**
         * Set by newInstance but not kept if the dialog is recreated. In that case onCreateDialog
         * restores it from the target fragment.
         */
        BeaconEditFragment owner;
        RadioGroup regionGroup;

        /**
         * title is a string resource id. Both a direct owner and a target fragment are recorded;
         * only the target is restored by the framework.
         */
        public static RegionDialog newInstance(int title, BCBeacon _beacon, BeaconEditFragment f) {
            RegionDialog frag = new RegionDialog();
            Bundle args = new Bundle();
            args.putInt("title", title);
            args.putParcelable("beacon", _beacon);
            frag.setArguments(args);
            frag.owner = f;
            frag.setTargetFragment(f, 0);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt("title");

            if (owner == null) owner = (BeaconEditFragment) getTargetFragment();
            View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_region, null);
            regionGroup = (RadioGroup) v.findViewById(R.id.rg_region);
            Log.i(logTag, "rg=" + regionGroup);

            populateRegions();

            return new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_drawer)
                    .setTitle(title)
                    .setView(v)
                    .setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Shows the region, points the edit copy at it and at its
                                    // UUID, and then refreshes the Eddystone section, since the
                                    // namespace and the Instance lock depend on the region.
                                    if (region == null) return;
                                    Log.i(logTag, "f.tv_loudness="+ owner.tv_loudness.getText() + "--" + region.getName());
                                    owner.showRegion(region);
                                    owner.editBeacon.setBeaconRegion(region);
                                    owner.editBeacon.setProximityUUIDString(region.getProximityUUIDString());
                                    owner.showEddystoneFields(owner.editBeacon);
                                }
                            }
                    )
                    .setNegativeButton(R.string.alert_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }
                    )
                    .create();
        }

        /**
         * Button ids are list indexes 0 to n-1. Matching is by proximity UUID, and each match
         * overwrites this.region, so the last region sharing the edit copy's UUID wins. That match
         * is also written back into editBeacon at once, before OK. Selection is tracked through
         * each button's click listener and tag, not the group's checked id.
         */
        private void populateRegions() {
            Log.i(logTag, "rg=" + regionGroup);

            List<BCBeaconRegion> regionList = Arrays.asList(owner.team.getBeaconRegions());

            RadioButton[] rbs = new RadioButton[regionList.size()];
            for (int i = 0; i < regionList.size(); i++) {
                BCBeaconRegion region = regionList.get(i);

                rbs[i] = new RadioButton(getActivity());
                regionGroup.addView(rbs[i]);

                rbs[i].setText(region.getName());
                rbs[i].setId(i);
                if (region.getProximityUUIDString().equals(owner.editBeacon.getBeaconRegion().getProximityUUIDString())) {
                    rbs[i].setChecked(true);
                    this.region = region;
                    owner.editBeacon.setBeaconRegion(this.region);
                }
                rbs[i].setTag(region);
                rbs[i].setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                RegionDialog.this.region = (BCBeaconRegion) v.getTag();
                                Log.i(logTag, "newRegion=" + RegionDialog.this.region.getName());
                            }
                        }
                );
            }
        }
    }// end RegionDialog

    public static class LoudnessDialog extends DialogFragment {
        /**
         * The chosen level. It stays null when the beacon's level matches none of the five names,
         * in which case OK does nothing.
         */
        BCLoudness loudness;
        BeaconEditFragment owner;

        public static LoudnessDialog newInstance(int title, BCBeacon _beacon, BeaconEditFragment f) {
            LoudnessDialog frag = new LoudnessDialog();
            Bundle args = new Bundle();
            args.putInt("title", title);
            args.putParcelable("beacon", _beacon);
            frag.setArguments(args);
            frag.owner = f;
            frag.setTargetFragment(f, 0);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt("title");
            // The beacon given to newInstance is read only to preselect. Changes go to
            // owner.editBeacon instead.
            BCBeacon beacon = getArguments().getParcelable("beacon");

            if (owner == null) owner = (BeaconEditFragment) getTargetFragment();
            View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_loudness, null);
            RadioGroup rg = (RadioGroup) v.findViewById(R.id.rg_period);
            rg.setOnCheckedChangeListener(
                    new RadioGroup.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            Log.i(logTag, "cid=" + checkedId);
                            switch(checkedId) {
                                case R.id.rb_whisper:
                                    Log.i(logTag, "whisper");
                                    loudness = BCLoudness.BC_LOUDNESS_WHISPER;
                                    break;
                                case R.id.rb_mutter:
                                    Log.i(logTag, "mutter");
                                    loudness = BCLoudness.BC_LOUDNESS_MUTTER;
                                    break;
                                case R.id.rb_talk:
                                    Log.i(logTag, "talk");
                                    loudness = BCLoudness.BC_LOUDNESS_TALK;
                                    break;
                                case R.id.rb_shout:
                                    Log.i(logTag, "shout");
                                    loudness = BCLoudness.BC_LOUDNESS_SHOUT;
                                    break;
                                case R.id.rb_scream:
                                    Log.i(logTag, "scream");
                                    loudness = BCLoudness.BC_LOUDNESS_SCREAM;
                            }
                            Log.i(logTag, "newLoudness=" + loudness);
                        }

                    }
            );
            // preselect the current loudness
            BCBeaconLoudness loud = beacon.getBeaconLoudness();
            Log.i(logTag, "loud=" + loud);
            Log.i(logTag, "loudness=" + loud.getDisplayName());

            // The group listener is already attached, so each rg.check also fires it and sets
            // loudness. The explicit assignment stores the same value.
            if (loud.getDisplayName().equals(BCLoudness.BC_LOUDNESS_WHISPER.getDisplayName())) {
                rg.check(R.id.rb_whisper);
                loudness = BCLoudness.BC_LOUDNESS_WHISPER;
            } else if (loud.getDisplayName().equals(BCLoudness.BC_LOUDNESS_MUTTER.getDisplayName())) {
                rg.check(R.id.rb_mutter);
                loudness = BCLoudness.BC_LOUDNESS_MUTTER;
            } else if (loud.getDisplayName().equals(BCLoudness.BC_LOUDNESS_TALK.getDisplayName())) {
                rg.check(R.id.rb_talk);
                loudness = BCLoudness.BC_LOUDNESS_TALK;
            } else if (loud.getDisplayName().equals(BCLoudness.BC_LOUDNESS_SHOUT.getDisplayName())) {
                rg.check(R.id.rb_shout);
                loudness = BCLoudness.BC_LOUDNESS_SHOUT;
            } else if (loud.getDisplayName().equals(BCLoudness.BC_LOUDNESS_SCREAM.getDisplayName())) {
                rg.check(R.id.rb_scream);
                loudness = BCLoudness.BC_LOUDNESS_SCREAM;
            }
            return new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_drawer)
                    .setTitle(title)
                    .setView(v)
                    .setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Log.i(logTag, "f.tv_loudness=" + owner.tv_loudness);
                                    if (loudness == null) return;
                                    owner.tv_loudness.setText(loudness.getDisplayName());
                                    // A new loudness object is built from the enum, using its
                                    // value as both id and level. Measured power is cleared, so
                                    // buildBeacon's comparison with the level is skipped.
                                    BCBeaconLoudness temp = new BCBeaconLoudness();
                                    BCBeaconLoudness old = owner.editBeacon.getBeaconLoudness();
                                    temp.setBeaconLoudnessID(loudness.getValue());
                                    temp.setDisplayName(loudness.getDisplayName());
                                    temp.setLevel(loudness.getValue());
                                    temp.setName(loudness.getDisplayName());
                                    owner.editBeacon.setBeaconLoudness(temp);
                                    owner.editBeacon.setMeasuredPowerAt1Meter(null);
                                }
                            }
                    )
                    .setNegativeButton(R.string.alert_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }
                    )
                    .create();
        }
    }// end LoudnessDialog

    /**
     * Follows the same pattern as LoudnessDialog for target speed, except that OK edits the edit
     * copy's existing target speed object in place rather than replacing it.
     */
    public static class SpeedDialog extends DialogFragment {
        /**
         * The chosen speed. It stays null if the current display name matches none of the five,
         * and OK then does nothing.
         */
        BCSpeed speed;
        BeaconEditFragment owner;

        public static SpeedDialog newInstance(int title, BCBeacon _beacon, BeaconEditFragment f) {
            SpeedDialog frag = new SpeedDialog();
            Bundle args = new Bundle();
            args.putInt("title", title);
            args.putParcelable("beacon", _beacon);
            frag.setArguments(args);
            frag.owner = f;
            frag.setTargetFragment(f, 0);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt("title");
            BCBeacon beacon = getArguments().getParcelable("beacon");

            if (owner == null) owner = (BeaconEditFragment) getTargetFragment();
            View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_speed, null);
            RadioGroup rg = (RadioGroup) v.findViewById(R.id.rg_period);
            rg.setOnCheckedChangeListener(
                    new RadioGroup.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            Log.i(logTag, "cid=" + checkedId);
                            switch(checkedId) {
                                case R.id.rb_sit:
                                    Log.i(logTag, "sit");
                                    speed = BCSpeed.BC_SPEED_SIT;
                                    break;
                                case R.id.rb_stroll:
                                    Log.i(logTag, "stroll");
                                    speed = BCSpeed.BC_SPEED_STROLL;
                                    break;
                                case R.id.rb_walk:
                                    Log.i(logTag, "jog");
                                    speed = BCSpeed.BC_SPEED_WALK;
                                    break;
                                case R.id.rb_jog:
                                    Log.i(logTag, "walk");
                                    speed = BCSpeed.BC_SPEED_JOG;
                                    break;
                                case R.id.rb_run:
                                    Log.i(logTag, "run");
                                    speed = BCSpeed.BC_SPEED_RUN;
                            }
                            Log.i(logTag, "newSpeed=" + speed);
                        }

                    }
            );
            // preselect the current target speed
            BCTargetSpeed ts = beacon.getTargetSpeed();
            Log.i(logTag, "beacon.getTargetSpeed()=" + ts);
            // Here too the listener is attached before rg.check, so each check sets speed through
            // it as well.
            if (ts.getDisplayName().equals(BCSpeed.BC_SPEED_SIT.getDisplayName())) {
                rg.check(R.id.rb_sit);
                speed = BCSpeed.BC_SPEED_SIT;
            } else if (ts.getDisplayName().equals(BCSpeed.BC_SPEED_STROLL.getDisplayName())) {
                rg.check(R.id.rb_stroll);
                speed = BCSpeed.BC_SPEED_STROLL;
            } else if (ts.getDisplayName().equals(BCSpeed.BC_SPEED_WALK.getDisplayName())) {
                rg.check(R.id.rb_walk);
                speed = BCSpeed.BC_SPEED_WALK;
            } else if (ts.getDisplayName().equals(BCSpeed.BC_SPEED_JOG.getDisplayName())) {
                rg.check(R.id.rb_jog);
                speed = BCSpeed.BC_SPEED_JOG;
            } else if (ts.getDisplayName().equals(BCSpeed.BC_SPEED_RUN.getDisplayName())) {
                rg.check(R.id.rb_run);
                speed = BCSpeed.BC_SPEED_RUN;
            }
            return new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_drawer)
                    .setTitle(title)
                    .setView(v)
                    .setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Display name, name and id are all set from the enum; its
                                    // value is used as the target speed id.
                                    if (speed == null) return;
                                    owner.tv_speed.setText(speed.getDisplayName());
                                    owner.editBeacon.getTargetSpeed().setDisplayName(speed.getDisplayName());
                                    owner.editBeacon.getTargetSpeed().setName(speed.getDisplayName());
                                    owner.editBeacon.getTargetSpeed().setTargetSpeedID(speed.getValue());
                                }
                            }
                    )
                    .setNegativeButton(R.string.alert_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }
                    )
                    .create();
        }
    }// end SpeedDialog

    /**
     * Builds a button for each mode fetched from the API, with the mode id as the button id, so
     * the checked id identifies the mode. Shows a dialog with only Cancel while the mode list is not loaded.
     */
    public static class ModeDialog extends DialogFragment {
        /**
         * Starts as the beacon's current mode, whether or not that mode is in the list, and
         * changes when another button is checked.
         */
        BCBeaconMode mode;
        BeaconEditFragment owner;

        public static ModeDialog newInstance(int title, BCBeacon _beacon, BeaconEditFragment f) {
            ModeDialog frag = new ModeDialog();
            Bundle args = new Bundle();
            args.putInt("title", title);
            args.putParcelable("beacon", _beacon);
            frag.setArguments(args);
            frag.owner = f;
            frag.setTargetFragment(f, 0);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt("title");
            BCBeacon beacon = getArguments().getParcelable("beacon");
            AlertDialog dialog;

            if (owner == null) owner = (BeaconEditFragment) getTargetFragment();
            View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_mode, null);
            RadioGroup rg = (RadioGroup) v.findViewById(R.id.rg_mode);
            if (owner.beaconModes == null) {
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setNegativeButton(R.string.alert_dialog_cancel, null)
                        .create();
            } else {

                for (BCBeaconMode m : owner.beaconModes) {
                    RadioButton rb = new RadioButton(owner.getActivity());
                    rb.setText(m.getDisplayName());
                    rb.setId(m.getBeaconModeID());
                    rg.addView(rb);
                    if (beacon.getBeaconMode() != null && m.getBeaconModeID() == beacon.getBeaconMode().getBeaconModeID()) {
                        rg.check(m.getBeaconModeID());
                    }
                }
                rg.setOnCheckedChangeListener(
                        new RadioGroup.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                Log.i(logTag, "cid=" + checkedId);
                                if (owner.beaconModes != null) {
                                    // If the checked id matches no mode, mode keeps its previous
                                    // value.
                                    for (BCBeaconMode m : owner.beaconModes) {
                                        if (m.getBeaconModeID() == checkedId) {
                                            mode = m;
                                            break;
                                        }
                                    }
                                    Log.i(logTag, "newMode=" + mode.getDisplayName());
                                }
                            }
                        }
                );
                // preselect the current mode
                mode = beacon.getBeaconMode();
                Log.i(logTag, "mode.name=" + mode.getDisplayName());
                dialog = new AlertDialog.Builder(getActivity())
                        .setIcon(R.drawable.ic_drawer)
                        .setTitle(title)
                        .setView(v)
                        .setPositiveButton(R.string.alert_dialog_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Log.i(logTag, "f=" + owner);
                                        // Besides the label and the edit copy, the Eddystone
                                        // section is refreshed, because its visibility and URL
                                        // hint depend on the mode id.
                                        if (mode != null) {
                                            owner.tv_mode.setText(mode.getDisplayName());
                                            owner.editBeacon.setBeaconMode(mode);
                                            owner.showEddystoneFields(owner.editBeacon);
                                        }
                                    }
                                }
                        )
                        .setNegativeButton(R.string.alert_dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {}
                                }
                        )
                        .create();
            }
            return dialog;
        }
    }// end ModeDialog

    /**
     * Fills every form field from the beacon, then the region, mode, Eddystone and list sections,
     * and records regionId for buildBeacon. Major and minor are written only when present, so a
     * null leaves the old text; showRegion then overwrites both whenever the beacon has a region.
     * It is called with editBeacon from onCreateView and from the load callbacks.
     */
    void showBeacon(BCBeacon _beacon) {
        et_name.setText(_beacon.getName());
        if(_beacon.getMajor() != null)
            et_major.setText(Integer.toString(_beacon.getMajor()));
        if(_beacon.getMinor() != null)
            et_minor.setText(Integer.toString(_beacon.getMinor()));
        tv_uuid.setText(_beacon.getProximityUUIDString());
        // Once onCreateView has added DurationWatcher, this text also passes through it, so a
        // value above 65535 is shortened.
        et_duration.setText(_beacon.getPrivacyDuration().toString());
        tv_speed.setText(_beacon.getTargetSpeed().getDisplayName());

        tv_region.setText(_beacon.getBeaconRegion() == null ?
                "" : _beacon.getBeaconRegion().getName());
        showRegion(_beacon.getBeaconRegion());
        showMode(_beacon.getBeaconMode());
        showEddystoneFields(_beacon);
        Log.i(logTag, "_item.getBeaconLoudness().getBeaconLoudnessID()=" + _beacon.getBeaconLoudness().getBeaconLoudnessID());
        Log.i(logTag, "_item.getBeaconLoudness().getDisplayName()=" + _beacon.getBeaconLoudness().getDisplayName());
        tv_loudness.setText(_beacon.getBeaconLoudness().getDisplayName());
        // The listener is replaced on each call. Checked hides the manual calibration row and
        // unchecked shows it; the row changes only when the switch is toggled.
        sw_cal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rl_cal_manual.setVisibility(View.GONE);
                } else {
                    rl_cal_manual.setVisibility(View.VISIBLE);
                }
            }
        });
        // The fragment's lists from the arguments take priority over the beacon's own. An empty
        // category array from the beacon draws nothing and leaves the earlier rows in place,
        // whereas custom values are always cleared and redrawn.
        if (categories != null)
            showCategories(categories);
        else {
            List<BCCategory> list = Arrays.asList(_beacon.getCategories());
            if (!AppUtils.isEmpty(list))
                showCategories(list);
        }

        if (customValues != null)
            showCustomValues(customValues);
        else {
            showCustomValues(Arrays.asList(_beacon.getCustomValues()));
        }
        regionId = _beacon.getBeaconRegion() == null ? null : _beacon.getBeaconRegion().getId();
    }

    /**
     * Looks up the mode's display name by id in beaconModes. It shows "Unknown Mode" when the mode
     * or the list is missing or empty, and when no id matches, tv_mode keeps its previous text.
     */
    private void showMode(BCBeaconMode mode) {
        if (mode == null || beaconModes == null || beaconModes.size() < 1) {
            tv_mode.setText("Unknown Mode");
        } else {
            for (BCBeaconMode _mode : beaconModes) {
                if (_mode.getBeaconModeID() == mode.getBeaconModeID()) {
                    tv_mode.setText(_mode.getDisplayName());
                }
            }
        }
    }

    /**
     * Rebuilds the category rows from scratch. The rows are for display only: the more arrow is
     * hidden and a spacer is shown.
     */
    void showCategories(List<BCCategory> cats) {
        ll_cats.removeAllViews();
        for (BCCategory cat : cats) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.row_cat, ll_cats, false);
            TextView tv_cat = (TextView) v.findViewById(R.id.tv_cat);

            ImageView iv_more = (ImageView) v.findViewById(R.id.iv_more);
            iv_more.setVisibility(View.GONE);
            View spaceView = v.findViewById(R.id.v_space);
            spaceView.setVisibility(View.VISIBLE);

            tv_cat.setText(cat.getName());
            ll_cats.addView(v);
        }
    }

    /**
     * Rebuilds the custom value rows. Each row carries its value as a tag and opens it through
     * editCustomValue when clicked.
     */
    void showCustomValues(List<BCCustomValue> cvs) {
        ll_customvalues.removeAllViews();

        for (BCCustomValue cv : cvs) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.row_custom_value,
                    ll_customvalues, false);
            TextView tv_key = (TextView) v.findViewById(R.id.tv_cvkey);
            TextView tv_value = (TextView) v.findViewById(R.id.tv_cvvalue);

            ImageView iv_more = (ImageView) v.findViewById(R.id.iv_more_cv);
            iv_more.setVisibility(View.VISIBLE);
            View spaceView = v.findViewById(R.id.v_space);
            spaceView.setVisibility(View.VISIBLE);
            // Sets 44 pixels of right padding on the value text; setPadding takes pixels.
            tv_value.setPadding(0, 0, 44, 0);

            tv_key.setText(cv.getKey());
            tv_value.setText(cv.getValue());
            v.setTag(cv);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editCustomValue((BCCustomValue)v.getTag());
                }
            });
            ll_customvalues.addView(v);
        }
    }

    /**
     * Makes the same hand-off as rl_cats, with CustomValueEditFragment as the target. When a value
     * was tapped, it is added under "currentvalue". Nothing happens while busy.
     */
    protected void editCustomValue(BCCustomValue cv) {
        if (!busy) {
            Fragment frag = new CustomValueEditFragment();
            Bundle b = new Bundle();
            b.putString(BCRevealApp.keySource, BCRevealApp.sourceBeaconEdit);
            b.putParcelable(BCRevealApp.keyBeacon, beacon);
            BCBeacon theBeacon = buildBeacon(editBeacon);
            b.putParcelable(BCRevealApp.keyEditBeacon, theBeacon);
            b.putParcelable(BCRevealApp.keyTeam, team);

            b.putParcelableArrayList("list", (ArrayList) categories);
            if (cv != null)
                b.putParcelable("currentvalue", cv);
            frag.setArguments(b);
            getArguments().putParcelable(BCRevealApp.keyEditBeacon, theBeacon);
            getMainActivity().showFragment(frag);
        }
    }

    // set ui enabled based on readyness to take actions
    private void setEditing(boolean b) {
        // busy is the inverse of editing. Disabling hides the options menu and shows the progress
        // bar, and enabling reverses both. EnabledAction(b) is applied to each of the five
        // allItems views.
        busy = !b;
        setHasOptionsMenu(b);
        pb.setVisibility(b ? View.GONE : View.VISIBLE);
        ButterKnife.apply(allItems, new EnabledAction(b));
    }

    /**
     * After a save the chain runs updateBeacon, onDidUpdateBeacon, refreshBeacon,
     * onDidRefreshBeacon, getLatestBeacon with refreshing true, getBeaconVersion, and finally
     * onDidGetBeaconVersion, which shows BeaconFragment. For loading, getLatestBeacon with
     * refreshing false leads to getBeaconModesFromApi when needed and then to onDidGetBeaconModes,
     * which unlocks the form. Each callback first checks that the fragment is attached and
     * resumed, and drops the result otherwise.
     */
    private BeaconCallbackAdapter beaconListener = new BeaconCallbackAdapter() {

        @Override
        public void onDidUpdateBeacon() {
            Log.i(logTag, "onDidUpdateBeacon()");
            if ((getActivity() != null) && resumed) {
                beacon.refreshBeacon(beaconListener);
            }
        }

        @Override
        public void onDidRefreshBeacon() {
            Log.i(logTag, "onDidRefreshBeacon()");
            if ((getActivity() != null) && resumed) {
                refreshing = true;
                beacon.getLatestBeacon(beaconListener);
            }
        }

        @Override public void onDidGetLatestBeacon(final BCBeacon latestBeacon) {
            if ((getActivity() != null) && resumed) {
                if (refreshing) {
                    Log.d(logTag, "currVer:" + beacon.getVersion());
                    // version is the string captured in onCreateView. If it does not parse, ver
                    // stays -1 and the chain ends here. For example, "7" parses to 7 and version 7
                    // is requested.
                    Integer ver = -1;
                    try {
                        ver = Integer.valueOf(version);
                    } catch (Exception e) {
                        // ignore
                    }
                    if (ver.intValue() != -1) {
                        // API properties come from the latest beacon, but the captured version
                        // string is put back before that version is requested.
                        beacon.copyApiPropertiesFromBeacon(latestBeacon);
                        beacon.setVersion(version);
                        beacon.getBeaconVersion(ver, beaconListener);
                    }
                } else {
                    // On the initial load, the latest beacon replaces the edit copy. Modes are
                    // fetched next when none are held; otherwise the form is unlocked and redrawn
                    // here, with the UI work posted through runOnUiThread.
                    editBeacon = latestBeacon.copy();
                    if (beaconModes == null || beaconModes.size() < 1) {
                        editBeacon.getBeaconModesFromApi(beaconListener, null);
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                setEditing(true);
                                showBeacon(editBeacon);
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onDidGetBeaconVersion(BCBeaconVersion _version) {
            if ((getActivity() != null) && resumed) {
                Log.d(logTag, "bid:" + _version.getBeaconID().equals(beacon.getBeaconID()) +
                        ";ver:" + _version.getVersion().toString().equals(beacon.getVersion()));
                // The beacon's fields are overwritten only when the version belongs to it.
                // BeaconFragment is shown either way.
                if (_version.getBeaconID().equals(beacon.getBeaconID())) {
                    beacon.setProximityUUIDString(_version.getProximityUUID());
                    beacon.setMajor(_version.getMajor());
                    beacon.setMinor(_version.getMinor());
                    beacon.setBeaconLoudness(_version.getBeaconLoudness());
                    beacon.setBeaconMode(_version.getBeaconMode());
                    beacon.setBeaconRegion(_version.getBeaconRegion());
                    beacon.setTargetSpeed(_version.getTargetSpeed());
                    beacon.setPrivacyDuration(_version.getPrivacyDuration());
                }

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // The current category and custom value lists are applied to beacon before
                        // it is handed to BeaconFragment.
                        applyCategories(beacon, categories);
                        applyCustomValues(beacon, customValues);
                        pb.setVisibility(View.GONE);
                        Fragment f = new BeaconFragment();
                        Bundle b = new Bundle();
                        f.setArguments(b);
                        b.putParcelable(BCRevealApp.keyBeacon, beacon);
                        b.putParcelable(BCRevealApp.keyTeam, team);
                        ((MainActivity) getActivity()).showFragmentWithPop(f, false, true);
                    }
                });
            }
        }

        @Override public void onDidGetBeaconModes(BCBeaconMode[] modes) {
            if ((getActivity() != null) && resumed) {
                // When none arrive, the result is an empty list rather than null. showMode then
                // shows "Unknown Mode", ModeDialog shows an empty group with OK instead of the
                // Cancel-only dialog, and onCreateView does not fetch again.
                if (modes != null && modes.length > 0)
                    beaconModes = new ArrayList(Arrays.asList(modes));
                else
                    beaconModes = new ArrayList<BCBeaconMode>();

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        setEditing(true);
                        showBeacon(editBeacon);
                    }
                });
            }
        }

        @Override
        public void onDidFailWithError(final BCError error) {
            // Any failure shows the error message and unlocks the form, hiding the progress bar.
            // editBeacon is left as it was.
            if ((getActivity() != null) && resumed) {
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override public void run() {
                        Log.i(logTag, "onDidFailWithError() error=" + String.valueOf(error));
                        Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                        setEditing(true);
                    }
                });
            }
        }
    };
}
