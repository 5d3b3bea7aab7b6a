/*
 * Binds a BeaconRegionAdapter.ViewHolder to its row: tv_region is taken from the view with id
 * tv_cat and v_separator from v_separator, both required; reset sets both back to null.
 */
package com.valtenor.bcreveal.adapters;

import android.widget.TextView;

import butterknife.ButterKnife;

import com.valtenor.bcreveal.R;

public class BeaconRegionAdapter$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final BeaconRegionAdapter.ViewHolder target, Object source) {
    target.tv_region = (TextView) finder.findRequiredView(source, R.id.tv_cat, "field 'tv_region'");
    target.v_separator = finder.findRequiredView(source, R.id.v_separator, "field 'v_separator'");
  }

  public static void reset(BeaconRegionAdapter.ViewHolder target) {
    target.tv_region = null;
    target.v_separator = null;
  }
}
