/*
 * Adds, edits or deletes one custom key/value entry held by either a beacon or a parent category,
 * then hands control to the matching editor fragment. onCreateView reads the target objects from
 * the arguments and derives editMode from which of them are present. Save, delete and lookup all
 * switch on that mode. Saving builds a new value from the trimmed fields, or updates the passed-in
 * value in place. Delete rebuilds the array without the current entry. Both then open
 * CatAddEditFragment or BeaconEditFragment with a bundle that carries the same objects back.
 */
package com.valtenor.bcreveal;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import butterknife.InjectView;
import butterknife.OnClick;

import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCCategory;
import com.valtenor.sdk.BCCustomValue;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.BCTeam;

import java.util.ArrayList;

public class CustomValueEditFragment extends BaseFragment {

    @InjectView(R.id.et_key) EditText et_key;
    @InjectView(R.id.et_value) EditText et_value;
    @InjectView(R.id.b_delete) View b_delete;

    /**
     * All of these arrive through the arguments and are passed back to the editor that is opened.
     * parentCategory is the category whose custom values change in modes 2 to 5.
     */
    protected BCCategory category, parentCategory;
    protected BCCustomValue customValue;
    protected BCTeam team;
    protected BCSite site;
    /**
     * customValueBeacon owns the custom values changed in mode 1. beacon only takes part in
     * choosing the mode and is forwarded as is.
     */
    protected BCBeacon beacon, customValueBeacon;
    /**
     * Passed through under the "list" key in both directions without being read here.
     */
    protected ArrayList<BCCategory> customValueList;
    /**
     * Read from the fromKey and modeKey arguments and only passed back by openCategoryEditor under
     * those same keys.
     */
    protected String categoryKey, beaconKey;
    protected MenuItem saveItem;
    /**
     * Set by saveCustomValues. Once it is true, openCategoryEditor and openBeaconEditor no longer
     * copy the text fields into customValue.
     */
    protected boolean edited = false;

    /**
     * Mode 1 edits a beacon's custom values and modes 2 to 5 those of the parent category; 0 means
     * no target was found in the arguments.
     */
    protected int editMode = 0;// 1: beacon custom value, 2-5: category custom value

