/*
 * Binds the fragment's search field, category list and progress view from a view tree through the
 * ButterKnife finder, which requires each id to be present. reset nulls the same three fields so
 * the fragment stops holding the views.
 */
package com.valtenor.bcreveal;

import butterknife.ButterKnife;

public class CatsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.valtenor.bcreveal.CatsFragment target, Object source) {
    target.et_search = (android.widget.EditText) finder.findRequiredView(source, R.id.et_search, "field 'et_search'");
    target.lv_cats = (android.widget.ListView) finder.findRequiredView(source, R.id.lv_cats, "field 'lv_cats'");
    target.pb = (android.view.View) finder.findRequiredView(source, R.id.pb, "field 'pb'");
  }

  public static void reset(com.valtenor.bcreveal.CatsFragment target) {
    target.et_search = null;
    target.lv_cats = null;
    target.pb = null;
  }
}
