/*
 * Binds the two views TeamsFragment needs from an inflated layout into its fields, with each
 * lookup required, and sets both fields back to null on reset.
 */
package com.valtenor.bcreveal;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

public class TeamsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, TeamsFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pb, "field 'pb'");
    target.pb = view;
    view = finder.findRequiredView(source, R.id.lv_teams, "field 'lv_teams'");
    target.lv_teams = (ListView) view;
  }

  public static void reset(TeamsFragment target) {
    target.pb = null;
    target.lv_teams = null;
  }
}