    @OnClick(R.id.b_delete)
    public void b_delete() {
        BCCustomValue[] customValues = getCustomValues();
        // Leaves the screen unchanged when there is nothing to remove from, such as a new value,
        // an empty array or mode 0.
        if (customValue == null || customValues == null || customValues.length == 0) {
            getActivity().getFragmentManager().popBackStackImmediate();
            return;
        }
        // Matching is by reference (==), so an equal but separate BCCustomValue object does not
        // count as found.
        boolean found = false;
        for (BCCustomValue cv : customValues) {
            if (cv != null && cv == customValue) {
                found = true;
            }
        }
        if (found) {
            // The new array is one shorter. For [A, B, C] with customValue B, the loop copies A
            // and C into a length-2 array. Null entries are not copied.
            BCCustomValue[] newCustomValues = new BCCustomValue[customValues.length - 1];
            int i = 0;
            for (BCCustomValue cv : customValues) {
                if (cv != null && cv != customValue) {
                    newCustomValues[i++] = cv;
                }
            }
            // This path stores the shorter array and opens the editor instead of popping the back
            // stack.
            saveCustomValues(newCustomValues);
        }
        else {
            getActivity().getFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Writes the array to the target chosen by editMode and opens its editor. In mode 0 nothing is
     * stored or opened, but edited still becomes true.
     */
    void saveCustomValues(BCCustomValue[] newCustomValues) {
        switch(editMode) {
            case 1:
                customValueBeacon.setCustomValues(newCustomValues);
                openBeaconEditor();
                break;
            case 2:
            case 3:
            case 4:
            case 5: parentCategory.setCustomValues(newCustomValues); openCategoryEditor(); break;
            default: break;
        }
        // Set only after the editor call returns, so inside openBeaconEditor or openCategoryEditor
        // edited still holds its earlier value.
        edited = true;
    }

    /**
     * Returns null when there is no target (mode 0), which b_delete treats like an empty list.
     */
    BCCustomValue[] getCustomValues() {
        BCCustomValue[] customValues = null;
        switch(editMode) {
            case 1: customValues = customValueBeacon.getCustomValues(); break;
            case 2:
            case 3:
            case 4:
            case 5: customValues = parentCategory.getCustomValues(); break;
            default: break;
        }
        return customValues;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.frag_customvalue_edit, container, false);
        Bundle b = this.getArguments();
        // Without arguments every target stays null and editMode stays 0. Save then does nothing,
        // and delete just pops the back stack.
        if (b != null) {

            beacon = (BCBeacon) b.get(BCRevealApp.fromBeaconKey);
            customValueBeacon = (BCBeacon) b.get(BCRevealApp.fromBeacon2Key);
            team = (BCTeam) b.get(BCRevealApp.fromTeamKey);
            customValueList = b.getParcelableArrayList("list");
            customValue = (BCCustomValue) b.get("currentvalue");

            site = (BCSite) b.get(BCRevealApp.fromSiteKey);
            category = (BCCategory) b.get(BCRevealApp.itemKey);
            parentCategory = (BCCategory) b.get(BCRevealApp.item2Key);

            categoryKey = b.getString(BCRevealApp.fromKey);
            beaconKey = b.getString(BCRevealApp.modeKey);

            // The mode comes from which objects are present. parentCategory with category gives 2,
            // or 3 if site is also set. parentCategory without category gives 4, or 5 if both
            // beacons are set. No parentCategory but both beacons gives 1, and anything else
            // leaves 0. For example, parentCategory, category and site all set gives 3.
            if (parentCategory != null) {
                if (category != null) {
                    editMode = 2;
                    if (site != null) {
                        editMode = 3;
                    }
                }
                else {
                    editMode = 4;
                    if (beacon != null && customValueBeacon != null) {
                        editMode = 5;
                    }
                }
            }
            else {
                if (beacon != null && customValueBeacon != null) {
                    editMode = 1;
                }
            }
        }

        injectViewsWithTitles(view, "Add Custom Value", null);

        // Only an existing value fills the fields and shows the delete button. A new one starts
        // with the layout's defaults.
        if (customValue != null) {
            populateFields();
        }

        return view;
    }

    private void populateFields() {
        b_delete.setVisibility(View.VISIBLE);
        et_key.setText(customValue.getKey());
        et_value.setText(customValue.getValue());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        saveItem = menu.findItem(R.id.menuitem_save);
        saveItem.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }
 
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
        super.onCreateOptionsMenu(menu, inflater);
	    inflater.inflate(R.menu.menu_cancel_save, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        Log.i("CustomValueEditFragment", "item=" + item);
        // Hide the keyboard.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden for both fields before any item is handled, cancel included.
        imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(et_value.getWindowToken(), 0);

        // Save does not pop this fragment itself; it opens the editor for the current mode, and in
        // mode 0 nothing happens.
        if(item.getItemId() == R.id.menuitem_save)
		{
            switch(editMode) {
                case 1: openBeaconEditor(); break;
                case 2:
                case 3:
                case 4:
                case 5: openCategoryEditor(); break;
                default: break;
            }
		}
        else if(item.getItemId() == R.id.menuitem_cancel)
		{
            // Cancel leaves customValue and the target's array untouched.
            getActivity().getFragmentManager().popBackStackImmediate();
        }

        return super.onOptionsItemSelected(item);
    }

    protected void openCategoryEditor() {
        Fragment f = new CatAddEditFragment();
        Bundle b = new Bundle();
        // The new bundle repeats every argument this fragment received, under the same keys, so
        // the category editor gets its context back.
        b.putString(BCRevealApp.fromKey, categoryKey);
        b.putString(BCRevealApp.modeKey, beaconKey);
        b.putParcelable(BCRevealApp.fromTeamKey, team);
        b.putParcelable(BCRevealApp.fromSiteKey, site);
        b.putParcelable(BCRevealApp.itemKey, category);
        b.putParcelable(BCRevealApp.item2Key, parentCategory);
        b.putParcelable(BCRevealApp.fromBeaconKey, beacon);
        b.putParcelable(BCRevealApp.fromBeacon2Key, customValueBeacon);
        b.putParcelableArrayList("list", customValueList);
        // A new value is appended to parentCategory whatever the mode. An existing value is
        // instead changed in place through the customValue reference.
        if (customValue == null) {
            BCCustomValue cv = new BCCustomValue(et_key.getText().toString().trim(), et_value.getText().toString().trim());
            addCustomValueToCategory(parentCategory, cv);
        }
        else {
            // Skipped once edited is true, which saveCustomValues sets after its own editor call.
            if (!edited) {
                customValue.setKey(et_key.getText().toString().trim());
                customValue.setValue(et_value.getText().toString().trim());
            }
        }
        f.setArguments(b);
        getMainActivity().showFragmentWithPop(f, false, true);
    }

    protected void openBeaconEditor() {
        Fragment f = new BeaconEditFragment();
        Bundle b = new Bundle();
        // fromKey is set to the BCRevealApp.beaconKey constant here, not to the beaconKey field.
        // site, category and parentCategory are not forwarded.
        b.putString(BCRevealApp.fromKey, BCRevealApp.beaconKey);
        b.putParcelable(BCRevealApp.fromTeamKey, team);
        b.putParcelable(BCRevealApp.fromBeaconKey, beacon);
        if (customValue == null) {
            BCCustomValue cv = new BCCustomValue(et_key.getText().toString().trim(), et_value.getText().toString().trim());
            addCustomValueToBeacon(customValueBeacon, cv);
        }
        else {
            if (!edited) {
                customValue.setKey(et_key.getText().toString().trim());
                customValue.setValue(et_value.getText().toString().trim());
            }
        }
        b.putParcelable(BCRevealApp.fromBeacon2Key, customValueBeacon);
        b.putParcelableArrayList("list", customValueList);
        f.setArguments(b);
        getMainActivity().showFragmentWithPop(f, false, true);
    }

    protected void addCustomValueToCategory(BCCategory category, BCCustomValue customValue) {
        // Both key and value must be non-empty, with null counted as empty by TextUtils.isEmpty.
        // Otherwise the array is left as it was, so a save with a blank field adds nothing.
        if (customValue != null && !TextUtils.isEmpty(customValue.getKey()) && !TextUtils.isEmpty(customValue.getValue())) {
            BCCustomValue[] customValues =  appendCustomValue(category.getCustomValues(), customValue);
            category.setCustomValues(customValues);
        }
    }

    protected void addCustomValueToBeacon(BCBeacon beacon, BCCustomValue customValue) {
        if (customValue != null && !TextUtils.isEmpty(customValue.getKey()) && !TextUtils.isEmpty(customValue.getValue())) {
            BCCustomValue[] customValues =  appendCustomValue(beacon.getCustomValues(), customValue);
            beacon.setCustomValues(customValues);
        }
    }

    /**
     * Copies the old entries and puts customValue last. Two old entries give a length-3 array with
     * the new one at index 2. A null old array gives a single-entry array.
     */
    protected BCCustomValue[] appendCustomValue(BCCustomValue[] oldCustomValues, BCCustomValue customValue) {
        BCCustomValue[] newValues = new BCCustomValue[(oldCustomValues != null ? oldCustomValues.length + 1 : 1)];
        int i = 0;
        if (oldCustomValues != null) {
            for (BCCustomValue cv : oldCustomValues) {
                newValues[i++] = cv;
            }
        }
        newValues[i] = customValue;
        return newValues;
    }
}
