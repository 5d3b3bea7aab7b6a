/*
 * Binds RegionFragment's two TextView fields from the inflated layout through the Finder, and
 * reset sets both back to null.
 */
package com.valtenor.bcreveal;

import android.widget.TextView;

import butterknife.ButterKnife;

public class RegionFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, com.valtenor.bcreveal.RegionFragment target, Object source) {
    target.tv_header = (TextView) finder.findRequiredView(source, R.id.tv_header, "field 'tv_header'");
    target.tv_prox_uuid = (TextView) finder.findRequiredView(source, R.id.tv_prox_uuid, "field 'tv_prox_uuid'");
  }

  public static void reset(com.valtenor.bcreveal.RegionFragment target) {
    target.tv_header = null;
    target.tv_prox_uuid = null;
  }
}
