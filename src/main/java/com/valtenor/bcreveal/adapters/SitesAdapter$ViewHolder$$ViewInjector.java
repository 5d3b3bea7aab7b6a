/*
 * Looks up the four text views of a SitesAdapter.ViewHolder by id in the source view: name,
 * address, beacon count and distance. Each view is required, so a missing one makes the injection
 * fail; reset sets all four back to null.
 */
package com.valtenor.bcreveal.adapters;

import android.widget.TextView;

import butterknife.ButterKnife;

import com.valtenor.bcreveal.R;

public class SitesAdapter$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SitesAdapter.ViewHolder target, Object source) {
    target.tv_site_name = (TextView) finder.findRequiredView(source, R.id.tv_site_name, "field 'tv_site_name'");
    target.tv_site_address = (TextView) finder.findRequiredView(source, R.id.tv_site_address, "field 'tv_site_address'");
    target.tv_site_beacons = (TextView) finder.findRequiredView(source, R.id.tv_site_beacons, "field 'tv_site_beacons'");
    target.tv_site_distance = (TextView) finder.findRequiredView(source, R.id.tv_site_distance, "field 'tv_site_distance'");
  }

  public static void reset(SitesAdapter.ViewHolder target) {
    target.tv_site_name = null;
    target.tv_site_address = null;
    target.tv_site_beacons = null;
    target.tv_site_distance = null;
  }
}
