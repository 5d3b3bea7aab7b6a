/*
 * Binds the fifteen views of one beacon row to a ViewHolder inside AutoUpdaterFragment, and reset
 * nulls each of them again. Each lookup uses findRequiredView, so a row layout missing any of
 * these ids fails with the field's description instead of leaving the field null.
 */
package com.valtenor.bcreveal;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class AutoUpdaterFragment$ViewHolder$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, AutoUpdaterFragment.ViewHolder target, Object source)
  {
    target.tv_beacon_name = ((TextView)finder.findRequiredView(source, R.id.tv_beacon_name, "field 'tv_beacon_name'"));
    target.tv_major = ((TextView)finder.findRequiredView(source, R.id.tv_major, "field 'tv_major'"));
    target.tv_minor = ((TextView)finder.findRequiredView(source, R.id.tv_minor, "field 'tv_minor'"));
    target.tv_mode = ((TextView)finder.findRequiredView(source, R.id.tv_mode, "field 'tv_mode'"));
    target.tv_signal = ((TextView)finder.findRequiredView(source, R.id.tv_signal, "field 'tv_signal'"));
    target.tv_distance = ((TextView)finder.findRequiredView(source, R.id.tv_distance, "field 'tv_distance'"));
    target.tv_proximity = ((TextView)finder.findRequiredView(source, R.id.tv_proximity, "field 'tv_proximity'"));
    target.tv_cats = ((TextView)finder.findRequiredView(source, R.id.tv_cats, "field 'tv_cats'"));
    target.iv_bc_logo = ((ImageView)finder.findRequiredView(source, R.id.iv_bc_logo, "field 'iv_bc_logo'"));
    target.tv_beacon_sn = ((TextView)finder.findRequiredView(source, R.id.tv_beacon_sn, "field 'tv_beacon_sn'"));
    target.tv_model = ((TextView)finder.findRequiredView(source, R.id.tv_model, "field 'tv_model'"));
    target.tv_firmware = ((TextView)finder.findRequiredView(source, R.id.tv_firmware, "field 'tv_firmware'"));
    target.iv_more = ((ImageView)finder.findRequiredView(source, R.id.iv_more, "field 'iv_more'"));
    // iv_category and pb_circle are declared as plain View, so no cast is applied; bind only
    // changes their visibility.
    target.iv_category = finder.findRequiredView(source, R.id.iv_category, "field 'iv_category'");
    target.pb_circle = finder.findRequiredView(source, R.id.pb_circle, "field 'pb_circle'");
  }
  
  /**
   * Clears every field that inject sets, so the holder keeps no row views afterwards.
   */
  public static void reset(AutoUpdaterFragment.ViewHolder target)
  {
    target.tv_beacon_name = null;
    target.tv_major = null;
    target.tv_minor = null;
    target.tv_mode = null;
    target.tv_signal = null;
    target.tv_distance = null;
    target.tv_proximity = null;
    target.tv_cats = null;
    target.iv_bc_logo = null;
    target.tv_beacon_sn = null;
    target.tv_model = null;
    target.tv_firmware = null;
    target.iv_more = null;
    target.iv_category = null;
    target.pb_circle = null;
  }
}
