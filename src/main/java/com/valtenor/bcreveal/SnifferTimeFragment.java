/*
 * Shows one plot that a Redrawer repaints on a timer while micro-location updates run.
 * onCreateView inflates the layout, injects the plot, and calls configurePlot to set the axes and
 * start the Redrawer; it then starts updates with locationCallback. onDestroyView finishes the
 * Redrawer before the view is destroyed and stops updates with the same callback.
 */
package com.valtenor.bcreveal;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.InjectView;

import com.androidplot.Plot;
import com.androidplot.util.Redrawer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.XYPlot;
import com.valtenor.sdk.BCMicroLocationManager;
import com.valtenor.sdk.BCMicroLocationManagerCallback;

import java.text.DecimalFormat;
import java.util.Arrays;

public class SnifferTimeFragment extends BaseFragment {
    private static String logTag = SnifferTimeFragment.class.getSimpleName();
    @InjectView(R.id.plot)     XYPlot plot;

    String pageTitle;

    private BCMicroLocationManagerCallback locationCallback;

    private Redrawer redrawer;

    private void configurePlot() {
        // Domain labels are painted transparent, so they are hidden while the axis still has its
        // ticks.
        plot.getGraphWidget().getDomainLabelPaint().setColor(Color.TRANSPARENT);
        plot.getGraphWidget().setDomainValueFormat(new DecimalFormat("0"));
        plot.getGraphWidget().setRangeValueFormat(new DecimalFormat("0"));
        // The range starts at -95..-55 in AUTO mode, so it can rescale to the data, while the
        // domain is fixed at 0..300.
        plot.setRangeBoundaries(-95, -55, BoundaryMode.AUTO);
        plot.setDomainBoundaries(0, 300, BoundaryMode.FIXED);
        plot.getRangeLabelWidget().pack();
        // The Redrawer repaints the plot at up to 100 refreshes per second; false means it does
        // not start by itself, which is why start() follows.
        redrawer = new Redrawer(Arrays.asList(new Plot[]{plot}), 100, false);
        redrawer.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(logTag, "onCreate()");
        // allow menu items, present on this fragment
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        Log.i(logTag, "onResume()");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(logTag, "onCreateView()");
        View v = inflater.inflate(R.layout.frag_sniffer_time, container, false);
        injectViewsWithTitles(v, pageTitle, null);

        configurePlot();

        BCMicroLocationManager.getInstance().startUpdatingMicroLocation(locationCallback);

        return v;
    }

    @Override
    public void onDestroyView() {
        Log.i(logTag, "onDestroyView()");
        // Stops the timed redraws before the plot's view is torn down; setting the field to null
        // makes a later onDestroyView skip finish.
        if (redrawer != null) {
            redrawer.finish();
            redrawer = null;
        }
        super.onDestroyView();

        BCMicroLocationManager.getInstance().stopUpdatingMicroLocation(locationCallback);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reload is only logged here; the item is still passed on to super.
        if (item.getItemId() == R.id.action_reload) { Log.i(logTag, "action_reload");
        }
        return super.onOptionsItemSelected(item);
    }

}
