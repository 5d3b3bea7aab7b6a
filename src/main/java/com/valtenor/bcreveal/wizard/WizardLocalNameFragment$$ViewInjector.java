/*
 * Binds WizardLocalNameFragment's step label and name field by looking each up as a required view
 * in the given source. reset sets both fields back to null.
 */
package com.valtenor.bcreveal.wizard;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.valtenor.bcreveal.R;

public class WizardLocalNameFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final WizardLocalNameFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_step, "field 'tv_step'");
    target.tv_step = (TextView) view;
    view = finder.findRequiredView(source, R.id.et_name, "field 'et_name'");
    target.et_name = (EditText) view;
  }

  public static void reset(WizardLocalNameFragment target) {
    target.tv_step = null;
    target.et_name = null;
  }
}
