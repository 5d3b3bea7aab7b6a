/*
 * Shows a form for adding or editing a team's site and sends the result to the SDK. onCreateView
 * reads mode, site, team and origin from the arguments, fills the form in edit mode, and resolves
 * the three access types shared with the nested access dialog. Each change in the watched fields
 * or the coordinate switch re-runs updateSaveEnabled, which gates the save menu item. Save or
 * delete shows progress, disables editing and calls the team or site. The callbacks then open
 * SitesFragment for the team, or show the error and restore editing.
 */
package com.valtenor.bcreveal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.valtenor.bcreveal.utils.AppUtils;
import com.valtenor.bcreveal.utils.SiteCallbackAdapter;
import com.valtenor.bcreveal.utils.TeamCallbackAdapter;
import com.valtenor.sdk.BCAccountManager;
import com.valtenor.sdk.BCAddress;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.BCSiteAccessType;
import com.valtenor.sdk.BCTeam;
import com.valtenor.sdk.ValteNorSDK;

import java.util.List;

public class SiteAddEditFragment extends BaseFragment {

    private static String TAG = SiteAddEditFragment.class.getSimpleName();
    /**
     * These are static, so every instance and the access dialog share them. onCreateView sets them
     * by display name, and buildSite and accessTypeName read them, so they must be resolved before
     * the user saves or picks an access type.
     */
    private static BCSiteAccessType accessPublic;
    private static BCSiteAccessType accessPrivate;
    private static BCSiteAccessType accessProtected;
    @InjectView(R.id.pb) View pb;
    @InjectView(R.id.et_name) EditText et_name;
    @InjectView(R.id.tv_access) TextView tv_access;
    @InjectView(R.id.et_greeting) EditText et_greeting;
    @InjectView(R.id.sw_use_coordinate) Switch sw_use_coordinate;
    @InjectView(R.id.et_line1) EditText et_line1;
    @InjectView(R.id.et_line2) EditText et_line2;
    @InjectView(R.id.et_city) EditText et_city;
    @InjectView(R.id.et_state) EditText et_state;
    @InjectView(R.id.et_postal_code) EditText et_postal_code;
    @InjectView(R.id.et_country_code) EditText et_country_code;
    @InjectView(R.id.et_latitude) EditText et_latitude;
    @InjectView(R.id.et_longitude) EditText et_longitude;
    @InjectView(R.id.b_delete)
    Button b_delete;
    @InjectView(R.id.b_switch)
    Button b_switch;
    @InjectViews({
            R.id.b_delete, R.id.b_switch
    }) List<View> buttons;
    /**
     * Disabled together while a request runs and enabled again on failure; tv_access and rl_access
     * are not part of it.
     */
    @InjectViews({
            R.id.sw_use_coordinate,
            R.id.et_greeting,R.id.et_name,
            R.id.b_delete, R.id.b_switch,
            R.id.et_line1, R.id.et_line2, R.id.et_city, R.id.et_state, R.id.et_postal_code, R.id.et_country_code,
            R.id.et_latitude, R.id.et_longitude,
            R.id.b_current
    }) List<View> allItems;
    /**
     * Address rows and the s1 to s6 views, shown when the coordinate switch is off.
     */
    @InjectViews({
            R.id.rl_line1, R.id.rl_line2, R.id.rl_city, R.id.rl_state, R.id.rl_postal_code, R.id.rl_country, R.id.s1, R.id.s2, R.id.s3, R.id.s4, R.id.s5, R.id.s6
    }) List<View> address;
    /**
     * Coordinate rows plus b_current, shown when the switch is on.
     */
    @InjectViews({
            R.id.rl_latitude, R.id.rl_longitude, R.id.s7, R.id.s8, R.id.b_current
    }) List<View> latlong;
    /**
     * Becomes "Edit Site" in edit mode; subtitle takes the team's name when opened from a team,
     * and in edit mode is then overwritten with the site's name.
     */
    private String title = "Add Site";
    private String subtitle = null;
    /**
     * Read from the arguments and required: onCreateView and the save action compare it with the
     * add and edit keys.
     */
    String mode = null;
    BCSite site;
    BCTeam team;
    /**
     * Becomes true only when the arguments name the map as origin.
     */
    boolean flag;

