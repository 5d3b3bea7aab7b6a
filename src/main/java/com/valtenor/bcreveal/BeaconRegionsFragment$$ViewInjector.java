/*
 * Binds BeaconRegionsFragment's progress view and list, looking the list up under the lv_teams id,
 * and nulls both in reset.
 */
package com.valtenor.bcreveal;

import android.widget.ListView;

import butterknife.ButterKnife;

public class BeaconRegionsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, BeaconRegionsFragment target, Object source) {
    target.pb = finder.findRequiredView(source, R.id.pb, "field 'pb'");
    target.lv_beacon_regions = (ListView) finder.findRequiredView(source, R.id.lv_teams, "field 'lv_beacon_regions'");
  }

  public static void reset(BeaconRegionsFragment target) {
    target.pb = null;
    target.lv_beacon_regions = null;
  }
}
