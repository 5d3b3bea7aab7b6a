/*
 * Shows a sectioned demo list with pinned letter headers, and swaps a numbered placeholder
 * fragment into the layoutToReplace container when one of four buttons is clicked. onCreateView
 * reads the team from the arguments, builds PinnedSectionAdapter, whose constructor fills rows A
 * to Z by itself, and asks the team for its beacons. Each click method builds a SectionFragment
 * that carries a number in its arguments, and SectionFragment reads that number back in its own
 * onCreateView to show it.
 */
package com.valtenor.bcreveal;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.valtenor.bcreveal.utils.PinnedSectionListView;
import com.valtenor.sdk.BCTeam;
import com.valtenor.sdk.BCTeamCallback;

import java.util.Locale;

public class BeaconsFragment extends BaseFragment {
    private static String logTag = "BeaconsFragment";

    String defaultTitle;
    BCTeam team;
    String teamName;

    PinnedSectionAdapter adapter;

    @InjectView(R.id.lv_pinned)
    ListView lv_pinned;

    private BCTeamCallback teamCallback;

    public BeaconsFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(logTag, "onCreate() savedInstanceState" + savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView()");

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.frag_beacons, container, false);

        // team must come from the arguments under BCRevealApp.itemKey, because the getBeacons call
        // below dereferences it.
        Bundle b = getArguments();
        Log.i(logTag, "b=" + b);
        if (b != null) {

            team = (BCTeam) b.get(BCRevealApp.itemKey);
            teamName = team.getName();
        }

        injectViewsWithTitles(rootView, defaultTitle, null);

        // The adapter's contents do not depend on team, since the constructor fills all 26
        // sections before setAdapter. lv_pinned must already be injected from rootView at this
        // point.
        adapter = new PinnedSectionAdapter(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1);
        lv_pinned.setAdapter(adapter);

        // team callback
        team.getBeacons(false, teamCallback);
        return rootView;
    }

    /**
     * Site and status both show section 111, category shows 222 and proximity shows 333. The
     * transaction is not added to the back stack, so Back does not step back to the earlier
     * content of layoutToReplace.
     */
    @OnClick(R.id.b_site)
    public void click_b_site() {
        Log.i(logTag, "click b1");

        // Create new fragment and transaction
        Fragment newFragment = SectionFragment.newInstance(111);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Replace whatever is in the layoutToReplace view with this fragment
        transaction.replace(R.id.layoutToReplace, newFragment);

        // Commit the transaction
        transaction.commit();
    }

    @OnClick(R.id.b_status)
    public void click_b_status() {
        Log.i(logTag, "click b1");

        // Create new fragment and transaction
        Fragment newFragment = SectionFragment.newInstance(111);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Replace whatever is in the layoutToReplace view with this fragment
        transaction.replace(R.id.layoutToReplace, newFragment);

        // Commit the transaction
        transaction.commit();
    }

    @OnClick(R.id.b_category)
    public void click_b_category() {
        Log.i(logTag, "click b1");

        // Create new fragment and transaction
        Fragment newFragment = SectionFragment.newInstance(222);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Replace whatever is in the layoutToReplace view with this fragment
        transaction.replace(R.id.layoutToReplace, newFragment);

        // Commit the transaction
        transaction.commit();
    }

    @OnClick(R.id.b_proximity)
    public void click_b_proximity() {
        Log.i(logTag, "click b1");

        // Create new fragment and transaction
        Fragment newFragment = SectionFragment.newInstance(333);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Replace whatever is in the layoutToReplace view with this fragment
        transaction.replace(R.id.layoutToReplace, newFragment);

        // Commit the transaction
        transaction.commit();
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class SectionFragment extends Fragment {

        /**
         * Set from the arguments when the view is created, and -1 when there are no arguments.
         */
        int sectionNumber;

        public SectionFragment() {
        }

        /**
         * The number travels in the argument bundle under "section_number" rather than as a
         * constructor argument, so it survives the framework recreating the fragment through the
         * empty constructor.
         */
        public static SectionFragment newInstance(int sectionNumber) {
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            TextView textView = (TextView) rootView.findViewById(R.id.section_label);

            Bundle ba = getArguments();
            Log.i(logTag, "ba=" + ba);

            // Reads the key that newInstance wrote, and getInt yields 0 if the bundle lacks it.
            sectionNumber = getArguments() != null ? getArguments().getInt("section_number") : -1;

            Log.i(logTag, "num=" + sectionNumber);
            textView.setText(Integer.toString(sectionNumber));
            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }
    }

    /**
     * One list row, where viewType 1 marks a letter header and 0 an item. sectionIndex is the
     * letter's ordinal and rowIndex is the row's absolute position in the adapter.
     */
    static class ListItem {
        public final int viewType;
        public final String text;
        public int sectionIndex;
        public int rowIndex;

        public ListItem(int viewType, String text) {
            this.viewType = viewType;
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    static class PinnedSectionAdapter extends ArrayAdapter<ListItem> implements PinnedSectionListView.PinnedSectionAdapter {
        private static final int[] colors = new int[]{
                R.color.green_light, R.color.orange_light,
                R.color.blue_light, R.color.red_light
        };

        /**
         * Builds 26 sections, A to Z, each a header followed by a computed number of item rows,
         * with rowIndex counted across headers and items alike. For example, if A gets 3 items,
         * A's header has rowIndex 0, its items 1 to 3, and B's header 4.
         */
        public PinnedSectionAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
            reserveRows(26);
            int total = 0;
            for (int j = 0; j < 26; j++) {
                // view type 1 is a section header, 0 an ordinary row
                final ListItem section = new ListItem(1, String.valueOf((char) ('A' + j)));
                section.sectionIndex = j;
                section.rowIndex = total;
                onRowAdded(section, j);
                add(section);

                total++;
                // j + 1.0f keeps the divisor at 1 or more. The absolute cosine lies in 0..1, so
                // after truncation sectionItemCount falls between 0 and 25, and a section may have
                // no items.
                double ff = Math.abs(Math.cos(54.454272662223076 / (j + 1.0f)));
                int sectionItemCount = (int) (25 * ff);

                for (int i = 0; i < sectionItemCount; i++) {
                    // Item text is the section letter plus the item number, such as "C - 4".
                    final ListItem item = new ListItem(0, section.text.toUpperCase(Locale.ENGLISH) + " - " + i);
                    item.sectionIndex = j;
                    item.rowIndex = total;
                    add(item);
                    total++;
                }
            }
        }

        /**
         * reserveRows and onRowAdded do nothing here. The constructor calls reserveRows once and
         * onRowAdded once per header, which gives a subclass a place to hook in.
         */
        protected void reserveRows(int rows) {
        }

        protected void onRowAdded(ListItem row, int sectionIndex) {
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ArrayAdapter fills in the text. Because getViewTypeCount and getItemViewType keep
            // headers apart from items, a recycled convertView is always of the same type as the
            // row.
            final TextView view = (TextView) super.getView(position, convertView, parent);
            view.setTextColor(Color.DKGRAY);
            view.setTag("" + position);

            ListItem item = getItem(position);

            // Only headers get a background color, cycling by sectionIndex, so sectionIndex 5
            // gives colors[1], orange_light.
            if (item.viewType == 1) {
                view.setBackgroundColor(parent.getResources().getColor(colors[item.sectionIndex % colors.length]));
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).viewType;
        }

        /**
         * Reports header type 1 as the one type to pin.
         */
        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return viewType == 1;
        }
    }
}