    /**
     * Set by onPrepareOptionsMenu and fetched again on every menu preparation.
     */
    MenuItem saveMenuItem;
    /**
     * Assigned in onResume; onPause, onDestroyView and b_current use it, so they rely on onResume
     * having run.
     */
    LocationManager locationManager;
    /**
     * Latest GPS fix from the listener, or the last known fix fetched by b_current.
     */
    Location location;

    /**
     * Each fix fills the latitude and longitude fields only while both are blank, so values the
     * user typed or the site already had are kept.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.i(TAG, "location="+location);
            // The fix is stored even when the fields already hold values, so b_current can later
            // overwrite them with it.
            SiteAddEditFragment.this.location = location;
            if (SiteAddEditFragment.this.location != null
                    && AppUtils.isBlank(et_latitude.getText().toString())
                    && AppUtils.isBlank(et_longitude.getText().toString())) {
                et_latitude.setText(Double.toString(SiteAddEditFragment.this.location.getLatitude()));
                et_longitude.setText(Double.toString(SiteAddEditFragment.this.location.getLongitude()));
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    };

    /**
     * Serves both create and delete: each success opens SitesFragment for the team, and a failure
     * restores editing. Each callback acts only while the fragment has an activity and resumed is
     * set; otherwise nothing happens.
     */
    private TeamCallbackAdapter createSiteListener = new TeamCallbackAdapter(){

        @Override
        public void onDidCreateSite (final BCSite site){
            Log.i(TAG, "onDidCreateSite()");
            if (getActivity() != null && resumed) {
                // The work is posted to the UI thread because it changes views and the fragment
                // stack.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        pb.setVisibility(View.GONE);
                        Fragment fragment = new SitesFragment();
                        // The bundle is filled after setArguments; because the fragment holds this
                        // same Bundle object, the team still reaches SitesFragment under itemKey.
                        Bundle bundle = new Bundle();
                        fragment.setArguments(bundle);
                        bundle.putParcelable(BCRevealApp.itemKey, team);
                        ((MainActivity)getActivity()).showFragmentWithPop(fragment,false,true);
                    }
                });
            }
        }
        @Override
        public void onDidDeleteSite (){

            Log.i(TAG, "onDidDeleteSite()");
            if (getActivity() != null && resumed) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        pb.setVisibility(View.GONE);
                        Fragment fragment = new SitesFragment();
                        Bundle bundle = new Bundle();
                        fragment.setArguments(bundle);
                        bundle.putParcelable(BCRevealApp.itemKey, team);
                        ((MainActivity)getActivity()).showFragmentWithPop(fragment,false,true);
                    }
                });
            }
        }

        @Override
        public void onDidFailWithError (final BCError error){
            // Shows the SDK's message and undoes what save or delete did: the progress bar is
            // hidden and the fields and menu are enabled so the user can retry.
            if (getActivity() != null && resumed) {
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), error.getMessage(),Toast.LENGTH_LONG).show();
                        pb.setVisibility(View.GONE);
                        setEditingEnabled(true);
                    }
                });
            }
        }
    };

    /**
     * Used only by the edit-mode save; on success it goes to SitesFragment just as a creation
     * does.
     */
    private SiteCallbackAdapter updateSiteListener = new SiteCallbackAdapter(){

        @Override
        public void onDidUpdateSite (){
            Log.i(TAG, "onDidUpdateSite()");
            if (getActivity() != null && resumed) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        pb.setVisibility(View.GONE);
                        Fragment fragment = new SitesFragment();
                        Bundle bundle = new Bundle();
                        fragment.setArguments(bundle);
                        bundle.putParcelable(BCRevealApp.itemKey, team);
                        ((MainActivity)getActivity()).showFragmentWithPop(fragment,false,true);
                    }
                });
            }
        }

        @Override
        public void onDidFailWithError (final BCError error){
            if (getActivity() != null && resumed) {
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), error.getMessage(),Toast.LENGTH_LONG).show();
                        setEditingEnabled(true);
                        pb.setVisibility(View.GONE);
                    }
                });
            }
        }
    };

    /**
     * setHasOptionsMenu makes the cancel and save menu appear. The GPS request here has no minimum
     * time and a 0.1 m minimum distance, using the same listener that onResume registers again.
     */
    @Override
    public void onCreate (Bundle savedInstanceState){
        Log.d(TAG,"onCreate()");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE))
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,0.1f, locationListener);
    }

    @Override
    public View onCreateView (
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        Log.d(TAG, "onCreateView()");


        View view = inflater.inflate(R.layout.frag_site_add_edit, container, false);

        injectViews(view);

        Bundle b = getArguments();

        Log.i(TAG, "b="+b);

        // Arguments must be present, since mode is compared right after this block. The from value
        // only picks the subtitle: the team key uses the team's name, the map key sets flag, and
        // the site key or any other value keeps the defaults.
        if (b != null){

            mode = b.getString(BCRevealApp.modeKey);
            site = b.getParcelable(BCRevealApp.fromSiteKey);
            team = b.getParcelable(BCRevealApp.fromTeamKey);
            String from = b.getString(BCRevealApp.fromKey);
            if ((from != null) && (from.equals(BCRevealApp.siteKey)))
            {
                // coming from a site: the default titles stay
            }
            else
            if ((from != null) && (from.equals(BCRevealApp.teamKey)))
            {
                // team must be in the arguments when from is the team key.
                subtitle = team.getName();
            }
            else
            if ((from != null) && (from.equals(BCRevealApp.mapKey)))
            {
                flag = true;
            }
        }

        // Edit mode needs a non-null site argument. Add mode hides the delete and switch buttons;
        // any other mode leaves them visible with the form empty.
        if (mode.equals(BCRevealApp.fromValueEditKey)){
            title = "Edit Site";
            subtitle = site.getName();
            populateFields(site);
        }
        else if (mode.equals(BCRevealApp.fromValueAddKey)){
            b_delete.setVisibility(View.GONE);
            ButterKnife.apply(buttons,HIDDEN_ACTION);
        }
        setTitles(title,subtitle);


        // Each access type is matched against the localized public, private and protected names. A
        // type matching none is ignored, and if two types share a name the later one wins. Nothing
        // is reset first, so values from an earlier screen stay when the list is missing.
        if (BCAccountManager.getInstance()!= null && BCAccountManager.getInstance().getSiteAccessTypes()!=null) {
            for (BCSiteAccessType siteAccessType : BCAccountManager.getInstance().getSiteAccessTypes()) {
                if (siteAccessType.getDisplayName().equals(getResources().getString(R.string.access_public))) {
                    accessPublic = siteAccessType;
                } else if (siteAccessType.getDisplayName().equals(getResources().getString(R.string.access_private))) {
                    accessPrivate = siteAccessType;
                } else if (siteAccessType.getDisplayName().equals(getResources().getString(R.string.access_protected))) {
                    accessProtected = siteAccessType;
                }
            }
        }

        return view;
    }


    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Minimum interval of 1000 ms and minimum distance of 10 m between updates.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000,10f, locationListener);
        super.onResume();
    }

    @Override
    public void onPause() {
        locationManager.removeUpdates(locationListener);
        super.onPause();
    }

    /**
     * This also removes the listener when the view is destroyed. onPause already removes it, so
     * the GPS listener is not registered while the fragment sits on the back stack.
     */
    @Override
    public void onDestroyView() {
        locationManager.removeUpdates(locationListener);
        super.onDestroyView();
    }


    /**
     * Save is enabled only when name and access are non-blank, together with street line 1, city,
     * postal code and country, or, when coordinates are used, latitude and longitude. The method
     * does nothing until the menu has been prepared.
     */
    private void updateSaveEnabled(){
        if (saveMenuItem != null) {
            boolean isSiteName = !AppUtils.isBlank(et_name.getText().toString());
            boolean isSiteAccess = !AppUtils.isBlank(tv_access.getText().toString());
            boolean isStreet1 = !AppUtils.isBlank(et_line1.getText().toString());
            boolean isCityName = !AppUtils.isBlank(et_city.getText().toString());
            boolean isPostalCode = !AppUtils.isBlank(et_postal_code.getText().toString());
            boolean isCountryName = !AppUtils.isBlank(et_country_code.getText().toString());
            // Both coordinates must parse as doubles: "51.5" and "-0.12" pass, while "" or "abc"
            // fail.
            boolean isCoordinates = isCoordinate(et_latitude.getText().toString()) && isCoordinate(et_longitude.getText().toString());
            // Example: with the switch on, name and access set, latitude "51.5" and longitude "",
            // isCoordinates is false and save stays disabled whatever the address holds; with the
            // switch off only the four address fields count.
            boolean isPlace = sw_use_coordinate.isChecked() ? isCoordinates : isStreet1 && isCityName && isPostalCode && isCountryName;
            boolean enabled = isSiteName && isSiteAccess && isPlace;
            Log.i(TAG, "final enabled=" + enabled);
            saveMenuItem.setEnabled(enabled);
        }
    }

    /**
     * Parsing is the whole test; Double.parseDouble trims surrounding whitespace and accepts forms
     * like "1e3", so " 2 " counts as a coordinate.
     */
    private static boolean isCoordinate(String text) {
        try {
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Only the visibility of the two groups changes and field contents are kept, so switching back
     * shows what was typed. The save rule depends on the switch, hence the recheck.
     */
    @OnCheckedChanged(R.id.sw_use_coordinate)
    void onCheckedChanged(CompoundButton button, boolean isChecked) {
        Log.i(TAG, "isChecked="+isChecked);
        if (isChecked) {
            ButterKnife.apply(latlong, VISIBLE_ACTION);
            ButterKnife.apply(address, HIDDEN_ACTION);
        }
        else
        {
            ButterKnife.apply(latlong, HIDDEN_ACTION);
            ButterKnife.apply(address, VISIBLE_ACTION);
        }
        updateSaveEnabled();
    }

    /**
     * et_line2 and et_state are left out, as the save rule never looks at them. tv_access is
     * included, so the dialog's text change already triggers a recheck.
     */
    @OnTextChanged({
            R.id.et_name,
            R.id.tv_access,
            R.id.et_line1,
            R.id.et_greeting,
            R.id.et_city,
            R.id.et_postal_code,
            R.id.et_country_code,
            R.id.et_latitude,
            R.id.et_longitude,
    })
    void onTextChanged(CharSequence text) {
        updateSaveEnabled();
    }


    /**
     * Deletion reports through createSiteListener, whose onDidDeleteSite returns to the site list
     * and whose error callback restores editing.
     */
    @OnClick(R.id.b_delete)
    protected void b_delete() {

        Log.i(TAG, "clicked b_delete");
        pb.setVisibility(View.VISIBLE);
        setEditingEnabled(false);
        team.deleteSite(site,createSiteListener);

    }

    @OnClick(R.id.b_switch)
    protected void b_switch() {
    }

    /**
     * When no update has arrived yet, this falls back to the last GPS fix the system knows; with
     * neither, the fields stay as they are. Unlike the listener, it overwrites values already
     * typed.
     */
    @OnClick(R.id.b_current)
    protected void b_current() {

        Log.i(TAG, "clicked b_current");
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (location != null) {
            et_latitude.setText(Double.toString(location.getLatitude()));
            et_longitude.setText(Double.toString(location.getLongitude()));
        }

    }

    @OnClick(R.id.rl_access)
    protected void rl_access() {
        Log.i(TAG, "clicked rl_access site=" + site);
        // The dialog keeps a direct reference to this fragment and also holds it as its target
        // fragment, so it can be found again if the dialog is recreated.
        SiteAddEditFragment.AccessDialogFragment dialog = null;
        dialog = SiteAddEditFragment.AccessDialogFragment.newInstance(R.string.access_title,site,this);
        dialog.show(getFragmentManager(), "dialog");
    }


    /**
     * The item is checked as soon as it is fetched, so fields prefilled in edit mode enable save
     * without any typing.
     */
    @Override
    public void onPrepareOptionsMenu (Menu menu){
        saveMenuItem = menu.findItem(R.id.menuitem_save);
        updateSaveEnabled();
        super.onPrepareOptionsMenu(menu);
    }



    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_cancel_save, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.i(TAG, "item=" + item);

        // The keyboard is hidden for every menu item, using et_name's window token.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_name.getWindowToken(), 0);


        // Save shows progress and disables editing before sending; the callbacks then either leave
        // the screen or restore editing.
        if (item.getItemId() == R.id.menuitem_save) {
            Log.i(TAG, "Save");
            pb.setVisibility(View.VISIBLE);
            setEditingEnabled(false);
            if (mode.equals(BCRevealApp.fromValueAddKey)){
                Log.i(TAG, "mode ADD");
                // Add mode builds a fresh site and asks the team to create it.
                BCSite newSite = buildSite(null);
                Log.i(TAG, "team="+team);
                team.createSite(newSite,createSiteListener);
            }
            else
            if (mode.equals(BCRevealApp.fromValueEditKey)){
                Log.i(TAG, "mode EDIT");
                // Edit mode writes the form into the existing site object itself, then passes it
                // to updateSite on that same site.
                BCSite updatedSite = buildSite(site);
                site.updateSite(updatedSite, updateSiteListener);
            }
        } else if (item.getItemId() == R.id.menuitem_cancel) {
            FragmentManager fm = getActivity().getFragmentManager();
            // Cancel pops this screen at once without saving.
            fm.popBackStackImmediate();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Copies the form into s, or into a fresh empty site when s is null. Blank notes become null,
     * and blank or unreadable coordinates 0. If the access text matches none of the three types, the site's
     * existing access type is left as it is.
     */
    BCSite buildSite(BCSite s){

        if (s==null) {
            s = ValteNorSDK.createEmptySite();
        }
        s.setName(et_name.getText().toString());
        // Notes made only of blanks become null; any other text is kept as typed.
        s.setNotes(AppUtils.isBlank(et_greeting.getText().toString()) ? null:et_greeting.getText().toString());

        // A new address replaces any the site had. It holds both the street fields and the
        // coordinates whatever the switch says, and the switch itself is stored as useLatLong.
        BCAddress a = new BCAddress();
        a.setStreetLine1(et_line1.getText().toString());
        a.setStreetLine2(et_line2.getText().toString());
        a.setCityName(et_city.getText().toString());
        a.setStateAbbrev(et_state.getText().toString());
        a.setPostalCode(et_postal_code.getText().toString());
        a.setCountryName(et_country_code.getText().toString());
        // Example: "45.25" gives 45.25, while "" or "n/a" gives 0.
        a.setLatitude(!isCoordinate(et_latitude.getText().toString()) ? 0 : Double.parseDouble(et_latitude.getText().toString()));
        a.setLongitude(!isCoordinate(et_longitude.getText().toString()) ? 0 : Double.parseDouble(et_longitude.getText().toString()));
        a.setUseLatLong(sw_use_coordinate.isChecked());
        s.setAddress(a);

        // Public is tested first, then private, then protected; the first display name equal to
        // the tv_access text wins.
        if (accessPublic.getDisplayName().equals(tv_access.getText().toString())) {
            s.setSiteAccessType(accessPublic);
        }
        else
        if (accessPrivate.getDisplayName().equals(tv_access.getText().toString())) {
            s.setSiteAccessType(accessPrivate);
        }
        else
        if (accessProtected.getDisplayName().equals(tv_access.getText().toString())) {
            s.setSiteAccessType(accessProtected);
        }

        return s;

    }

    void populateFields(BCSite s){

        et_name.setText(site.getName());
        tv_access.setText(site.getSiteAccessType().getDisplayName());
        et_greeting.setText(site.getNotes());

        Log.i(TAG, "site.getAddress()=" + site.getAddress());

        if (site.getAddress() != null){
            if (AppUtils.isBlank(site.getAddress().getStreetLine1())){
                sw_use_coordinate.setChecked(true);
            }
            else {
                sw_use_coordinate.setChecked(false);
                et_line1.setText(site.getAddress().getStreetLine1());
                et_line2.setText(site.getAddress().getStreetLine2());
                et_city.setText(site.getAddress().getCityName());
                et_postal_code.setText(site.getAddress().getPostalCode());
                et_state.setText(site.getAddress().getStateAbbrev());
                et_country_code.setText(site.getAddress().getCountryName());
            }
            // Coordinates are written in both cases, so an address with latitude 0 shows "0.0".
            et_latitude.setText(Double.toString(site.getAddress().getLatitude()));
            et_longitude.setText(Double.toString(site.getAddress().getLongitude()));

        }

    }


    /**
     * Disabling also drops the options menu, so save and cancel cannot be pressed while a request
     * runs; enabling brings it back, and the next preparation fetches the save item again.
     */
    private void setEditingEnabled(boolean on){
        ButterKnife.apply(allItems, new EnabledAction(on));
        setHasOptionsMenu(on);
    }

    /**
     * Dialog for picking the access type. It starts from the radio button checked in the layout
     * and moves to the site's current type when a site is given. On OK it writes the chosen
     * display name into the parent's tv_access and rechecks save; cancel changes nothing.
     */
    public static class AccessDialogFragment extends DialogFragment {
        /**
         * Display name of the checked radio button, kept current by the group's listener.
         */
        private String selectedAccess;
        /**
         * Set directly by newInstance; when it is null, onCreateDialog recovers it from the target
         * fragment.
         */
        SiteAddEditFragment parentFragment;

        public static AccessDialogFragment newInstance(int title, BCSite site, SiteAddEditFragment parentfragment) {
            AccessDialogFragment frag = new AccessDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", title);
            args.putParcelable(BCRevealApp.itemKey, site);
            frag.setArguments(args);
            frag.parentFragment = parentfragment;
            frag.setTargetFragment(parentfragment, 0);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            int title = getArguments().getInt("title");
            if (parentFragment == null) {
                parentFragment = (SiteAddEditFragment) getTargetFragment();
            }
            BCSite site = getArguments().getParcelable(BCRevealApp.itemKey);
            View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_access, null);
            RadioGroup rg = (RadioGroup) v.findViewById(R.id.rg_period);



            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged (RadioGroup group,int checkedId){
                    selectedAccess = accessTypeName(checkedId);
                }
            });

            // Set from the layout's checked button, since no change has reached the listener yet.
            // With nothing checked the id is -1, which falls to the default and gives the public
            // name.
            selectedAccess = accessTypeName(rg.getCheckedRadioButtonId());

            if (site != null) {
                BCSiteAccessType siteAccessType = site.getSiteAccessType();
                Log.i(TAG, "access=" + siteAccessType);
                // rg.check fires the listener above, so selectedAccess follows the site's type; a
                // type matching none of the three names keeps the initial choice.
                if (siteAccessType.getDisplayName().equals(getResources().getString(R.string.access_public))) {
                    rg.check(R.id.rb_public);
                } else if (siteAccessType.getDisplayName().equals(getResources().getString(R.string.access_private))) {
                    rg.check(R.id.rb_private);
                } else if (siteAccessType.getDisplayName().equals(getResources().getString(R.string.access_protected))) {
                    rg.check(R.id.rb_protected);
                }
            }

            return new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_drawer)
                    .setTitle(title)
                    .setView(v)
                    .setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int whichButton
                                ) {
                                    // Only OK copies the choice back; the watcher on tv_access
                                    // also rechecks save, so the next call repeats that check.
                                    parentFragment.tv_access.setText(selectedAccess);
                                    parentFragment.updateSaveEnabled();
                                }
                            }
                    )
                    .setNegativeButton(R.string.alert_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int whichButton
                                ) {
                                }
                            }
                    ).create();
        }

        /**
         * Maps a radio id to a display name from the shared static types; any other id, including
         * -1, gives the public name.
         */
        private String accessTypeName(int id){
            switch (id) {
                case R.id.rb_public:
                    return accessPublic.getDisplayName();
                case R.id.rb_private:
                    return accessPrivate.getDisplayName();
                case R.id.rb_protected:
                    return accessProtected.getDisplayName();
                default:
                    return accessPublic.getDisplayName();
            }
        }
    }

}
