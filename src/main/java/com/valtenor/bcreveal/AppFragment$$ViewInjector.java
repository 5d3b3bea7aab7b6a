/*
 * Binds the read-only app detail views to fields of an AppFragment. inject looks up each id in
 * source and stores the views, then sends clicks on the token text to copyAppToken and clicks on
 * the show button to b_show. reset nulls the eight stored fields.
 */
package com.valtenor.bcreveal;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

// Generated code from Butter Knife. Do not modify!
public class AppFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final AppFragment target, Object source) {
    target.pb = (ProgressBar) finder.findRequiredView(source, R.id.pb, "field 'pb'");
    target.tv_app_name = (TextView) finder.findRequiredView(source, R.id.tv_app_name, "field 'tv_app_name'");
    target.tv_platform = (TextView) finder.findRequiredView(source, R.id.tv_platform, "field 'tv_platform'");
    View view;
    // The token text is both a field and a click target, so one lookup serves both.
    view = finder.findRequiredView(source, R.id.tv_app_token, "field 'tv_app_token' and method 'copyAppToken'");
    target.tv_app_token = (TextView) view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(
        View p0
      ) {
        target.copyAppToken();
      }
    });
    // The package row and its separator are kept as plain Views so the fragment can hide them
    // together.
    target.rl_pkgname = finder.findRequiredView(source, R.id.rl_pkgname, "field 'rl_pkgname'");
    target.tv_pkgname = (TextView) finder.findRequiredView(source, R.id.tv_pkgname, "field 'tv_pkgname'");
    target.v_pkgname_seperator = finder.findRequiredView(source, R.id.v_pkgname_seperator, "field 'v_pkgname_seperator'");
    view = finder.findRequiredView(source, R.id.b_show, "field 'b_show' and method 'b_show'");
    target.b_show = view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(
        View p0
      ) {
        target.b_show();
      }
    });
  }

  public static void reset(AppFragment target) {
    target.pb = null;
    target.tv_app_name = null;
    target.tv_platform = null;
    target.tv_app_token = null;
    target.rl_pkgname = null;
    target.tv_pkgname = null;
    target.v_pkgname_seperator = null;
    target.b_show = null;
  }
}
