/*
 * Binds WizardRootFragment's previous and next buttons by required-view lookup and attaches click
 * listeners that call click_b_previous and click_b_next on the target. reset nulls both button
 * fields but leaves the listeners on the views.
 */
package com.valtenor.bcreveal.wizard;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.valtenor.bcreveal.R;

public class WizardRootFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final WizardRootFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.b_previous, "field 'b_previous' and method 'click_b_previous'");
    target.b_previous = (Button) view;
    // The listener ignores the clicked view and delegates straight to the fragment's handler.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.click_b_previous();
        }
      });
    view = finder.findRequiredView(source, R.id.b_next, "field 'b_next' and method 'click_b_next'");
    target.b_next = (Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.click_b_next();
        }
      });
  }

  public static void reset(WizardRootFragment target) {
    target.b_previous = null;
    target.b_next = null;
  }
}
