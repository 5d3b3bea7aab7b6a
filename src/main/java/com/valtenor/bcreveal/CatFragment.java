/*
 * Shows one category read-only, with its name and a key/value row for each custom value, under a
 * site or team. onCreateView reads the parent and the category from the arguments and builds the
 * rows. The Edit menu item opens CatAddEditFragment in edit mode with the category and the same
 * parent.
 */
package com.valtenor.bcreveal;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.InjectView;

import com.valtenor.sdk.BCCategory;
import com.valtenor.sdk.BCCustomValue;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.BCTeam;

public class CatFragment extends BaseFragment {

    private static String logTag = "CatFragment";
    @InjectView(R.id.tv_header_cv)
    TextView tv_header_cv;
    @InjectView(R.id.v_header_cv)
    View v_header_cv;
    @InjectView(R.id.tv_cat_name)
    TextView tv_cat_name;
    @InjectView(R.id.rl_custemvalues)
    LinearLayout rl_custemvalues;
    BCTeam team;
    BCSite site;
    BCCategory category;
    boolean siteMode;
    String title = "Category";
    String subtitle = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.frag_cat, container, false);
        Bundle b = getArguments();
        Log.i(logTag, "b=" + b);
        if (b != null) {
            // Only site and team parents are read; for any other value both stay null and the
            // subtitle stays unset.
            String from = b.getString(BCRevealApp.fromKey);
            if (from.equals(BCRevealApp.siteKey)) {
                siteMode = true;
                site = (BCSite) b.get(BCRevealApp.fromSiteKey);
                subtitle = site.getName();
            } else if (from.equals(BCRevealApp.teamKey)) {
                team = (BCTeam) b.get(BCRevealApp.fromTeamKey);
                subtitle = team.getName();
            }
            // The category is read whatever the parent is, and it also supplies the title.
            category = (BCCategory) b.get(BCRevealApp.itemKey);
            title = category.getName();

        }

        Log.i(logTag, "category=" + category);


        injectViewsWithTitles(v, title, subtitle);

        // The name appears both in the title and in the body field.
        tv_cat_name.setText(category.getName());

        addCustomValueRows();

        return v;
    }

    /**
     * With no custom values, null or empty, the section header and its divider are hidden and no
     * rows are added; otherwise one row is added per value.
     */
    private void addCustomValueRows() {
        BCCustomValue[] customValues = category.getCustomValues();

        if (customValues == null || customValues.length == 0) {
            tv_header_cv.setVisibility(View.GONE);
            v_header_cv.setVisibility(View.GONE);
            return;
        }

        for (BCCustomValue customValue : customValues) {
            View v = null;
            v = getActivity().getLayoutInflater().inflate(R.layout.row_custom_value, rl_custemvalues, false);

            TextView tv_cvkey = (TextView) v.findViewById(R.id.tv_cvkey);
            TextView tv_cvvalue = (TextView) v.findViewById(R.id.tv_cvvalue);
            View v_space = v.findViewById(R.id.v_space);
            // Unlike the editing screen, rows here hide the spacer and get no click handler, so
            // they are display only.
            v_space.setVisibility(View.GONE);

            tv_cvkey.setText(customValue.getKey());
            tv_cvvalue.setText(customValue.getValue());
            rl_custemvalues.addView(v);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(logTag, "item=" + item);
        // Passes the category only under itemKey, so CatAddEditFragment finds no item2Key and
        // builds its own working copy with copyCategory. The site is checked before the team.
        if (item.getItemId() == R.id.menuitem_edit) {
            Fragment frag = new CatAddEditFragment();
            Bundle b = new Bundle();
            b.putString(BCRevealApp.modeKey, BCRevealApp.fromValueEditKey);
            b.putParcelable(BCRevealApp.itemKey, category);
            if (site != null) {
                b.putString(BCRevealApp.fromKey, BCRevealApp.siteKey);
                b.putParcelable(BCRevealApp.fromSiteKey, site);
            } else if (team != null) {
                b.putString(BCRevealApp.fromKey, BCRevealApp.teamKey);
                b.putParcelable(BCRevealApp.fromTeamKey, team);
            }
            frag.setArguments(b);
            ((MainActivity) getActivity()).showFragment(frag);
        }

        // The super result is returned for every item, Edit included.
        return super.onOptionsItemSelected(item);
    }
}
