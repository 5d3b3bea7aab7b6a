/*
 * Connects CatAddEditFragment's annotated fields and handlers to the views of an inflated layout.
 * inject looks up each id in source through the finder, stores the view in the target's field and
 * attaches listeners that call back into the target. reset sets the same five fields back to null
 * so the fragment no longer holds those views.
 */
package com.valtenor.bcreveal;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

public class CatAddEditFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final CatAddEditFragment target, Object source) {
    // Each lookup passes the id plus a description naming the field and any bound method, for use
    // when the view cannot be found.
    target.pb = finder.findRequiredView(source, R.id.pb, "field 'pb'");
    View view;
    view = finder.findRequiredView(source, R.id.et_name, "field 'et_name' and method 'onTextChanged'");
    target.et_name = (EditText) view;
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onTextChanged(s);
      }
      @Override public void afterTextChanged(Editable s) {
      }
    });
    view = finder.findRequiredView(source, R.id.rl_customvalues, "field 'rl_customvalues' and method 'rl_customvalues'");
    target.rl_customvalues = view;
    // The click listener ignores the clicked view and calls the target method, which opens the
    // custom value editor with no value selected.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.rl_customvalues();
        }
      });
    target.ll_customvalues = (LinearLayout) finder.findRequiredView(source, R.id.ll_customvalues, "field 'll_customvalues'");
    view = finder.findRequiredView(source, R.id.b_delete, "field 'b_delete' and method 'b_delete'");
    target.b_delete = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.b_delete();
        }
      });
  }

  public static void reset(CatAddEditFragment target) {
    target.pb = null;
    target.et_name = null;
    target.rl_customvalues = null;
    target.ll_customvalues = null;
    target.b_delete = null;
  }
}
