/*
 * Binds VersionFragment's fifteen views (a progress view, a content container, the iBeacon group
 * and the detail text views) from an inflated layout, casting the text fields to TextView, and
 * nulls all fifteen in reset.
 */
package com.valtenor.bcreveal;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class VersionFragment$$ViewInjector {
  /**
   * Every lookup is required, so a layout missing any of these ids fails here rather than leaving
   * a null field to fail later; the string names the field in that failure.
   */
  public static void inject(ButterKnife.Finder finder, VersionFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pb, "field 'pb'");
    target.pb = view;
    view = finder.findRequiredView(source, R.id.sv_content, "field 'sv_content'");
    // sv_content and ll_ibeacon stay plain View because the fragment only changes their
    // visibility.
    target.sv_content = view;
    view = finder.findRequiredView(source, R.id.tv_version, "field 'tv_version'");
    target.tv_version = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_mode, "field 'tv_mode'");
    target.tv_mode = (TextView) view;
    view = finder.findRequiredView(source, R.id.ll_ibeacon, "field 'll_ibeacon'");
    target.ll_ibeacon = view;
    view = finder.findRequiredView(source, R.id.tv_region, "field 'tv_region'");
    target.tv_region = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_uuid, "field 'tv_uuid'");
    target.tv_uuid = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_major, "field 'tv_major'");
    target.tv_major = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_minor, "field 'tv_minor'");
    target.tv_minor = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_duration, "field 'tv_duration'");
    target.tv_duration = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_speed, "field 'tv_speed'");
    target.tv_speed = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_loudness, "field 'tv_loudness'");
    target.tv_loudness = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_power, "field 'tv_power'");
    target.tv_power = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_firmware, "field 'tv_firmware'");
    target.tv_firmware = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_confirmed, "field 'tv_confirmed'");
    target.tv_confirmed = (TextView) view;
  }

  /**
   * Releases the views of the old layout; any field added to inject needs a matching line here.
   */
  public static void reset(VersionFragment target) {
    target.pb = null;
    target.sv_content = null;
    target.tv_version = null;
    target.tv_mode = null;
    target.ll_ibeacon = null;
    target.tv_region = null;
    target.tv_uuid = null;
    target.tv_major = null;
    target.tv_minor = null;
    target.tv_duration = null;
    target.tv_speed = null;
    target.tv_loudness = null;
    target.tv_power = null;
    target.tv_firmware = null;
    target.tv_confirmed = null;
  }
}
