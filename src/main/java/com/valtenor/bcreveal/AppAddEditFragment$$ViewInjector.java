/*
 * Binds the add/edit app form's views to fields of an AppAddEditFragment and wires up their
 * listeners. inject looks up each view by id in source through the Butter Knife finder and stores
 * it in the matching target field. It hooks the name, platform and package name inputs to one
 * text-changed handler, the delete button to its click handler and the platform row to the picker.
 * reset clears the stored view fields so the fragment no longer holds them.
 */
package com.valtenor.bcreveal;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

// Generated code from Butter Knife. Do not modify!
public class AppAddEditFragment$$ViewInjector {
  /**
   * findRequiredView fails with the given description when an id is missing from source, so every
   * view named here must exist in the inflated layout.
   */
  public static void inject(ButterKnife.Finder finder, final AppAddEditFragment target, Object source) {
    target.pb = finder.findRequiredView(source, R.id.pb, "field 'pb'");
    View view;
    view = finder.findRequiredView(source, R.id.et_name, "field 'et_name' and method 'onTextChanged'");
    target.et_name = (EditText) view;
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      // Only onTextChanged forwards, and it passes just the new text, so the target re-checks all
      // three fields rather than the one that changed.
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onTextChanged(s);
      }

      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void afterTextChanged(Editable s) {
      }
    });
    view = finder.findRequiredView(source, R.id.tv_platform, "field 'tv_platform' and method 'onTextChanged'");
    target.tv_platform = (TextView) view;
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onTextChanged(s);
      }

      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void afterTextChanged(Editable s) {
      }
    });
    view = finder.findRequiredView(source, R.id.b_delete, "field 'b_delete' and method 'b_delete'");
    target.b_delete = view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(
        View p0
      ) {
        target.b_delete();
      }
    });
    view = finder.findRequiredView(source, R.id.et_pkgname, "field 'et_pkgname' and method 'onTextChanged'");
    target.et_pkgname = (EditText) view;
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onTextChanged(s);
      }

      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void afterTextChanged(Editable s) {
      }
    });
    // The platform row gets a click listener but no field, so reset has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.rl_platform, "method 'rl_platform'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(
        View p0
      ) {
        target.rl_platform();
      }
    });
  }

  public static void reset(AppAddEditFragment target) {
    target.pb = null;
    target.et_name = null;
    target.tv_platform = null;
    target.b_delete = null;
    target.et_pkgname = null;
  }
}
