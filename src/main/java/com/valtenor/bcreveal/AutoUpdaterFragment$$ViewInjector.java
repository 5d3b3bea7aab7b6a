/*
 * Binds AutoUpdaterFragment's four view fields by id and wires its two buttons: the
 * cancel-sniffing button calls b_stop_sniffing and the start-update button calls b_start_update.
 * findRequiredView fails with the given description if an id is absent from the source. reset
 * clears only the four fields, and the click listeners stay on their views.
 */
package com.valtenor.bcreveal;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class AutoUpdaterFragment$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, final AutoUpdaterFragment target, Object source)
  {
    target.pb = finder.findRequiredView(source, R.id.pb, "field 'pb'");
    target.ll_top = finder.findRequiredView(source, R.id.ll_top, "field 'll_top'");
    target.tv_update_status = ((TextView)finder.findRequiredView(source, R.id.tv_update_status, "field 'tv_update_status'"));
    target.lv_scheduler = ((ListView)finder.findRequiredView(source, R.id.lv_scheduler, "field 'lv_scheduler'"));
    // One local variable is reused for both buttons, and each listener captures target, not the
    // view.
    View view = finder.findRequiredView(source, R.id.b_cancel_sniffing, "method 'b_stop_sniffing'");
    view.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        target.b_stop_sniffing();
      }
    });
    view = finder.findRequiredView(source, R.id.b_start_update, "method 'b_start_update'");
    view.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        target.b_start_update();
      }
    });
  }
  
  public static void reset(AutoUpdaterFragment target)
  {
    target.pb = null;
    target.ll_top = null;
    target.tv_update_status = null;
    target.lv_scheduler = null;
  }
}
