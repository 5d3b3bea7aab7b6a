/*
 * Shows one page of team insights. It requests a number of periods ending now for the team in its
 * arguments, then fills five text views with totals and plots visitors per period. The request
 * starts in onViewCreated, after onCreateView has bound the views and read team, range and pos.
 * The period length comes from InsightsPagerFragment's static period, so a page uses whatever was
 * set there when it loads. Results arrive through teamInsightsListener and are applied on the UI
 * thread, where a Redrawer is started for the plot; onDestroyView finishes it.
 */
package com.valtenor.bcreveal;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.androidplot.Plot;
import com.androidplot.util.Redrawer;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.valtenor.bcreveal.utils.TeamCallbackAdapter;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCInsights;
import com.valtenor.sdk.BCPeriodicInsights;
import com.valtenor.sdk.BCTeam;
import com.valtenor.sdk.BCTeamInsights;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;

public class InsightsFragment extends BaseFragment {

    /**
     * Must be present in the arguments, since loadInsights calls into it directly.
     */
    BCTeam team;
    @InjectView(R.id.pb) View pb;
    @InjectView(R.id.plot) XYPlot plot;
    @InjectView(R.id.tv_visits) TextView tv_visits;
    @InjectView(R.id.tv_visitors) TextView tv_visitors;
    @InjectView(R.id.tv_hours_in_site) TextView tv_hours_in_site;
    @InjectView(R.id.tv_min) TextView tv_min;
    @InjectView(R.id.tv_heard) TextView tv_heard;

    /**
     * range is the number of periods requested; pos is the pager index.
     */
    int range, pos;
    private static String TAG = "InsightsFragment";
    /**
     * Created for each result that is drawn. It is finished before a replacement is made and in
     * onDestroyView, so at most one runs per fragment.
     */
    private Redrawer redrawer;

    /**
     * pos and range are stored as ints and team as a Parcelable. onCreateView reads them back
     * under the same keys.
     */
    static InsightsFragment newInstance(int pos, BCTeam team, int range) {

        InsightsFragment f = new InsightsFragment();
        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        args.putParcelable(BCRevealApp.itemKey, team);
        args.putInt("range", range);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onDestroy()
    {
        Log.i(TAG, "onDestroy() pos=" + pos);
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        // The null check covers a view destroyed before any result arrived. Nulling the field
        // keeps a later callback from finishing an already finished Redrawer.
        if (redrawer != null) {
            redrawer.finish();
            redrawer = null;
        }
        super.onDestroyView();
    }



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView()");
        //Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.frag_insights, container, false);
        injectViews(view);

        Bundle b = this.getArguments();
        Log.i(TAG, "b=" + b);
        // Without arguments, team stays null and range and pos stay 0.
        if (b != null) {
            team = (BCTeam) b.get(BCRevealApp.itemKey);
            Log.i(TAG, "team=" + team);
            Log.i(TAG, "InsightsPagerFragment.period=" + InsightsPagerFragment.period);
            range = b.getInt("range");
            pos = b.getInt("pos");
            Log.i(TAG, "range=" + range);
            Log.i(TAG, "pos=" + pos);
        }

        return view;
    }

    /**
     Called  the view has been created.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The request is made only once the view exists, so the listener can write into bound
        // views.
        loadInsights(team, range);
    }

    /**
     * Each call makes a new request. pos plays no part in it, so pages differ only in when they
     * load.
     */
    private void loadInsights(BCTeam _team, int numPeriods){

        Log.i(TAG, "pb=" + pb);
        Log.i(TAG, "_team=" + _team);
        // Periods are requested in the period chosen in the pager, ending now.
        _team.getTeamInsightsForEndDate(new Date(), InsightsPagerFragment.period, numPeriods, teamInsightsListener);
    }

    private TeamCallbackAdapter teamInsightsListener = new TeamCallbackAdapter() {
        @Override
        public void onDidLoadTeamInsights(BCTeamInsights teamInsights) {
            // getActivity is checked before posting and again inside the Runnable, because the
            // fragment can detach between the two. resumed must also be true when the update runs,
            // or it is dropped.
            if (getActivity() != null) {
                Log.i(TAG, "team.getTeamInsights()=" + teamInsights);
                final BCTeamInsights insights = teamInsights;
                Log.i(TAG, "teamInsights.getTotalNumOfVisitors()=" + teamInsights.getTotalNumOfVisitors());
                Log.i(TAG, "teamInsights.getPeriodicInsights().length=" + teamInsights.getPeriodicInsights().length);

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (getActivity() == null || !resumed)
                            return;
                        Log.i(TAG, "here");
                        tv_visits.setText(Integer.toString(insights.getTotalNumOfVisits()));
                        tv_min.setText(Double.toString(insights.getAverageDurationOfVisits()));
                        tv_visitors.setText(Integer.toString(insights.getTotalNumOfVisitors()));
                        tv_hours_in_site.setText(Double.toString(insights.getTotalDurationOfVisits()));
                        tv_heard.setText(Double.toString(insights.getTotalDurationOfVisits()));

                        plot.setTitle(InsightsPagerFragment.period.getDisplayName());
                        plot.getGraphWidget().setDomainValueFormat(new DecimalFormat("0"));
                        plot.getGraphWidget().setRangeValueFormat(new DecimalFormat("0"));


                        plot.getGraphWidget().setDomainValueFormat(new DecimalFormat("0"));

                        // Each period's visitor count becomes one y value. Y_VALS_ONLY makes the
                        // index the x value, so counts 4, 0, 7 plot at x 0, 1, 2.
                        BCPeriodicInsights[] ins = insights.getPeriodicInsights();
                        Log.i(TAG, "ins.length=" + ins.length);

                        Number[] ya = new Number[ins.length];
                        int yLimit = 0;
                        for (int t = 0; t < ins.length; t++) {
                            int yy = ins[t].getNumberOfVisitors();
                            if (yy > yLimit) yLimit = yy;
                            Log.i(TAG, "i=" + t + " yy=" + yy);
                            ya[t] = yy;
                        }
                        // create our XYPlot series using the data elements:
                        SimpleXYSeries series1 = new SimpleXYSeries(
                                Arrays.asList(ya), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "a");

                        plot.addSeries(series1, new LineAndPointFormatter( getResources().getColor(R.color.yellow), null, null, null));
                        // Any earlier Redrawer is finished first. The new one is built stopped
                        // (false) and started explicitly on the next line.
                        if (redrawer != null)
                            redrawer.finish();
                        redrawer = new Redrawer(
                                Arrays.asList(new Plot[]{plot}),
                                100, false);
                        redrawer.start();
                    }
                });
            }
        }

        @Override
        public void onDidFailWithError(BCError error) {
            // Failures are only logged; the text views and plot keep whatever they showed before.
            Log.i(TAG, error.getMessage());
        }
    };
}
