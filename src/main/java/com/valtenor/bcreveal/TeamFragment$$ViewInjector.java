/*
 * Wires a TeamFragment to its layout. inject looks up each required view in source through the
 * ButterKnife finder. It stores the text views and the owner arrow in the fragment's fields and
 * attaches click listeners that forward to the fragment's row handlers. reset nulls those same
 * fields so the fragment no longer holds the views. inject must run after the layout exists, and
 * reset undoes only the field assignments, not the listeners.
 */
package com.valtenor.bcreveal;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class TeamFragment$$ViewInjector {
  /**
   * source is the object the finder searches for each id. findRequiredView fails when an id is
   * absent, and the third argument names the field or method in that failure.
   */
  public static void inject(ButterKnife.Finder finder, final com.valtenor.bcreveal.TeamFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_header, "field 'tv_header'");
    target.tv_header = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_owner, "field 'tv_owner'");
    target.tv_owner = (TextView) view;
    // Stored as a plain View with no cast, matching the field's declared type, so any widget can
    // sit behind this id.
    view = finder.findRequiredView(source, R.id.iv_owner_more, "field 'iv_owner_more'");
    target.iv_owner_more = view;
    view = finder.findRequiredView(source, R.id.tv_role, "field 'tv_role'");
    target.tv_role = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_created, "field 'tv_created'");
    target.tv_created = (TextView) view;
    // The layout id says regions in the plural, but the field and its description string use
    // tv_beacon_region_badge.
    view = finder.findRequiredView(source, R.id.tv_beacon_regions_badge, "field 'tv_beacon_region_badge'");
    target.tv_beacon_region_badge = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_beacons_badge, "field 'tv_beacons_badge'");
    target.tv_beacons_badge = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_sites_badge, "field 'tv_sites_badge'");
    target.tv_sites_badge = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_apps_badge, "field 'tv_apps_badge'");
    target.tv_apps_badge = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_tm_badge, "field 'tv_tm_badge'");
    target.tv_tm_badge = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_cat_badge, "field 'tv_cat_badge'");
    target.tv_cat_badge = (TextView) view;
    // Click targets are looked up only to attach listeners and get no field, so reset has nothing
    // to clear for them.
    view = finder.findRequiredView(source, R.id.rl_owner, "method 'rl_owner'");
    // Each listener ignores the clicked view and calls the matching no-argument handler on the
    // target captured as final.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View v
        ) {
          target.rl_owner();
        }
      });
    view = finder.findRequiredView(source, R.id.rl_sites, "method 'rl_sites'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View v
        ) {
          target.rl_sites();
        }
      });
    view = finder.findRequiredView(source, R.id.rl_apps, "method 'rl_apps'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View v
        ) {
          target.rl_apps();
        }
      });
    view = finder.findRequiredView(source, R.id.rl_beacon_regions, "method 'rl_beacon_regions'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View v
        ) {
          target.rl_beacon_regions();
        }
      });
    view = finder.findRequiredView(source, R.id.rl_beacons, "method 'rl_beacons'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View v
        ) {
          target.rl_beacons();
        }
      });
    view = finder.findRequiredView(source, R.id.rl_tm, "method 'rl_tm'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View v
        ) {
          target.rl_tm();
        }
      });
    view = finder.findRequiredView(source, R.id.rl_cat, "method 'rl_cat'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View v
        ) {
          target.rl_cat();
        }
      });
    view = finder.findRequiredView(source, R.id.rl_insights, "method 'rl_insights'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View v
        ) {
          target.rl_insights();
        }
      });
  }

  /**
   * Clears the same eleven fields that inject assigned. The click listeners set by inject stay on
   * their views.
   */
  public static void reset(com.valtenor.bcreveal.TeamFragment target) {
    target.tv_header = null;
    target.tv_owner = null;
    target.iv_owner_more = null;
    target.tv_role = null;
    target.tv_created = null;
    target.tv_beacon_region_badge = null;
    target.tv_beacons_badge = null;
    target.tv_sites_badge = null;
    target.tv_apps_badge = null;
    target.tv_tm_badge = null;
    target.tv_cat_badge = null;
  }
}
