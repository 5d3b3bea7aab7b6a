/*
 * Binds BeaconsFragment's list view and makes four buttons call its click methods, looking each
 * view up in source through the given finder. inject must run once the layout exists and before
 * lv_pinned is used, and reset clears that field again.
 */
package com.valtenor.bcreveal;

import android.widget.ListView;

import butterknife.ButterKnife;

public class BeaconsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.valtenor.bcreveal.BeaconsFragment target, Object source) {
    // findRequiredView fails when the id is absent from source, and the text names the field in
    // that failure.
    target.lv_pinned = (ListView) finder.findRequiredView(source, R.id.lv_pinned, "field 'lv_pinned'");
    // Each anonymous listener captures target and forwards the click to the matching no-argument
    // method.
    finder.<android.view.View>findRequiredView(source, R.id.b_site, "method 'click_b_site'").setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(
            android.view.View clickedView
          ) {
            target.click_b_site();
          }
        });
    finder.<android.view.View>findRequiredView(source, R.id.b_status, "method 'click_b_status'").setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(
            android.view.View clickedView
          ) {
            target.click_b_status();
          }
        });
    finder.<android.view.View>findRequiredView(source, R.id.b_category, "method 'click_b_category'").setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(
            android.view.View clickedView
          ) {
            target.click_b_category();
          }
        });
    finder.<android.view.View>findRequiredView(source, R.id.b_proximity, "method 'click_b_proximity'").setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(
            android.view.View clickedView
          ) {
            target.click_b_proximity();
          }
        });
  }

  /**
   * Only lv_pinned is cleared, because the buttons are not kept in fields and their listeners stay
   * on the views.
   */
  public static void reset(com.valtenor.bcreveal.BeaconsFragment target) {
    target.lv_pinned = null;
  }
}
