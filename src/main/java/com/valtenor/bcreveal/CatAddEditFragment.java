/*
 * Lets the user create a category or rename an existing one under a site, team or beacon, and
 * reach the editor for its custom values. The fragment arguments choose the parent and the mode.
 * Edits go to a working copy in category, while originalCategory keeps the loaded one for delete.
 * Opening a custom value hands all of this state to CustomValueEditFragment in a new Bundle. Save
 * and delete send requests with one of two listener adapters, which hide the progress view and
 * then either show CatsFragment or re-enable editing and show the error.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.valtenor.bcreveal.utils.AppUtils;
import com.valtenor.bcreveal.utils.CategoryCallbackAdapter;
import com.valtenor.bcreveal.utils.TeamCallbackAdapter;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCCategory;
import com.valtenor.sdk.BCCustomValue;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.BCTeam;

import java.util.ArrayList;

public class CatAddEditFragment extends BaseFragment {

    private static String logTag = "CatEditFragment";
    @InjectView(R.id.et_name)
    EditText et_name;
    @InjectView(R.id.ll_customvalues)
    LinearLayout ll_customvalues;
    @InjectView(R.id.pb)
    View pb;
    @InjectView(R.id.b_delete)
    Button b_delete;
    @InjectView(R.id.rl_customvalues)
    View rl_customvalues;
    BCTeam team;
    BCSite site;
    BCBeacon beacon;
    BCBeacon secondaryBeacon;
    ArrayList<BCCategory> categories;
    /**
     * The category as passed in for editing; delete sends this one, and it is forwarded unchanged
     * to the custom value editor.
     */
    BCCategory originalCategory;
    /**
     * The working copy that the name field and custom value rows come from and that save sends.
     */
    BCCategory category;
    /**
     * Set in onPrepareOptionsMenu; while it is null, updateSaveButton does nothing.
     */
    MenuItem saveItem;
    boolean siteMode;
    String title = "Add Category";
    String subtitle = null;
    String mode = null;
    String parentType = null;
    BCCategory.BCCategoryType categoryType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the Cancel/Save menu to be created; setEditingEnabled toggles the same flag
        // to hide the menu while a request runs.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.frag_cat_add_edit, container, false);
        // Views must be bound before the arguments are read, because the mode branches below write
        // into et_name and b_delete.
        injectViews(v);
        Bundle b = getArguments();
        Log.i(logTag, "b=" + b);
        if (b != null) {
            mode = b.getString(BCRevealApp.modeKey);
            parentType = b.getString(BCRevealApp.fromKey);
            // The parent type decides which parent object is read and what the subtitle shows; the
            // beacon branch also keeps the team so create and delete can still go through it.
            if (parentType.equals(BCRevealApp.siteKey)) {
                siteMode = true;
                site = (BCSite) b.get(BCRevealApp.fromSiteKey);
                subtitle = site.getName();
            } else if (parentType.equals(BCRevealApp.teamKey)) {
                team = (BCTeam) b.get(BCRevealApp.fromTeamKey);
                subtitle = team.getName();
            } else if (parentType.equals(BCRevealApp.beaconKey)) {
                team = (BCTeam) b.get(BCRevealApp.fromTeamKey);
                beacon = b.getParcelable(BCRevealApp.fromBeaconKey);
                secondaryBeacon = b.getParcelable(BCRevealApp.fromBeacon2Key);
                subtitle = beacon.getName();
            }

            // openCustomValueEditor puts the original under itemKey and the working copy under
            // item2Key, so arguments carrying both resume the edits in progress. When item2Key is
            // missing, a fresh copy of the original is built, so editing never touches
            // originalCategory's custom value objects.
            if (mode.equals(BCRevealApp.fromValueEditKey)) {
                originalCategory = (BCCategory) b.get(BCRevealApp.itemKey);
                category = (BCCategory) b.get(BCRevealApp.item2Key);
                if (category == null) {
                    category = new BCCategory();
                    copyCategory(originalCategory, category);
                }
                categoryType = category.getCategoryType();
                title = "Edit Category";
                subtitle = category.getName();
                et_name.setText(category.getName());
                // In edit mode the delete button stays visible only for a team or beacon parent.
                if (siteMode) b_delete.setVisibility(View.GONE);
            } else {
                b_delete.setVisibility(View.GONE);
                // Add mode takes a working copy from item2Key when one is passed, else starts with
                // a new category; add and any other mode never show delete.
                if (mode.equals(BCRevealApp.fromValueAddKey)) {
                    category = (BCCategory) b.get(BCRevealApp.item2Key);
                    if (category == null) category = new BCCategory();
                    et_name.setText(category.getName());
                }
            }

            // The sibling list is only carried along, into the custom value editor's arguments
            // and, after a create, into CatsFragment's.
            categories = b.getParcelableArrayList("list");
        }

        injectViewsWithTitles(v, title, subtitle);

        // Rows come from category, so this must run after the mode branches have set it; with no
        // arguments category stays null and no rows are added.
        addCustomValueRows();

        updateSaveButton();

        // A category loaded for editing keeps its own type. Otherwise saving sends the team type.
        if (categoryType == null) categoryType = BCCategory.BCCategoryType.BC_CATEGORY_TYPE_TEAM;

        return v;
    }

    /**
     * Copies ids, type id, name and team id, then rebuilds the custom values as new objects with
     * the same id, key and value. For example, two source values give a new two-element array, so
     * changing the copy's values leaves the source's objects as they were. Null or empty custom
     * values return early and leave the target's own values unchanged.
     */
    protected void copyCategory(BCCategory from, BCCategory to) {

        to.setCategoryID(from.getCategoryID());
        to.setCategoryTypeID(from.getCategoryTypeID());
        to.setName(from.getName());
        to.setTeamID(from.getTeamID());
        BCCustomValue[] customValues = from.getCustomValues();
        if (customValues == null || customValues.length == 0) {
            return;
        }
        BCCustomValue[] fromCVs = new BCCustomValue[customValues.length];
        for (int i = 0; i < customValues.length; i++) {
            BCCustomValue originalCustomValue = customValues[i];
            BCCustomValue newCustomValue = new BCCustomValue();
            newCustomValue.setCustomValueID(originalCustomValue.getCustomValueID());
            newCustomValue.setKey(originalCustomValue.getKey());
            newCustomValue.setValue(originalCustomValue.getValue());
            fromCVs[i] = newCustomValue;
        }
        to.setCustomValues(fromCVs);
    }

    /**
     * Adds one tappable row per custom value of the working copy, showing its key, its value and
     * the more icon.
     */
    protected void addCustomValueRows() {
        if (category == null || category.getCustomValues() == null) return;

        BCCustomValue[] customValues = category.getCustomValues();

        for (BCCustomValue customValue : customValues) {
            View v = null;
            v = getActivity().getLayoutInflater().inflate(R.layout.row_custom_value, ll_customvalues, false);

            TextView tv_cvkey = (TextView) v.findViewById(R.id.tv_cvkey);
            TextView tv_cvvalue = (TextView) v.findViewById(R.id.tv_cvvalue);
            ImageView iv_more_cv = (ImageView) v.findViewById(R.id.iv_more_cv);
            View v_space = v.findViewById(R.id.v_space);
            iv_more_cv.setVisibility(View.VISIBLE);
            v_space.setVisibility(View.VISIBLE);
            // setPadding takes pixels, so this 44 is not scaled for screen density.
            tv_cvvalue.setPadding(0,0,44,0);

            tv_cvkey.setText(customValue.getKey());
            tv_cvvalue.setText(customValue.getValue());
            // The tag carries the custom value, so the click handler reads it back from the
            // clicked view.
            v.setTag(customValue);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCustomValueEditor((BCCustomValue) v.getTag());
                }
            });
            ll_customvalues.addView(v);
        }
    }

    /**
     * Hides the keyboard and writes the typed name into the working copy first, so the Bundle
     * carries the current name. Every piece of state this fragment was built from goes in under
     * the keys onCreateView reads.
     */
    protected void openCustomValueEditor(BCCustomValue bcCustomValue) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_name.getWindowToken(), 0);
        category.setName(et_name.getText().toString());
        Fragment frag = new CustomValueEditFragment();
        Bundle b = new Bundle();
        b.putString(BCRevealApp.fromKey, parentType);
        b.putString(BCRevealApp.modeKey, mode);
        b.putParcelable(BCRevealApp.itemKey, originalCategory);
        b.putParcelable(BCRevealApp.item2Key, category);
        b.putParcelable(BCRevealApp.fromTeamKey, team);
        b.putParcelable(BCRevealApp.fromSiteKey, site);
        b.putParcelable(BCRevealApp.fromBeaconKey, beacon);
        b.putParcelable(BCRevealApp.fromBeacon2Key, secondaryBeacon);
        b.putParcelableArrayList("list", categories);
        // A tapped row passes its value as currentvalue; the add row passes null, so the key is
        // left out.
        if (bcCustomValue != null) b.putParcelable("currentvalue", bcCustomValue);
        frag.setArguments(b);
        ((MainActivity) getMainActivity()).showFragment(frag);
    }

    /**
     * Enables Save only when the name is not blank after trimming: "  " trims to "" and disables
     * it, while " a " enables it.
     */
    public void updateSaveButton() {
        if (saveItem != null) {
            // validate
            Log.i(logTag, "validate et_name=" + AppUtils.isBlank(et_name.getText().toString()));
            boolean final_valid = true;

            if (AppUtils.isBlank(et_name.getText().toString().trim())) {
                final_valid = false;
            }

            Log.i(logTag, "final enabled=" + final_valid);
            saveItem.setEnabled(final_valid);
        }
    }

    /**
     * Receives the result of an edit save. Success hides the progress view and shows CatsFragment
     * for the site or team, with the saved working copy under itemKey; failure shows the error and
     * re-enables editing.
     */
    CategoryCallbackAdapter updateListener = new CategoryCallbackAdapter() {

        @Override
        public void onDidUpdateCategory() {
            Log.i(logTag, "onDidUpdateCategory()");
            // Returns early when the fragment has no activity or is not resumed, so no view change
            // or fragment switch happens then.
            if (getActivity() == null || !resumed) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pb.setVisibility(View.GONE);

                    Fragment frag = new CatsFragment();
                    Bundle b = new Bundle();
                    frag.setArguments(b);

                    if (siteMode) {
                        b.putString(BCRevealApp.fromKey, BCRevealApp.siteKey);
                    } else {
                        b.putString(BCRevealApp.fromKey, BCRevealApp.teamKey);
                    }
                    b.putParcelable(BCRevealApp.fromTeamKey, team);
                    b.putParcelable(BCRevealApp.fromSiteKey, site);
                    b.putParcelable(BCRevealApp.itemKey, category);
                    ((MainActivity) getActivity()).showFragmentWithPop(frag, false, true);
                }
            });
        }

        @Override
        public void onDidFailWithError(final BCError error) {
            if (getActivity() == null || !resumed) return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pb.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "Err: " + error.getMessage(), Toast.LENGTH_LONG).show();
                    setEditingEnabled(true);
                }
            });
        }
    };

    /**
     * Receives create, delete and error results from the team. Both success paths hide the
     * progress view and show CatsFragment for the same parent; for a beacon parent without a site,
     * both pass the beacon and team, and only create also passes the secondary beacon and the
     * category list.
     */
    TeamCallbackAdapter categoryListener = new TeamCallbackAdapter() {


        @Override
        public void onDidCreateCategory(BCCategory category) {
            Log.i(logTag, "onDidCreateCategory() cat=" + category.getName());

            if (getActivity() == null || !resumed) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pb.setVisibility(View.GONE);
                    Fragment frag = new CatsFragment();
                    Bundle b = new Bundle();
                    if (siteMode) {
                        b.putString(BCRevealApp.fromKey, BCRevealApp.siteKey);
                        b.putParcelable(BCRevealApp.fromSiteKey, site);
                    } else {
                        if (beacon != null) {
                            b.putString(BCRevealApp.fromKey, BCRevealApp.beaconKey);
                            b.putParcelable(BCRevealApp.fromBeaconKey, beacon);
                            b.putParcelable(BCRevealApp.fromBeacon2Key, secondaryBeacon);
                            b.putParcelable(BCRevealApp.fromTeamKey, team);
                        } else {
                            b.putString(BCRevealApp.fromKey, BCRevealApp.teamKey);
                            b.putParcelable(BCRevealApp.fromTeamKey, team);
                        }
                    }
                    b.putParcelableArrayList("list", categories);
                    frag.setArguments(b);
                    ((MainActivity) getActivity()).showFragmentWithPop(frag, false, true);
                }
            });
        }

        @Override
        public void onDidDeleteCategory() {
            Log.i(logTag, "onDidDeleteCategory()");

            if (getActivity() == null || !resumed) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pb.setVisibility(View.GONE);
                    Fragment frag = new CatsFragment();
                    Bundle b = new Bundle();
                    if (siteMode) {
                        b.putString(BCRevealApp.fromKey, BCRevealApp.siteKey);
                        b.putParcelable(BCRevealApp.fromSiteKey, site);
                    } else {
                        if (beacon != null) {
                            b.putString(BCRevealApp.fromKey, BCRevealApp.beaconKey);
                            b.putParcelable(BCRevealApp.fromBeaconKey, beacon);
                            b.putParcelable(BCRevealApp.fromTeamKey, team);
                        } else {
                            b.putString(BCRevealApp.fromKey, BCRevealApp.teamKey);
                            b.putParcelable(BCRevealApp.fromTeamKey, team);
                        }
                    }
                    frag.setArguments(b);
                    ((MainActivity) getActivity()).showFragmentWithPop(frag, false, true);
                }
            });
        }

        @Override
        public void onDidFailWithError(final BCError error) {
            if (getActivity() == null || !resumed) return;
            getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pb.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                    // Re-enabling brings the menu back, so Save or delete can be tried again.
                    setEditingEnabled(true);
                }
            });
        }
    };

    @OnTextChanged(R.id.et_name)
    void onTextChanged(CharSequence text) {
        updateSaveButton();
    }

    @OnClick(R.id.rl_customvalues)
    protected void rl_customvalues() {
        openCustomValueEditor(null);
    }

    @OnClick(R.id.b_delete)
    protected void b_delete() {
        Log.i(logTag, "clicked b_delete");
        pb.setVisibility(View.VISIBLE);
        setEditingEnabled(false);
        if (site == null && team != null) team.deleteCategory(originalCategory, categoryListener);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The item is enabled here and then updateSaveButton disables it again if the name is
        // blank, so its final state follows the name.
        saveItem = menu.findItem(R.id.menuitem_save);
        if (saveItem != null) saveItem.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
        updateSaveButton();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_cancel_save, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(logTag, "item=" + item);
        Log.i(logTag, "MODE=" + mode);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_name.getWindowToken(), 0);
        if (item.getItemId() == R.id.menuitem_save) {
            Log.i(logTag, "Save");
            String s = et_name.getText().toString();
            // An empty name only shows a toast; the progress view and locking happen only past
            // this check.
            if (TextUtils.isEmpty(s)) {
                Toast.makeText(getActivity(), "Please fill in required fields", Toast.LENGTH_LONG).show();
            } else {
                Log.i(logTag, "s=" + s);

                pb.setVisibility(View.VISIBLE);
                setEditingEnabled(false);
                // Add mode sends through the team and edit mode through the working copy; in both,
                // the name and categoryType's value are written into the copy first.
                if (mode.equals(BCRevealApp.fromValueAddKey) && team != null) {
                    category.setName(et_name.getText().toString());
                    category.setCategoryTypeID(categoryType.getValue());
                    team.createCategory(category, categoryListener);
                } else if (mode.equals(BCRevealApp.fromValueEditKey) && category != null) {
                    category.setName(et_name.getText().toString());
                    category.setCategoryTypeID(categoryType.getValue());
                    // The working copy is both the call target and the argument, and
                    // updateListener gets the result.
                    category.updateCategory(category, updateListener);
                }
            }
        } else if (item.getItemId() == R.id.menuitem_cancel) {
            getActivity().getFragmentManager().popBackStackImmediate();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Locks or unlocks the form while a request runs: turning the options menu off removes Save
     * and Cancel, and the delete button, name field and custom value views follow the same flag.
     */
    private void setEditingEnabled(boolean enabled) {
        setHasOptionsMenu(enabled);
        b_delete.setEnabled(enabled);
        et_name.setEnabled(enabled);
        rl_customvalues.setEnabled(enabled);
        ll_customvalues.setEnabled(enabled);
    }
}
