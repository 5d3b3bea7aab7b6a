/*
 * Binds BeaconMoveFragment's annotated fields to views found by id and wires its click and
 * checked-change handlers. inject looks up each view in source, casts it to the field's type and
 * stores it on the target. The two selector rows forward clicks to the fragment's rl_sel_site and
 * rl_sel_team methods, and the switch forwards its changes to b_keep. reset nulls the same six
 * fields so the fragment keeps no views after teardown.
 */
package com.valtenor.bcreveal;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife;

public class BeaconMoveFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final BeaconMoveFragment target, Object source) {
    // findRequiredView fails with the given description when the id is missing from source, so
    // every field here is non-null once inject returns.
    target.pb = finder.findRequiredView(source, R.id.pb, "field 'pb'");
    target.tv_team_name = (TextView) finder.findRequiredView(source, R.id.tv_team_name, "field 'tv_team_name'");
    target.tv_site_name = (TextView) finder.findRequiredView(source, R.id.tv_site_name, "field 'tv_site_name'");
    View view;
    view = finder.findRequiredView(source, R.id.rl_sel_site, "field 'rl_sel_site' and method 'rl_sel_site'");
    target.rl_sel_site = view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View clicked
        ) {
          target.rl_sel_site();
        }
      });
    view = finder.findRequiredView(source, R.id.rl_sel_team, "field 'rl_sel_team' and method 'rl_sel_team'");
    target.rl_sel_team = view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View clicked
        ) {
          target.rl_sel_team();
        }
      });
    view = finder.findRequiredView(source, R.id.b_keep, "field 'b_keep' and method 'b_keep'");
    target.b_keep = (Switch) view;
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(
          android.widget.CompoundButton button,
          boolean isChecked
        ) {
          target.b_keep(button, isChecked);
        }
      });
  }

  public static void reset(BeaconMoveFragment target) {
    target.pb = null;
    target.tv_team_name = null;
    target.tv_site_name = null;
    target.rl_sel_site = null;
    target.rl_sel_team = null;
    target.b_keep = null;
  }
}
