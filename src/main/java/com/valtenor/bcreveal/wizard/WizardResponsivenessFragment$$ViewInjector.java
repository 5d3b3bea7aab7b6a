/*
 * Binds WizardResponsivenessFragment's step label, seek bar, position label and two end labels by
 * looking each up as a required view in the source. reset sets all five fields back to null.
 */
package com.valtenor.bcreveal.wizard;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.valtenor.bcreveal.R;

public class WizardResponsivenessFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final WizardResponsivenessFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_step, "field 'tv_step'");
    target.tv_step = (TextView) view;
    view = finder.findRequiredView(source, R.id.seekbar, "field 'seekBar'");
    target.seekBar = (SeekBar) view;
    view = finder.findRequiredView(source, R.id.tv_pos, "field 'tv_pos'");
    target.tv_pos = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_left, "field 'tv_left'");
    target.tv_left = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_right, "field 'tv_right'");
    target.tv_right = (TextView) view;
  }

  /**
   * Leaves every bound field null, so the fragment must be injected again before its seek bar or
   * labels are touched.
   */
  public static void reset(WizardResponsivenessFragment target) {
    target.tv_step = null;
    target.seekBar = null;
    target.tv_pos = null;
    target.tv_left = null;
    target.tv_right = null;
  }
}
