/*
 * Binds the views of a BeaconHealthFragment. inject looks up each view id in source through the
 * ButterKnife finder, casts it to the field's widget type and stores it in the target's
 * package-private fields. It also wires the update and edit buttons' clicks to the fragment's
 * handlers. reset undoes the field assignments, so it belongs after inject once the views are no
 * longer in use.
 */
package com.valtenor.bcreveal;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class BeaconHealthFragment$$ViewInjector {
  /**
   * A missing id makes findRequiredView fail with the quoted description, which names the field
   * (and for buttons the handler). A view of the wrong widget type fails at the cast instead. pb
   * needs no cast because its field is a plain View.
   */
  public static void inject(ButterKnife.Finder finder, final BeaconHealthFragment target, Object source) {
    target.pb = finder.findRequiredView(source, R.id.pb, "field 'pb'");
    target.iv_bc_logo = (ImageView) finder.findRequiredView(source, R.id.iv_bc_logo, "field 'iv_bc_logo'");
    target.tv_name = (TextView) finder.findRequiredView(source, R.id.tv_name, "field 'tv_name'");
    target.tv_serial = (TextView) finder.findRequiredView(source, R.id.tv_serial, "field 'tv_serial'");
    target.tv_battery = (TextView) finder.findRequiredView(source, R.id.tv_battery, "field 'tv_battery'");
    target.tv_mode = (TextView) finder.findRequiredView(source, R.id.tv_mode, "field 'tv_mode'");
    target.tv_model_number = (TextView) finder.findRequiredView(source, R.id.tv_model_number, "field 'tv_model_number'");
    target.tv_site_name = (TextView) finder.findRequiredView(source, R.id.tv_site_name, "field 'tv_site_name'");
    target.tv_loudness = (TextView) finder.findRequiredView(source, R.id.tv_loudness, "field 'tv_loudness'");
    target.tv_target_speed = (TextView) finder.findRequiredView(source, R.id.tv_target_speed, "field 'tv_target_speed'");
    target.tv_current_ver = (TextView) finder.findRequiredView(source, R.id.tv_current_ver, "field 'tv_current_ver'");
    target.tv_pending_ver = (TextView) finder.findRequiredView(source, R.id.tv_pending_ver, "field 'tv_pending_ver'");
    View view;
    // One looked-up view serves both the field and the listener. The anonymous listener captures
    // the final target, so each click runs click_b_update on the fragment instance passed here.
    view = finder.findRequiredView(source, R.id.b_update, "field 'b_update' and method 'click_b_update'");
    target.b_update = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View p0) {
          target.click_b_update();
        }
      });
    view = finder.findRequiredView(source, R.id.b_edit, "field 'b_edit' and method 'click_b_edit'");
    target.b_edit = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View p0) {
          target.click_b_edit();
        }
      });
  }

  /**
   * Clears all fourteen view fields that inject set; the click listeners stay attached to the
   * views themselves.
   */
  public static void reset(BeaconHealthFragment target) {
    target.pb = null;
    target.iv_bc_logo = null;
    target.tv_name = null;
    target.tv_serial = null;
    target.tv_battery = null;
    target.tv_mode = null;
    target.tv_model_number = null;
    target.tv_site_name = null;
    target.tv_loudness = null;
    target.tv_target_speed = null;
    target.tv_current_ver = null;
    target.tv_pending_ver = null;
    target.b_update = null;
    target.b_edit = null;
  }
}
