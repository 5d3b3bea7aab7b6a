/*
 * Binds the teammates list and the progress view into a TeammatesFragment by id, failing through
 * the finder when either is absent. reset sets both fields back to null.
 */
package com.valtenor.bcreveal;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

public class TeammatesFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.valtenor.bcreveal.TeammatesFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.lv_teammates, "field 'lv_teammates'");
    target.lv_teammates = (ListView) view;
    view = finder.findRequiredView(source, R.id.pb, "field 'pb'");
    target.pb = view;
  }

  public static void reset(com.valtenor.bcreveal.TeammatesFragment target) {
    target.lv_teammates = null;
    target.pb = null;
  }
}
