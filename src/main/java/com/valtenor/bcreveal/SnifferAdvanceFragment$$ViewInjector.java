/*
 * Binds the ranged-beacon ListView and the ProgressBar of SnifferAdvanceFragment by id from source
 * and casts them to their types; reset clears both fields to null.
 */
package com.valtenor.bcreveal;

import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

public class SnifferAdvanceFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.valtenor.bcreveal.SnifferAdvanceFragment target, Object source) {
    target.lv_ranged_beacons = (ListView) finder.findRequiredView(source, R.id.lv_ranged_beacons, "field 'lv_ranged_beacons'");
    target.pb = (ProgressBar) finder.findRequiredView(source, R.id.pb, "field 'pb'");
  }

  public static void reset(com.valtenor.bcreveal.SnifferAdvanceFragment target) {
    target.lv_ranged_beacons = null;
    target.pb = null;
  }
}
