/*
 * Binds InviteFragment's email field and contributor switch by resource id. findRequiredView
 * fails, naming the field label, when an id is absent, and reset nulls both references.
 */
package com.valtenor.bcreveal;

import android.widget.EditText;
import android.widget.Switch;

import butterknife.ButterKnife;

public class InviteFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final InviteFragment target, Object source) {
    target.et_email = ((EditText) finder.findRequiredView(source, R.id.et_email, "field 'et_email'"));
    target.sw_contributor = ((Switch) finder.findRequiredView(source, R.id.sw_contributor, "field 'sw_contributor'"));
  }

  public static void reset(InviteFragment target) {
    target.et_email = null;
    target.sw_contributor = null;
  }
}
