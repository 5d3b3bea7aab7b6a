/*
 * Binds UpdateFragment's status text, progress text, progress views and start button from a
 * layout, and sends the button's clicks to the fragment's b_update method. reset nulls every bound
 * field; the click listener stays attached to the button view itself.
 */
package com.valtenor.bcreveal;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

public class UpdateFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final UpdateFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_update_status, "field 'tv_status'");
    target.tv_status = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_progress, "field 'tv_progress'");
    target.tv_progress = (TextView) view;
    view = finder.findRequiredView(source, R.id.pb, "field 'pb'");
    target.pb = view;
    view = finder.findRequiredView(source, R.id.b_start_update, "field 'b_update' and method 'b_update'");
    target.b_update = (Button) view;
    // The listener holds the target fragment, so clicks reach its b_update method for as long as
    // this view exists.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.b_update();
        }
      });
    view = finder.findRequiredView(source, R.id.pb_circle, "field 'pb_circle'");
    target.pb_circle = (ProgressBar) view;
  }

  public static void reset(UpdateFragment target) {
    target.tv_status = null;
    target.tv_progress = null;
    target.pb = null;
    target.b_update = null;
    target.pb_circle = null;
  }
}
