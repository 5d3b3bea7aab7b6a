/*
 * Binds BeaconRegionFragment's six annotated fields to views found by id in source, and reset
 * nulls them again. Each view is cast to its field's type. findRequiredView fails with the given
 * description when an id is missing, so all six fields are non-null after inject.
 */
package com.valtenor.bcreveal;

import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

public class BeaconRegionFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, BeaconRegionFragment target, Object source) {
    target.tv_header = (TextView) finder.findRequiredView(source, R.id.tv_header, "field 'tv_header'");
    target.tv_prox_uuid = (TextView) finder.findRequiredView(source, R.id.tv_prox_uuid, "field 'tv_prox_uuid'");
    target.ll_major = (LinearLayout) finder.findRequiredView(source, R.id.ll_major, "field 'll_major'");
    target.tv_major = (TextView) finder.findRequiredView(source, R.id.tv_major, "field 'tv_major'");
    target.ll_minor = (LinearLayout) finder.findRequiredView(source, R.id.ll_minor, "field 'll_minor'");
    target.tv_minor = (TextView) finder.findRequiredView(source, R.id.tv_minor, "field 'tv_minor'");
  }

  public static void reset(BeaconRegionFragment target) {
    target.tv_header = null;
    target.tv_prox_uuid = null;
    target.ll_major = null;
    target.tv_major = null;
    target.ll_minor = null;
    target.tv_minor = null;
  }
}
