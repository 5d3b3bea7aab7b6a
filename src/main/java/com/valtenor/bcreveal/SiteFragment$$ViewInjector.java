/*
 * Binds seven TextView fields of SiteFragment and makes three rows clickable. Each row's listener
 * calls a fragment method: rl_address, click_beacons or rl_cat. The rows are looked up only to
 * attach listeners and are not stored on the fragment. reset therefore clears just the seven text
 * fields.
 */
package com.valtenor.bcreveal;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class SiteFragment$$ViewInjector {
  /**
   * final so the anonymous listeners can capture target.
   */
  public static void inject(ButterKnife.Finder finder, final com.valtenor.bcreveal.SiteFragment target, Object source) {
    View view;
    target.tv_site_name = (TextView) finder.findRequiredView(source, R.id.tv_site_name, "field 'tv_site_name'");
    target.tv_access = (TextView) finder.findRequiredView(source, R.id.tv_access, "field 'tv_access'");
    target.tv_site_address = (TextView) finder.findRequiredView(source, R.id.tv_site_address, "field 'tv_site_address'");
    target.tv_created = (TextView) finder.findRequiredView(source, R.id.tv_created, "field 'tv_created'");
    target.tv_greeting = (TextView) finder.findRequiredView(source, R.id.tv_greeting, "field 'tv_greeting'");
    target.tv_beacons_badge = (TextView) finder.findRequiredView(source, R.id.tv_beacons_badge, "field 'tv_beacons_badge'");
    target.tv_cat_badge = (TextView) finder.findRequiredView(source, R.id.tv_cat_badge, "field 'tv_cat_badge'");
    // The description mentions only a method because this row has no field binding.
    view = finder.findRequiredView(source, R.id.rl_address, "method 'rl_address'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.rl_address();
        }
      });
    // The beacons row calls click_beacons, not a method named after its id.
    view = finder.findRequiredView(source, R.id.rl_beacons, "method 'click_beacons'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.click_beacons();
        }
      });
    // The category row calls rl_cat, which itself ignores clicks until categories have loaded.
    view = finder.findRequiredView(source, R.id.rl_cat, "method 'rl_cat'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.rl_cat();
        }
      });
  }

  /**
   * The three rows are absent here because inject never assigned them to fields.
   */
  public static void reset(com.valtenor.bcreveal.SiteFragment target) {
    target.tv_site_name = null;
    target.tv_access = null;
    target.tv_site_address = null;
    target.tv_created = null;
    target.tv_greeting = null;
    target.tv_beacons_badge = null;
    target.tv_cat_badge = null;
  }
}
