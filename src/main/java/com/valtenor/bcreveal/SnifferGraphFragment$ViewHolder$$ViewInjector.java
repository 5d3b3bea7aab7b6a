/*
 * Fills each field of a SnifferGraphFragment.ViewHolder with the view found by resource id in the
 * given source, one row's text views plus its XYPlot. reset nulls the same fields.
 */
package com.valtenor.bcreveal;

import butterknife.ButterKnife;

public class SnifferGraphFragment$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.valtenor.bcreveal.SnifferGraphFragment.ViewHolder target, Object source) {
    target.tv_beacon_name = (android.widget.TextView) finder.findRequiredView(source, R.id.tv_beacon_name, "field 'tv_beacon_name'");
    target.tv_major = (android.widget.TextView) finder.findRequiredView(source, R.id.tv_major, "field 'tv_major'");
    target.tv_minor = (android.widget.TextView) finder.findRequiredView(source, R.id.tv_minor, "field 'tv_minor'");
    target.tv_mode = (android.widget.TextView) finder.findRequiredView(source, R.id.tv_mode, "field 'tv_mode'");
    target.tv_signal = (android.widget.TextView) finder.findRequiredView(source, R.id.tv_signal, "field 'tv_signal'");
    target.tv_distance = (android.widget.TextView) finder.findRequiredView(source, R.id.tv_distance, "field 'tv_distance'");
    target.tv_proximity = (android.widget.TextView) finder.findRequiredView(source, R.id.tv_proximity, "field 'tv_proximity'");
    target.tv_cats = (android.widget.TextView) finder.findRequiredView(source, R.id.tv_cats, "field 'tv_cats'");
    target.tv_count = (android.widget.TextView) finder.findRequiredView(source, R.id.tv_count, "field 'tv_count'");
    // The plot is cast to XYPlot rather than TextView, because ViewHolder draws each beacon's
    // signal history into it.
    target.plot = (com.androidplot.xy.XYPlot) finder.findRequiredView(source, R.id.plot, "field 'plot'");
  }

  /**
   * Clears exactly the ten fields that inject set, leaving the holder with no view references.
   */
  public static void reset(com.valtenor.bcreveal.SnifferGraphFragment.ViewHolder target) {
    target.tv_beacon_name = null;
    target.tv_major = null;
    target.tv_minor = null;
    target.tv_mode = null;
    target.tv_signal = null;
    target.tv_distance = null;
    target.tv_proximity = null;
    target.tv_cats = null;
    target.tv_count = null;
    target.plot = null;
  }
}
