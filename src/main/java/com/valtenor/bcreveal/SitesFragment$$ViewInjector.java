/*
 * Binds the three views SitesFragment reads from its layout. inject looks each one up by id in
 * source through the Finder, casting where the field is a ListView or TextView, and stores it in
 * the fragment's fields; reset sets those same fields back to null.
 */
package com.valtenor.bcreveal;

import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class SitesFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.valtenor.bcreveal.SitesFragment target, Object source) {
    target.pb = finder.findRequiredView(source, R.id.pb, "field 'pb'");
    target.lv_sites = (ListView) finder.findRequiredView(source, R.id.lv_sites, "field 'lv_sites'");
    target.tv_no_results = (TextView) finder.findRequiredView(source, R.id.tv_no_results, "field 'tv_no_results'");
  }

  public static void reset(com.valtenor.bcreveal.SitesFragment target) {
    target.pb = null;
    target.lv_sites = null;
    target.tv_no_results = null;
  }
}
