/*
 * Binds BeaconsFragmentSimple's progress bar, list and four grouping buttons from source, and
 * makes each button's click call the matching method on target. reset nulls all six bound fields.
 */
package com.valtenor.bcreveal;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

public class BeaconsFragmentSimple$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.valtenor.bcreveal.BeaconsFragmentSimple target, Object source) {
    // findRequiredView fails when an id is missing and names the field in its message, so the
    // layout must contain all six ids.
    target.progressBar = finder.findRequiredView(source, R.id.pb, "field 'pb'");
    target.lv_pinned = (ListView) finder.findRequiredView(source, R.id.lv_pinned, "field 'lv_pinned'");
    View view;
    // The same view serves as both field and click source, so it is looked up once and cast to
    // TextView for the field.
    view = finder.findRequiredView(source, R.id.b_site, "field 'b_site' and method 'click_b_site'");
    target.b_site = (android.widget.TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View clickedView
        ) {
          target.click_b_site();
        }
      });
    view = finder.findRequiredView(source, R.id.b_mode, "field 'b_mode' and method 'click_b_mode'");
    target.b_mode = (android.widget.TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View clickedView
        ) {
          target.click_b_mode();
        }
      });
    view = finder.findRequiredView(source, R.id.b_status, "field 'b_status' and method 'click_b_status'");
    target.b_status = (android.widget.TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View clickedView
        ) {
          target.click_b_status();
        }
      });
    view = finder.findRequiredView(source, R.id.b_category, "field 'b_category' and method 'click_b_category'");
    target.b_category = (android.widget.TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View clickedView
        ) {
          target.click_b_category();
        }
      });
  }

  /**
   * Only the fields are nulled, and the listeners stay set on the views themselves.
   */
  public static void reset(com.valtenor.bcreveal.BeaconsFragmentSimple target) {
    target.progressBar = null;
    target.lv_pinned = null;
    target.b_site = null;
    target.b_mode = null;
    target.b_status = null;
    target.b_category = null;
  }
}
