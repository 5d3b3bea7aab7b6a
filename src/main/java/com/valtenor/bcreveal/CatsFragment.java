/*
 * Shows a searchable list of categories for a site or a team, or a checklist for choosing a
 * beacon's categories. onCreateView reads its arguments to pick the source, starts the category
 * load and connects the search field to the adapter's filter. A load callback groups the
 * categories of type ID 2 in categoriesByType, rebuilds the adapter on the UI thread, hides the
 * progress view and only then turns on the options menu. Row holders add and remove entries in the
 * shared checkedCategories list, and the menu handlers pass that list on to the add and beacon
 * edit screens.
 */
package com.valtenor.bcreveal;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.valtenor.bcreveal.utils.PinnedSectionListView;
import com.valtenor.bcreveal.utils.SiteCallbackAdapter;
import com.valtenor.bcreveal.utils.TeamCallbackAdapter;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCCategory;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.BCTeam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public class CatsFragment extends BaseFragment
{
    @InjectView(R.id.et_search)
    EditText et_search;

    @InjectView(R.id.lv_cats)
    ListView lv_cats;

    @InjectView(R.id.pb)
    View pb;

    private static String LOG_TAG3 = "CatsFragment";

    /**
     * The adapter outlives view recreation: onCreateView clears and reuses an existing one rather
     * than building a new one.
     */
    CategoryAdapter adapter;

    String title = "Categories";
    /**
     * subtitle is set from the site or team name in onCreateView, and is passed with title to
     * injectViewsWithTitles.
     */
    String subtitle = null;

    /**
     * Set only when the arguments name a site, and never reset in this class; when it is set,
     * onCreateOptionsMenu adds no menu items.
     */
    boolean fromSite = false;

    BCSite site;
    BCTeam team;
    /**
     * A non-null beacon puts the screen in selection mode: rows show checkboxes, row clicks toggle
     * them, and the menu offers cancel and save. secondaryBeacon is only read from the arguments
     * and passed on to the next screen.
     */
    BCBeacon beacon;
    BCBeacon secondaryBeacon;

    /**
     * onCreateView clears and refills this ArrayList in place and never replaces it, which keeps
     * the ArrayList casts in onOptionsItemSelected valid.
     */
    List<BCCategory> checkedCategories = new ArrayList<>();
    /**
     * The TreeMap keeps enum keys in declaration order, which sets each group's colour index. The
     * callbacks only ever fill the TEAM key.
     */
    SortedMap<BCCategory.BCCategoryType, List<BCCategory>> categoriesByType = new TreeMap<>();
    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b)
    {
        Log.i(LOG_TAG3, "onCreateView()");
        View v = inflater.inflate(R.layout.frag_cats, container, false);

        Bundle args = getArguments();
        Log.i(LOG_TAG3, "b=" + args);
        // Both collections are cleared so a recreated view doesn't start with an earlier selection
        // or grouping before the arguments refill them.
        checkedCategories.clear();
        categoriesByType.clear();
        if (args != null)
        {
            // When arguments exist they must carry fromKey, since each branch calls equals on this
            // value.
            String from = args.getString(BCRevealApp.fromKey);
            if (from.equals(BCRevealApp.siteKey))
            {
                fromSite = true;
                site = (BCSite) args.get(BCRevealApp.fromSiteKey);
                this.subtitle = site.getName();
                Log.i(LOG_TAG3, "calling sites.getCategories()");
                // The categories come back through siteCategoriesCallback, which fills the list
                // and hides the progress view.
                site.getCategories(false, siteCategoriesCallback);
            }
            else if (from.equals(BCRevealApp.teamKey))
            {
                team = (BCTeam) args.get(BCRevealApp.fromTeamKey);
                this.subtitle = team.getName();

                Log.i(LOG_TAG3, "calling team.getCategories()");

                team.getCategories(false, teamCategoriesCallback);
            }
            else
            {
                // Beacon mode also needs a team in the arguments, because both the subtitle and
                // the category load use it.
                if (from.equals(BCRevealApp.beaconKey))
                {
                    beacon = args.getParcelable(BCRevealApp.fromBeaconKey);
                    secondaryBeacon = args.getParcelable(BCRevealApp.fromBeacon2Key);
                    team = args.getParcelable(BCRevealApp.fromTeamKey);
                    this.subtitle = team.getName();
                    Log.i(LOG_TAG3, "calling team.getCategories()");

                    // A "list" selection in the arguments is used as is. Without one, the
                    // selection starts from the beacon's own categories.
                    List<BCCategory> list = args.getParcelableArrayList("list");
                    if (list != null)
                    {
                        checkedCategories.addAll(list);
                    }
                    else
                    {
                        checkedCategories.addAll(Arrays.asList(beacon.getCategories()));
                    }
                    team.getCategories(false, teamCategoriesCallback);
                }
            }
        }

        // clear also empties allItems and visibleItems through CategoryAdapter's override.
        if (adapter != null)
        {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        else
        {
            // getView is overridden, so the resource id passed here is never used to inflate rows.
            adapter = new CategoryAdapter(this.getActivity().getApplicationContext(), R.id.action_page_title);
        }

        // The injected fields such as lv_cats and et_search are only set after this call, so they
        // are used only below it.
        injectViewsWithTitles(v, title, subtitle);

        lv_cats.setAdapter(adapter);
        Log.i(LOG_TAG3, "list_checked.size=" + checkedCategories.size());

        // Every edit reruns the adapter's filter with the whole current text.
        et_search.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                Log.i(LOG_TAG3, "Text[" + s + "]");
                adapter.getFilter().filter(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        return v;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        Log.i(LOG_TAG3, "onCreateOptionsMenu() beacon=" + beacon);

        Log.i(LOG_TAG3, "FROM_SITE=" + fromSite);
        // A site source gets no menu. A team source gets only add, and beacon mode gets cancel,
        // save and add.
        if (!fromSite)
        {
            if (beacon == null)
            {
                inflater.inflate(R.menu.menu_add, menu);
            }
            else
            {
                inflater.inflate(R.menu.menu_cancel_save_add, menu);
            }
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.i(LOG_TAG3, "item=" + item);

        // The keyboard is hidden before any of the branches below navigate away.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);

        // Add opens CatAddEditFragment in add mode with the same source. In beacon mode it also
        // gets both beacons, the team and the current selection.
        if (item.getItemId() == R.id.menuitem_add)
        {
            Fragment f = new CatAddEditFragment();

            Bundle b = new Bundle();
            b.putString(BCRevealApp.modeKey, BCRevealApp.fromValueAddKey);
            if (site != null)
            {
                b.putString(BCRevealApp.fromKey, BCRevealApp.siteKey);
                b.putParcelable(BCRevealApp.fromSiteKey, site);
            }
            else
            {
                if (beacon == null)
                {
                    b.putString(BCRevealApp.fromKey, BCRevealApp.teamKey);
                    b.putParcelable(BCRevealApp.fromTeamKey, team);
                }
                else
                {
                    b.putString(BCRevealApp.fromKey, BCRevealApp.beaconKey);
                    b.putParcelable(BCRevealApp.fromBeaconKey, beacon);
                    b.putParcelable(BCRevealApp.fromBeacon2Key, secondaryBeacon);
                    b.putParcelable(BCRevealApp.fromTeamKey, team);
                }

            }
            // The cast holds because checkedCategories is the ArrayList created with the field.
            b.putParcelableArrayList("list", (ArrayList<? extends Parcelable>) checkedCategories);
            f.setArguments(b);

            ((MainActivity) getActivity()).showFragment(f);
        }
        else if (item.getItemId() == R.id.menuitem_save)
        {
            // Save hands both beacons and the current selection to BeaconEditFragment. The team is
            // passed only when there is no site.
            Fragment f = new BeaconEditFragment();

            Bundle b = new Bundle();
            b.putString(BCRevealApp.modeKey, BCRevealApp.fromValueAddKey);
            if (site != null)
            {
                b.putString(BCRevealApp.fromKey, BCRevealApp.siteKey);
                b.putParcelable(BCRevealApp.fromSiteKey, site);
            }
            else
            {
                if (team != null)
                {
                    b.putString(BCRevealApp.fromKey, BCRevealApp.teamKey);
                    b.putParcelable(BCRevealApp.fromTeamKey, team);
                }
            }
            b.putParcelable(BCRevealApp.fromBeaconKey, beacon);
            b.putParcelable(BCRevealApp.fromBeacon2Key, secondaryBeacon);
            Log.i(LOG_TAG3, "list_checked.size()=" + checkedCategories.size());
            b.putParcelableArrayList("list", (ArrayList<? extends Parcelable>) checkedCategories);
            f.setArguments(b);

            ((MainActivity) getActivity()).showFragmentWithPop(f, false, true);
        }
        else if (item.getItemId() == R.id.menuitem_cancel)
        {
            // Cancel pops the back stack right away; the selection is not passed anywhere.
            getActivity().getFragmentManager().popBackStackImmediate();
        }


        // Every branch falls through to the base class, so the base class decides the return value
        // even for the items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the team category load, used for both the team and the beacon sources.
     */
    private TeamCallbackAdapter teamCategoriesCallback = new TeamCallbackAdapter()
    {
        @Override
        public void onDidLoadCategories(List<BCCategory> _categories)
        {
            Log.i(LOG_TAG3, "_categories=" + _categories.size());
            Log.i(LOG_TAG3, "team.getCategoryCount()=" + team.getCategoryCount());
            Log.i(LOG_TAG3, "team.getCachedCategories()=" + team.getCachedCategories());
            // Results are ignored once the fragment has no activity or the resumed flag is false,
            // since the UI step below needs both.
            if (getActivity() != null && resumed)
            {
                categoriesByType.clear();

                for (BCCategory cat : _categories)
                {
                    int type = cat.getCategoryTypeID();
                    // Only categories with type ID 2 are kept, all under the TEAM key; any others
                    // are dropped. For example, a load of A(2), B(1) and C(2) yields TEAM: [A, C].
                    if (type == 2)
                    {
                        List<BCCategory> list = categoriesByType.get(BCCategory.BCCategoryType.BC_CATEGORY_TYPE_TEAM);
                        if (list == null)
                        {
                            list = new ArrayList<>();
                            categoriesByType.put(BCCategory.BCCategoryType.BC_CATEGORY_TYPE_TEAM, list);
                        }
                        list.add(cat);
                    }
                }
                // Grouping runs where the callback is delivered, but adapter and view changes are
                // posted to the UI thread. The runnable checks the activity and resumed again
                // because either may change before it runs.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() == null || !resumed)
                            return;
                        // The adapter is detached while its items are rebuilt and attached again
                        // once it is full.
                        lv_cats.setAdapter(null);
                        adapter.clear();
                        adapter.notifyDataSetChanged();

                        // index counts items across all groups and i counts groups. Each item gets
                        // its group number as colorIndex and its overall position as extra, so one
                        // TEAM group of three gives colorIndex 0, 0, 0 and extra 0, 1, 2.
                        int index = 0;
                        int i = 0;
                        for (BCCategory.BCCategoryType type : categoriesByType.keySet())
                        {
                            List<BCCategory> list = categoriesByType.get(type);

                            if (list != null)
                            {
                                for (BCCategory cat : list)
                                {
                                    ListItem<BCCategory> ti = new ListItem<>(0, cat);
                                    ti.colorIndex = i;
                                    ti.extra = index;
                                    adapter.addCategoryItem(ti);

                                    index++;
                                }
                            }
                            i++;
                        }

                        lv_cats.setAdapter(adapter);

                        pb.setVisibility(View.GONE);
                        // The options menu is enabled only after a load succeeds, so it doesn't
                        // show while the list is loading.
                        setHasOptionsMenu(true);


                    }
                });
            }
        }

        @Override
        public void onDidFailWithError(BCError error)
        {
            // A failed load is only logged, and the progress view stays visible.
            if (getActivity() != null && resumed)
            {
                Log.i(LOG_TAG3, error.getMessage());
            }
        }
    };

    /**
     * Handles the site category load. It groups categories like the team callback, but rebuilds
     * the adapter without detaching it from the list first.
     */
    private SiteCallbackAdapter siteCategoriesCallback = new SiteCallbackAdapter()
    {
        @Override
        public void onDidLoadCategories(List<BCCategory> _categories)
        {
            Log.i(LOG_TAG3, "site _categories.size()=" + _categories.size());

            if (getActivity() != null && resumed)
            {
                categoriesByType.clear();
                for (BCCategory cat : _categories)
                {
                    int type = cat.getCategoryTypeID();
                    Log.i(LOG_TAG3, "cat.getName()=" + cat.getName() + " type=" + type);
                    // The same rule as the team callback applies: only type ID 2 is kept, under
                    // the TEAM key.
                    if (type == 2)
                    {
                        List<BCCategory> list = categoriesByType.get(BCCategory.BCCategoryType.BC_CATEGORY_TYPE_TEAM);
                        if (list == null)
                        {
                            list = new ArrayList<>();
                            categoriesByType.put(BCCategory.BCCategoryType.BC_CATEGORY_TYPE_TEAM, list);
                        }
                        list.add(cat);
                    }
                }
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() == null || !resumed)
                            return;
                        adapter.clear();
                        adapter.notifyDataSetChanged();

                        int index = 0;
                        int i = 0;
                        for (BCCategory.BCCategoryType type : categoriesByType.keySet())
                        {
                            List<BCCategory> list = categoriesByType.get(type);

                            if (list != null)
                            {
                                for (BCCategory cat : list)
                                {
                                    ListItem<BCCategory> ti = new ListItem<>(0, cat);
                                    ti.colorIndex = i;
                                    ti.extra = index;
                                    adapter.addCategoryItem(ti);

                                    index++;
                                }
                            }
                            i++;
                        }

                        lv_cats.setAdapter(adapter);

                        pb.setVisibility(View.GONE);
                        setHasOptionsMenu(true);
                    }
                });
            }
        }

        @Override
        public void onDidFailWithError(BCError error)
        {
            if (getActivity() != null && resumed)
            {
                Log.i(LOG_TAG3, error.getMessage());
            }
        }
    };

    /**
     * Holds one category row. As an inner class it reads the fragment's beacon, site, team and
     * checkedCategories directly.
     */
    class ViewHolder
    {
        @InjectView(R.id.tv_cat)
        TextView tv_cat;

        @InjectView(R.id.cb_cat)
        CheckBox cb_cat;

        @OnCheckedChanged(R.id.cb_cat)
        void onChecked(boolean checked)
        {
            Log.i(LOG_TAG3, "item.getName()=" + category.getName() + " checked=" + checked);

            if (checked)
            {
                cb_cat.setChecked(true);
                cb_cat.setTag(category);

                // The contains check keeps repeated checks from adding the same category twice.
                if (!checkedCategories.contains(category))
                {
                    checkedCategories.add(category);
                }

            }
            else
            {
                // Unchecking a category that isn't in the selection, as can happen when bind
                // resets a reused row, leaves the list as it was.
                cb_cat.setChecked(false);
                cb_cat.setTag(null);

                if (checkedCategories.contains(category))
                {
                    checkedCategories.remove(category);
                }
            }
            Log.i(LOG_TAG3, "list_checked.size=" + checkedCategories.size());
        }

        @InjectView(R.id.iv_more)
        View iv_more;

        @InjectView(R.id.v_separator)
        View v_separator;

        BCCategory category;

        /**
         * In beacon mode the more-icon is swapped for the checkbox. Otherwise the checkbox keeps
         * the visibility set in the layout.
         */
        public ViewHolder(View view)
        {
            ButterKnife.inject(this, view);
            if (beacon != null)
            {
                iv_more.setVisibility(View.GONE);
                cb_cat.setVisibility(View.VISIBLE);
            }
        }

        public void bind(BCCategory category)
        {
            // The category must be set before the setChecked calls below, because those can fire
            // onChecked, which acts on this field.
            this.category = category;

            tv_cat.setText(this.category.getName());

            // The checkbox is synced with the selection only in beacon mode.
            if (beacon != null)
            {
                if (checkedCategories.contains(category))
                {
                    cb_cat.setChecked(true);
                }
                else
                {
                    cb_cat.setChecked(false);
                }
            }

            v_separator.setVisibility(View.GONE);
        }

        /**
         * In beacon mode a row click toggles the checkbox, which updates the selection through
         * onChecked. Otherwise it opens CatFragment for this category with the same site or team
         * source.
         */
        @OnClick(R.id.rl_row)
        public void rl_row()
        {
            Log.i(LOG_TAG3, "click tv1=" + category.getName());

            if (beacon != null)
            {
                cb_cat.performClick();
                Log.i(LOG_TAG3, "list_checked.size()=" + checkedCategories.size());
            }
            else
            {
                Fragment f = new CatFragment();

                Bundle b = new Bundle();
                b.putParcelable(BCRevealApp.itemKey, category);

                if (site != null)
                {
                    b.putString(BCRevealApp.fromKey, BCRevealApp.siteKey);
                    b.putParcelable(BCRevealApp.fromSiteKey, site);
                }
                else
                {
                    if (team != null)
                    {
                        b.putString(BCRevealApp.fromKey, BCRevealApp.teamKey);
                        b.putParcelable(BCRevealApp.fromTeamKey, team);
                    }
                }

                f.setArguments(b);

                getMainActivity().showFragment(f);
            }
        }
    }

    //Adapter:
    class CategoryAdapter extends ArrayAdapter implements Filterable, PinnedSectionListView.PinnedSectionAdapter
    {
        /**
         * Holds the holder of the row most recently built by getView; each call overwrites it.
         */
        ViewHolder currentHolder;

        /**
         * allItems holds everything loaded, and visibleItems holds the current filter result,
         * which getCount and getView read. The base ArrayAdapter keeps its own copy through
         * super.add.
         */
        List<ListItem<BCCategory>> allItems = new ArrayList<ListItem<BCCategory>>();
        List<ListItem<BCCategory>> visibleItems = new ArrayList<ListItem<BCCategory>>();

        /**
         * add goes through addCategoryItem so that all three lists stay in step.
         */
        @Override
        public void add(Object object)
        {
            addCategoryItem((ListItem) object);
        }
        Filter filter;
        /**
         * Separator colours cycle by colorIndex modulo the array length: with four entries,
         * colorIndex 5 picks index 1.
         */
        private final int[] separatorColors = new int[]{R.color.green_light, R.color.orange_light, R.color.blue_light, R.color.red_light};

        public CategoryAdapter(Context context, int textViewResourceId)
        {
            super(context, textViewResourceId);
        }

        /**
         * All three lists are emptied together so that none keeps stale items.
         */
        @Override
        public void clear()
        {
            allItems.clear();
            visibleItems.clear();
            super.clear();
        }

        List<Boolean> checkedStates;

        public void addCategoryItem(ListItem<BCCategory> cat)
        {
            allItems.add(cat);
            visibleItems.add(cat);
            super.add(cat);
        }

        @Override
        public int getCount()
        {
            // getCount returns 0 when visibleItems is null.
            return visibleItems != null ? visibleItems.size() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v;

            if (checkedStates == null)
            {
                checkedStates = new ArrayList<>();
            }

            ListItem<BCCategory> item = visibleItems.get(position);
            // item type 1 is a section separator, 0 a category entry
            if (item.type == 1)
            {
                // Separator rows are inflated fresh each time and never reuse convertView.
                v = getActivity().getLayoutInflater().inflate(R.layout.row_separator, parent, false);
                v.setBackgroundColor(parent.getResources().getColor(separatorColors[item.colorIndex % separatorColors.length]));
                TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
                tv_title.setText(item.label);

                v.findViewById(R.id.tv_num_badge).setVisibility(View.GONE);
            }
            else
            {
                // A recycled view is reused only if it carries a ViewHolder tag; one without a tag
                // is replaced by a newly inflated row.
                if (convertView == null)
                {
                    v = getActivity().getLayoutInflater().inflate(R.layout.row_cat, parent, false);
                    currentHolder = new ViewHolder(v);
                    v.setTag(currentHolder);
                }
                else
                {
                    currentHolder = (ViewHolder) convertView.getTag();
                    if (currentHolder == null)
                    {
                        Log.i(LOG_TAG3, "holder=" + currentHolder);
                        v = getActivity().getLayoutInflater().inflate(R.layout.row_cat, parent, false);
                        currentHolder = new ViewHolder(v);
                        v.setTag(currentHolder);
                    }
                    else
                    {
                        v = convertView;
                    }
                }

                // Binding runs on every call, so a reused row always shows the category at this
                // position.
                currentHolder.bind(item.value);
            }

            return v;
        }

        @Override
        public int getViewTypeCount()
        {
            // There are two view types: 0 for category rows and 1 for separators.
            return 2;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Positions at or past getCount report type 0. Other positions read the type through
            // the base class's getItem.
            return position >= getCount() ? 0 : ((ListItem) getItem(position)).type;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType)
        {
            // Only separator rows, type 1, stay pinned in the PinnedSectionListView.
            return viewType == 1;
        }

        @Override
        public Filter getFilter()
        {
            // One filter is created on first use and reused for every query.
            if (filter == null)
            {
                filter = new CategoryFilter();
            }
            return filter;
        }

        private class CategoryFilter extends Filter
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                Log.i(LOG_TAG3, "constraint=" + constraint + " constraint.length=" + constraint.length());
                FilterResults results = new FilterResults();

                // An empty constraint restores every loaded item, as a copy of allItems.
                if (constraint != null && constraint.length() != 0)
                {
                    List<ListItem<BCCategory>> filteredList = new ArrayList<>();
                    for (ListItem<BCCategory> p : allItems)
                    {
                        // Only category entries are tested, and separators are always kept. The
                        // name is upper-cased with Locale.US and must start with the upper-cased
                        // constraint, so "ca" matches "Cafe" but not "Arcade".
                        if (p.type == 0)
                        {
                            Log.i(LOG_TAG3, "p.item.toString()=" + p.value.getName());
                            if (p.value.getName().toUpperCase(Locale.US).startsWith(constraint.toString().toUpperCase()))
                            {
                                filteredList.add(p);
                            }
                        }
                        else
                        {
                            filteredList.add(p);
                        }
                    }
                    results.values = filteredList;
                    results.count = filteredList.size();
                }
                else
                {
                    Log.i(LOG_TAG3, "no constraint");
                    results.values = new ArrayList<>(allItems);
                    results.count = allItems.size();
                    Log.i(LOG_TAG3, "constraint=" + constraint + " results.size=" + results.count);
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                Log.i(LOG_TAG3, "results.count=" + results.count);
                // When the result is empty, visibleItems keeps its previous contents and the list
                // is only told that its data is invalid.
                if (results.count == 0)
                {
                    notifyDataSetInvalidated();
                }
                else
                {
                    // Otherwise the filtered list replaces visibleItems, and the ListView redraws
                    // from it.
                    visibleItems = (List<ListItem<BCCategory>>) results.values;
                    notifyDataSetChanged();
                }
            }
        }
    }
}
