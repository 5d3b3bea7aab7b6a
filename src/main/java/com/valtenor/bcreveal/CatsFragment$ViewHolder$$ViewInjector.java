/*
 * Wires one category row into its holder. inject looks up the label, checkbox, more-icon and
 * separator by id, forwards checkbox state changes to the holder's onChecked, and sends clicks on
 * the whole row to rl_row. reset nulls the four view fields.
 */
package com.valtenor.bcreveal;

import butterknife.ButterKnife;

public class CatsFragment$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.valtenor.bcreveal.CatsFragment.ViewHolder target, Object source) {
    target.tv_cat = (android.widget.TextView) finder.findRequiredView(source, R.id.tv_cat, "field 'tv_cat'");
    android.view.View view;
    view = (android.view.View) finder.findRequiredView(source, R.id.cb_cat, "field 'cb_cat' and method 'onChecked'");
    target.cb_cat = (android.widget.CheckBox) view;
    ((android.widget.CompoundButton) view).setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(
        android.widget.CompoundButton button,
        boolean checked
      ) {
        target.onChecked(checked);
      }
    });
    target.iv_more = (android.view.View) finder.findRequiredView(source, R.id.iv_more, "field 'iv_more'");
    target.v_separator = (android.view.View) finder.findRequiredView(source, R.id.v_separator, "field 'v_separator'");
    // The row container is looked up only to attach the click listener and no field keeps it, so
    // reset has nothing to clear for it.
    view = (android.view.View) finder.findRequiredView(source, R.id.rl_row, "method 'rl_row'");
    view.setOnClickListener(new android.view.View.OnClickListener() {
      @Override public void onClick(
        android.view.View clicked
      ) {
        target.rl_row();
      }
    });
  }

  public static void reset(com.valtenor.bcreveal.CatsFragment.ViewHolder target) {
    target.tv_cat = null;
    target.cb_cat = null;
    target.iv_more = null;
    target.v_separator = null;
  }
}
