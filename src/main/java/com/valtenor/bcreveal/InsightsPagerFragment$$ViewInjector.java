/*
 * Binds InsightsPagerFragment's ViewPager field to the view with id vp in the source, and reset
 * sets that field back to null.
 */
package com.valtenor.bcreveal;

import android.support.v4.view.ViewPager;

import butterknife.ButterKnife;

// Generated code from Butter Knife. Do not modify!
public class InsightsPagerFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final InsightsPagerFragment target, Object source) {
    target.vp = (ViewPager) finder.findRequiredView(source, R.id.vp, "field 'vp'");
  }

  public static void reset(InsightsPagerFragment target) {
    target.vp = null;
  }
}
