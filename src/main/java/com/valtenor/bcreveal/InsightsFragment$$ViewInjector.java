/*
 * Binds InsightsFragment's progress view, five text views and XY plot to the views with matching
 * ids in the given source. findRequiredView fails if an id is missing rather than leaving a field
 * null. reset sets all seven fields back to null, so the fragment no longer refers to those views.
 */
package com.valtenor.bcreveal;

import android.widget.TextView;

import butterknife.ButterKnife;

import com.androidplot.xy.XYPlot;

// Generated code from Butter Knife. Do not modify!
public class InsightsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final InsightsFragment target, Object source) {
    target.pb = finder.findRequiredView(source, R.id.pb, "field 'pb'");
    target.tv_visits = (TextView) finder.findRequiredView(source, R.id.tv_visits, "field 'tv_visits'");
    target.tv_visitors = (TextView) finder.findRequiredView(source, R.id.tv_visitors, "field 'tv_visitors'");
    target.tv_hours_in_site = (TextView) finder.findRequiredView(source, R.id.tv_hours_in_site, "field 'tv_hours_in_site'");
    target.tv_min = (TextView) finder.findRequiredView(source, R.id.tv_min, "field 'tv_min'");
    target.tv_heard = (TextView) finder.findRequiredView(source, R.id.tv_heard, "field 'tv_heard'");
    target.plot = (XYPlot) finder.findRequiredView(source, R.id.plot, "field 'plot'");
  }

  public static void reset(InsightsFragment target) {
    target.pb = null;
    target.tv_visits = null;
    target.tv_visitors = null;
    target.tv_hours_in_site = null;
    target.tv_min = null;
    target.tv_heard = null;
    target.plot = null;
  }
}
