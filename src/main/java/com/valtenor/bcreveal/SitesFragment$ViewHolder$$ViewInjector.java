/*
 * Fills a SitesFragment.ViewHolder with the four text views of one site row. inject finds each
 * view by id within source and casts it to TextView, and reset clears the same four fields to
 * null.
 */
package com.valtenor.bcreveal;

import android.widget.TextView;

import butterknife.ButterKnife;

public class SitesFragment$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.valtenor.bcreveal.SitesFragment.ViewHolder target, Object source) {
    // The last argument names the target field, so findRequiredView can say which field it was
    // filling if the id is not found in source.
    target.tv_site_name = (TextView) finder.findRequiredView(source, R.id.tv_site_name, "field 'tv_site_name'");
    target.tv_site_address = (TextView) finder.findRequiredView(source, R.id.tv_site_address, "field 'tv_site_address'");
    target.tv_site_beacons = (TextView) finder.findRequiredView(source, R.id.tv_site_beacons, "field 'tv_site_beacons'");
    target.tv_site_distance = (TextView) finder.findRequiredView(source, R.id.tv_site_distance, "field 'tv_site_distance'");
  }

  public static void reset(com.valtenor.bcreveal.SitesFragment.ViewHolder target) {
    target.tv_site_name = null;
    target.tv_site_address = null;
    target.tv_site_beacons = null;
    target.tv_site_distance = null;
  }
}
