/*
 * Hosts a pager of insight pages for one team and lets the user choose the period length those
 * pages request. The chosen period is kept in the static field period, which onCreate resets to a
 * day and which each InsightsFragment reads when it loads. Choosing a period through
 * PeriodDialogFragment, or pressing the reload item, calls setupPager. That installs a fresh
 * adapter, so the pages are created again and request their data anew. The adapter gives each page
 * its own parcel copy of the team.
 */
package com.valtenor.bcreveal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import butterknife.InjectView;

import com.valtenor.sdk.BCInsights;
import com.valtenor.sdk.BCTeam;

public class InsightsPagerFragment extends BaseFragment {

    private static String TAG = "InsightsPagerFragment";
    @InjectView(R.id.vp) ViewPager vp;
    /**
     * Static so that InsightsFragment pages can read it without a reference to this fragment. It
     * is shared by every instance.
     */
    static BCInsights.BCInsightsPeriod period;

    String periodName;
    Bundle b;
    BCTeam team;
    String mTitle = "Insights";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Only the team under itemKey is read from the arguments. It stays null without arguments,
        // and getItem needs it.
        b = this.getArguments();
        Log.i(TAG, "b=" + b);
        if (b != null) {
            team = b.getParcelable(BCRevealApp.itemKey);
        }
        // Runs on every creation, so a period chosen earlier is replaced by a day whenever this
        // fragment is created again.
        period = BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_DAY;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreateView()");
        final View view = inflater.inflate(R.layout.frag_insights_pager, container, false);
        // periodName is taken once here and passed with the title. It is not updated when the
        // period changes later.
        periodName = period.getDisplayName();
        injectViewsWithTitles(view, mTitle, periodName);
        // Keeps one page on each side of the current one alive. Pages further away are destroyed,
        // with their state kept by the adapter.
        vp.setOffscreenPageLimit(1);
        setupPager();


        return view;
    }

    /**
     * A new adapter makes the pager drop its pages and ask for new ones. So this both starts the
     * pager and reloads it after a reload or a period change.
     */
    private void setupPager() {
        vp.setAdapter(new InsightsPagerAdapter(getChildFragmentManager()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_insights, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.i(TAG, "item=" + item);

        if(item.getItemId() == R.id.menuitem_period)
        {
            // The dialog gets this fragment as its target, and its OK button uses that target to
            // rebuild the pager.
            InsightsPagerFragment.PeriodDialogFragment dialog = InsightsPagerFragment.PeriodDialogFragment.newInstance(R.string.period_title, this);
            dialog.show(getFragmentManager(), "dialog");
        }
        else if(item.getItemId() == R.id.menuitem_reload)
        {
            Log.i(TAG, "reload");
            setupPager();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pages are created only through getItem, both at first and when a destroyed page is scrolled
     * back into range.
     */
    public class InsightsPagerAdapter extends FragmentStatePagerAdapter
    {

        public InsightsPagerAdapter(final FragmentManager fm)
        {
            super(fm);

        }

        @Override
        public Fragment getItem(int i)
        {
            Log.i(TAG, "getItem i=" + i);
            // Every page asks for 30 periods; i becomes the page's pos. Each page asks with a
            // team of its own, since a team keeps one callback at a time.
            Parcel parcel = Parcel.obtain();
            // The parcel is written, rewound to position 0 and read back into a new BCTeam, then
            // recycled. Without the rewind, reading would start at the end of the written data.
            team.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            BCTeam pageTeam = BCTeam.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            return InsightsFragment.newInstance(i, pageTeam, 30);
        }

        @Override
        // This is what controls how many fragments we get from the adapter, and how many pages will appear in the ViewPager
        public int getCount()
        {
            // Fixed at 100 pages regardless of team or data.
            return 100;
        }
    }

    public static class PeriodDialogFragment extends DialogFragment {
        InsightsPagerFragment parentFragment;

        /**
         * title is a string resource id kept in the arguments. parentFragment is stored on the
         * instance and also set as the target fragment with request code 0.
         */
        public static InsightsPagerFragment.PeriodDialogFragment newInstance(int title, final InsightsPagerFragment parentFragment) {
            InsightsPagerFragment.PeriodDialogFragment frag = new InsightsPagerFragment.PeriodDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", title);
            frag.setArguments(args);
            frag.parentFragment = parentFragment;
            frag.setTargetFragment(parentFragment, 0);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt("title");

            final View dv = getActivity().getLayoutInflater().inflate(R.layout.dialog_period, null);
            final RadioGroup rg = ((RadioGroup) dv.findViewById(R.id.rg_period));

            // The listener only logs each change. The selection is read when OK is pressed, so
            // switching radio buttons changes nothing until then.
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    Log.i(TAG, "cid=" + checkedId);
                    switch (checkedId) {
                        case R.id.rb_day:
                            Log.i(TAG, "day");
                            break;
                        case R.id.rb_week:
                            Log.i(TAG, "week");
                            break;
                        case R.id.rb_month:
                            Log.i(TAG, "month");
                            break;
                        case R.id.rb_year:
                            Log.i(TAG, "year");
                            break;
                        default:
                            break;
                    }
                }
            });

            return new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_drawer)
                    .setTitle(title)
                    .setView(dv)
                    .setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int whichButton) {
                                    // With nothing checked the id is -1, which falls to default
                                    // and gives a day, as any unexpected id does.
                                    switch (rg.getCheckedRadioButtonId()) {
                                        case R.id.rb_day:
                                            period = BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_DAY;
                                            break;
                                        case R.id.rb_week:
                                            period = BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_WEEK;
                                            break;
                                        case R.id.rb_month:
                                            period = BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_MONTH;
                                            break;
                                        case R.id.rb_year:
                                            period = BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_YEAR;
                                            break;
                                        default:
                                            period = BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_DAY;
                                            break;
                                    }
                                    Log.i(TAG, "period=" + period);
                                    // Sets the subtitle directly, then rebuilds the pager through
                                    // the target fragment so the pages reload with the new period.
                                    getActivity().getActionBar().setSubtitle(period.getDisplayName());
                                    ((InsightsPagerFragment) getTargetFragment()).setupPager();
                                }
                            }
                    )
                    .setNegativeButton(R.string.alert_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                // Cancel leaves period and the pager unchanged; the dialog just
                                // closes.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }
                    )
                    .create();
        }
    }
}
