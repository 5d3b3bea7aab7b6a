/*
 * Binds InvitesFragment's progress view and list view by resource id, failing with the field label
 * when either is missing; reset clears both.
 */
package com.valtenor.bcreveal;

import android.widget.ListView;

import butterknife.ButterKnife;

public class InvitesFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final InvitesFragment target, Object source) {
    target.pb = finder.findRequiredView(source, R.id.pb, "field 'pb'");
    target.lv = ((ListView) finder.findRequiredView(source, R.id.lv, "field 'lv'"));
  }

  public static void reset(InvitesFragment target) {
    target.pb = null;
    target.lv = null;
  }
}
