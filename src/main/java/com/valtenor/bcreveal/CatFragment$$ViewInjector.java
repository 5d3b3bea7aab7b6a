/*
 * Binds CatFragment's four view fields from source by id, casting two to TextView and one to
 * LinearLayout; reset sets the same four fields back to null.
 */
package com.valtenor.bcreveal;

import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

public class CatFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, CatFragment target, Object source) {
    // The header label and its divider are bound so CatFragment can hide both when a category has
    // no custom values.
    target.tv_header_cv = (TextView) finder.findRequiredView(source, R.id.tv_header_cv, "field 'tv_header_cv'");
    target.v_header_cv = finder.findRequiredView(source, R.id.v_header_cv, "field 'v_header_cv'");
    target.tv_cat_name = (TextView) finder.findRequiredView(source, R.id.tv_cat_name, "field 'tv_cat_name'");
    target.rl_custemvalues = (LinearLayout) finder.findRequiredView(source, R.id.rl_custemvalues, "field 'rl_custemvalues'");
  }

  public static void reset(CatFragment target) {
    target.tv_header_cv = null;
    target.v_header_cv = null;
    target.tv_cat_name = null;
    target.rl_custemvalues = null;
  }
}
