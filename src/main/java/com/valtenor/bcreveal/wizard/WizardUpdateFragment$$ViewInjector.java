/*
 * Binds the five views of WizardUpdateFragment from a source by id into its fields, casting each
 * to its widget type, and routes clicks on the start-update button to click_b_start_update; reset
 * nulls the same fields so the views are no longer held once the view is destroyed.
 */
package com.valtenor.bcreveal.wizard;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.valtenor.bcreveal.R;

public class WizardUpdateFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final WizardUpdateFragment target, Object source) {
    View view;
    // Each description names the field being filled, for the error raised when the id is absent;
    // tv_status is read from the tv_update_status id.
    view = finder.findRequiredView(source, R.id.tv_step, "field 'tv_step'");
    target.tv_step = (TextView) view;
    view = finder.findRequiredView(source, R.id.pb_circle, "field 'pb_circle'");
    target.pb_circle = (ProgressBar) view;
    view = finder.findRequiredView(source, R.id.tv_progress, "field 'tv_progress'");
    target.tv_progress = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_update_status, "field 'tv_status'");
    target.tv_status = (TextView) view;
    view = finder.findRequiredView(source, R.id.b_start_update, "field 'b_update' and method 'click_b_start_update'");
    target.b_update = (Button) view;
    // The listener keeps the final target, so each click forwards to that fragment instance.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View view) {
          target.click_b_start_update();
        }
      });
  }

  public static void reset(WizardUpdateFragment target) {
    target.tv_step = null;
    target.pb_circle = null;
    target.tv_progress = null;
    target.tv_status = null;
    target.b_update = null;
  }
}
