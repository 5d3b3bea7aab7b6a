/*
 * Fills the two text fields of an AppsAdapter.ViewHolder from the views with those ids in the
 * given source, failing when either one is missing; reset sets both back to null.
 */
package com.valtenor.bcreveal.adapters;

import android.widget.TextView;

import butterknife.ButterKnife;

import com.valtenor.bcreveal.R;

public class AppsAdapter$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final AppsAdapter.ViewHolder target, Object source) {
    target.tv_app_name = (TextView) finder.findRequiredView(source, R.id.tv_app_name, "field 'tv_app_name'");
    target.tv_app_os = (TextView) finder.findRequiredView(source, R.id.tv_app_os, "field 'tv_app_os'");
  }

  public static void reset(AppsAdapter.ViewHolder target) {
    target.tv_app_name = null;
    target.tv_app_os = null;
  }
}
