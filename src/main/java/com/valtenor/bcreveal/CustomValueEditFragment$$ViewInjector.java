/*
 * Binds CustomValueEditFragment's key field, value field and delete button to the views with
 * matching ids in the source, and makes a click on that button call the fragment's b_delete
 * method. findRequiredView fails if an id is absent, so no field is ever left null. reset clears
 * all three fields again.
 */
package com.valtenor.bcreveal;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

// Generated code from Butter Knife. Do not modify!
public class CustomValueEditFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final CustomValueEditFragment target, Object source) {
    target.et_key = (EditText) finder.findRequiredView(source, R.id.et_key, "field 'et_key'");
    target.et_value = (EditText) finder.findRequiredView(source, R.id.et_value, "field 'et_value'");
    View view;
    view = finder.findRequiredView(source, R.id.b_delete, "field 'b_delete' and method 'b_delete'");
    target.b_delete = view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View v
        ) {
          target.b_delete();
        }
      });
  }

  public static void reset(CustomValueEditFragment target) {
    target.et_key = null;
    target.et_value = null;
    target.b_delete = null;
  }
}
