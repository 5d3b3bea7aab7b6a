/*
 * Binds the views of the beacon-details layout to BeaconFragment's fields and wires four clickable
 * rows to its handler methods. inject looks up each id in the source through the ButterKnife
 * finder, casts the result where the field type is narrower than View, and stores it on the
 * target. reset sets the same 33 fields back to null. The fields hold views only between inject
 * and reset, and inject needs a source whose view hierarchy already contains every listed id.
 */
package com.valtenor.bcreveal;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

public class BeaconFragment$$ViewInjector {
  /**
   * Each findRequiredView call names its binding in the last argument, so the finder can report
   * which field or method had no matching id. A view of the wrong type in the layout shows up
   * instead as a ClassCastException at the cast. target is final because the four anonymous
   * listeners capture it and call back into it on every click.
   */
  public static void inject(ButterKnife.Finder finder, final com.valtenor.bcreveal.BeaconFragment target, Object source) {
    target.tv_version = (TextView) finder.findRequiredView(source, R.id.tv_version, "field 'tv_version'");
    target.tv_pending_version = (TextView) finder.findRequiredView(source, R.id.tv_pending_version, "field 'tv_pending_version'");
    target.tv_name = (TextView) finder.findRequiredView(source, R.id.tv_name, "field 'tv_name'");
    target.tv_mode = (TextView) finder.findRequiredView(source, R.id.tv_mode, "field 'tv_mode'");
    // ll_ibeacon, ll_eddystone, tv_header_cat and the two container fields are typed as plain View
    // and need no cast, since the fragment only changes their visibility.
    target.ll_ibeacon = finder.findRequiredView(source, R.id.ll_ibeacon, "field 'll_ibeacon'");
    target.ll_eddystone = finder.findRequiredView(source, R.id.ll_eddystone, "field 'll_eddystone'");
    target.tv_eddy_namespace = (TextView) finder.findRequiredView(source, R.id.tv_eddy_namespace, "field 'tv_eddy_namespace'");
    target.tv_eddy_uid = (TextView) finder.findRequiredView(source, R.id.tv_eddy_uid, "field 'tv_eddy_uid'");
    target.tv_eddy_instance = (TextView) finder.findRequiredView(source, R.id.tv_eddy_instance, "field 'tv_eddy_instance'");
    target.tv_eddy_url = (TextView) finder.findRequiredView(source, R.id.tv_eddy_url, "field 'tv_eddy_url'");
    target.tv_region = (TextView) finder.findRequiredView(source, R.id.tv_region, "field 'tv_region'");
    target.tv_uuid = (TextView) finder.findRequiredView(source, R.id.tv_uuid, "field 'tv_uuid'");
    target.tv_major = (TextView) finder.findRequiredView(source, R.id.tv_major, "field 'tv_major'");
    target.tv_minor = (TextView) finder.findRequiredView(source, R.id.tv_minor, "field 'tv_minor'");
    target.tv_duration = (TextView) finder.findRequiredView(source, R.id.tv_duration, "field 'tv_duration'");
    target.tv_speed = (TextView) finder.findRequiredView(source, R.id.tv_speed, "field 'tv_speed'");
    target.tv_loudness = (TextView) finder.findRequiredView(source, R.id.tv_loudness, "field 'tv_loudness'");
    target.tv_power = (TextView) finder.findRequiredView(source, R.id.tv_power, "field 'tv_power'");
    target.tv_header_cat = finder.findRequiredView(source, R.id.tv_header_cat, "field 'tv_header_cat'");
    // rl_cats and rl_custemvalues are cast to ViewGroup because the fragment appends inflated rows
    // to them with addView.
    target.rl_cats = (ViewGroup) finder.findRequiredView(source, R.id.rl_cats, "field 'rl_cats'");
    target.tv_header_cv = finder.findRequiredView(source, R.id.tv_header_cv, "field 'tv_header_cv'");
    target.ll_cat_container = finder.findRequiredView(source, R.id.ll_cat_container, "field 'll_cat_container'");
    target.ll_cv_container = finder.findRequiredView(source, R.id.ll_cv_container, "field 'll_cv_container'");
    target.rl_custemvalues = (ViewGroup) finder.findRequiredView(source, R.id.rl_custemvalues, "field 'rl_custemvalues'");
    target.tv_battery = (TextView) finder.findRequiredView(source, R.id.tv_battery, "field 'tv_battery'");
    target.tv_battery_percent = (TextView) finder.findRequiredView(source, R.id.tv_battery_percent, "field 'tv_battery_percent'");
    target.tv_bluetooth = (TextView) finder.findRequiredView(source, R.id.tv_bluetooth, "field 'tv_bluetooth'");
    target.tv_serial = (TextView) finder.findRequiredView(source, R.id.tv_serial, "field 'tv_serial'");
    target.tv_model = (TextView) finder.findRequiredView(source, R.id.tv_model, "field 'tv_model'");
    target.tv_firmware = (TextView) finder.findRequiredView(source, R.id.tv_firmware, "field 'tv_firmware'");
    target.tv_site = (TextView) finder.findRequiredView(source, R.id.tv_site, "field 'tv_site'");
    target.tv_map = (TextView) finder.findRequiredView(source, R.id.tv_map, "field 'tv_map'");
    target.tv_message = (TextView) finder.findRequiredView(source, R.id.tv_message, "field 'tv_message'");
    // The listener ignores the clicked view and calls the matching no-argument method on target;
    // rl_pending_version, rl_updates and rl_advanced follow the same pattern. These four rows have
    // no fields, so they are looked up only to attach the listener.
    finder.<View>findRequiredView(source, R.id.rl_version, "method 'rl_version'").setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View view
        ) {
          target.rl_version();
        }
      });
    finder.<View>findRequiredView(source, R.id.rl_pending_version, "method 'rl_pending_version'").setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View view
        ) {
          target.rl_pending_version();
        }
      });
    finder.<View>findRequiredView(source, R.id.rl_updates, "method 'rl_updates'").setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View view
        ) {
          target.rl_updates();
        }
      });
    finder.<View>findRequiredView(source, R.id.rl_advanced, "method 'rl_advanced'").setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View view
        ) {
          target.rl_advanced();
        }
      });
  }

  /**
   * Clears only the field references. The click listeners set by inject stay on their views and
   * keep their reference to target.
   */
  public static void reset(com.valtenor.bcreveal.BeaconFragment target) {
    target.tv_version = null;
    target.tv_pending_version = null;
    target.tv_name = null;
    target.tv_mode = null;
    target.ll_ibeacon = null;
    target.ll_eddystone = null;
    target.tv_eddy_namespace = null;
    target.tv_eddy_uid = null;
    target.tv_eddy_instance = null;
    target.tv_eddy_url = null;
    target.tv_region = null;
    target.tv_uuid = null;
    target.tv_major = null;
    target.tv_minor = null;
    target.tv_duration = null;
    target.tv_speed = null;
    target.tv_loudness = null;
    target.tv_power = null;
    target.tv_header_cat = null;
    target.rl_cats = null;
    target.tv_header_cv = null;
    target.ll_cat_container = null;
    target.ll_cv_container = null;
    target.rl_custemvalues = null;
    target.tv_battery = null;
    target.tv_battery_percent = null;
    target.tv_bluetooth = null;
    target.tv_serial = null;
    target.tv_model = null;
    target.tv_firmware = null;
    target.tv_site = null;
    target.tv_map = null;
    target.tv_message = null;
  }
}
