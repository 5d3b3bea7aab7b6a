/*
 * Looks up each of SnifferGraphFragment's required views by resource id through the ButterKnife
 * finder and casts it into the matching field. For the four toggle buttons it also attaches a
 * click listener that calls the fragment's handler of the same name. inject must run before any of
 * these fields or handlers are used, and reset undoes it.
 */
package com.valtenor.bcreveal;

import android.view.View;

import butterknife.ButterKnife;

public class SnifferGraphFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.valtenor.bcreveal.SnifferGraphFragment target, Object source) {
    // pb is stored as a plain View, so it needs no cast; the description string passed with each
    // id names the field, and for the buttons the method, that depends on it.
    target.pb = finder.findRequiredView(source, R.id.pb, "field 'pb'");
    target.lv_sniffer = (android.widget.ListView) finder.findRequiredView(source, R.id.lv_sniffer, "field 'lv_sniffer'");
    View view;
    view = finder.findRequiredView(source, R.id.b_site, "field 'b_site' and method 'b_site'");
    target.b_site = (android.widget.TextView) view;
    // The anonymous listener captures the final target, so each click calls b_site() on the same
    // fragment instance that was injected.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.b_site();
        }
      });
    view = finder.findRequiredView(source, R.id.b_mode, "field 'b_mode' and method 'b_mode'");
    target.b_mode = (android.widget.TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.b_mode();
        }
      });
    view = finder.findRequiredView(source, R.id.b_proximity, "field 'b_proximity' and method 'b_proximity'");
    target.b_proximity = (android.widget.TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.b_proximity();
        }
      });
    view = finder.findRequiredView(source, R.id.b_updates, "field 'b_updates' and method 'b_updates'");
    target.b_updates = (android.widget.TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.b_updates();
        }
      });
  }

  /**
   * Nulls every field that inject assigned, so the fragment no longer holds the views; the click
   * listeners stay on the views themselves.
   */
  public static void reset(com.valtenor.bcreveal.SnifferGraphFragment target) {
    target.pb = null;
    target.lv_sniffer = null;
    target.b_site = null;
    target.b_mode = null;
    target.b_proximity = null;
    target.b_updates = null;
  }
}
