/*
 * Binds the views of a BeaconEditFragment layout to the fragment's fields, wires their listeners,
 * and later clears those fields. inject looks up each view by id through the ButterKnife Finder
 * and casts it to the field's type. It also attaches text watchers to the name and duration
 * editors, which forward each change to the fragment, and click listeners to six rows, which call
 * the matching fragment methods. reset is the counterpart of inject: it nulls each field inject
 * assigned, while the listeners stay attached to the views themselves.
 */
package com.valtenor.bcreveal;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife;

public class BeaconEditFragment$$ViewInjector {
  /**
   * source is the object the Finder searches. findRequiredView fails when an id is absent, and its
   * description string names the field or method that needed the view, so a renamed layout id
   * shows up at bind time rather than later as a null field.
   */
  public static void inject(ButterKnife.Finder finder, final BeaconEditFragment target, Object source) {
    View view;
    target.pb = finder.findRequiredView(source, R.id.pb, "field 'pb'");
    // One lookup serves two bindings: the view is stored in et_name and also given the watcher
    // below.
    view = finder.findRequiredView(source, R.id.et_name, "field 'et_name' and method 'onTextChangedName'");
    target.et_name = (EditText) view;
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(
        CharSequence s, int start, int before, int count) {
        // Only onTextChanged forwards to the fragment; the other two callbacks are empty. The
        // fragment therefore hears every edit as it happens, including text set from code such as
        // showBeacon.
        target.onTextChangedName(s);
      }
      @Override
      public void beforeTextChanged(
        CharSequence s, int start, int before, int count) {
      }
      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    target.tv_mode = (TextView) finder.findRequiredView(source, R.id.tv_mode, "field 'tv_mode'");
    target.ll_ibeacon = finder.findRequiredView(source, R.id.ll_ibeacon, "field 'll_ibeacon'");
    target.tv_region = (TextView) finder.findRequiredView(source, R.id.tv_region, "field 'tv_region'");
    target.tv_uuid = (TextView) finder.findRequiredView(source, R.id.tv_uuid, "field 'tv_uuid'");
    target.et_major = (EditText) finder.findRequiredView(source, R.id.et_major, "field 'et_major'");
    target.et_minor = (EditText) finder.findRequiredView(source, R.id.et_minor, "field 'et_minor'");
    target.tv_speed = (TextView) finder.findRequiredView(source, R.id.tv_speed, "field 'tv_speed'");
    // This watcher only reports changes to the fragment. The fragment separately adds its own
    // DurationWatcher to the same field, and that one rewrites the text.
    view = finder.findRequiredView(source, R.id.et_duration, "field 'et_duration' and method 'onTextChangedDuration'");
    target.et_duration = (EditText) view;
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(
        CharSequence s, int start, int before, int count) {
        target.onTextChangedDuration(s);
      }
      @Override
      public void beforeTextChanged(
        CharSequence s, int start, int before, int count) {
      }
      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    target.tv_loudness = (TextView) finder.findRequiredView(source, R.id.tv_loudness, "field 'tv_loudness'");
    target.ll_eddystone = finder.findRequiredView(source, R.id.ll_eddystone, "field 'll_eddystone'");
    target.tv_eddy_uid = (TextView) finder.findRequiredView(source, R.id.tv_eddy_uid, "field 'tv_eddy_uid'");
    target.tv_eddy_namespace = (TextView) finder.findRequiredView(source, R.id.tv_eddy_namespace, "field 'tv_eddy_namespace'");
    target.et_eddy_instance = (EditText) finder.findRequiredView(source, R.id.et_eddy_instance, "field 'et_eddy_instance'");
    target.et_eddy_url = (EditText) finder.findRequiredView(source, R.id.et_eddy_url, "field 'et_eddy_url'");
    target.sw_cal = (Switch) finder.findRequiredView(source, R.id.sw_cal, "field 'sw_cal'");
    target.rl_cal_manual = finder.findRequiredView(source, R.id.rl_cal_manual, "field 'rl_cal_manual'");
    target.ll_cats = (ViewGroup) finder.findRequiredView(source, R.id.ll_cats, "field 'll_cats'");
    target.ll_customvalues = (ViewGroup) finder.findRequiredView(source, R.id.ll_customvalues, "field 'll_customvalues'");
    // These rows are bound for clicks only and are not kept in fields, so reset has nothing to
    // clear for them.
    view = finder.findRequiredView(source, R.id.rl_region, "method 'rl_region'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0) {
          target.rl_region();
        }
      });
    // The speed row is bound to the fragment method rl_teams, which opens the speed dialog.
    view = finder.findRequiredView(source, R.id.rl_speed, "method 'rl_teams'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0) {
          target.rl_teams();
        }
      });
    view = finder.findRequiredView(source, R.id.rl_loudness, "method 'rl_loudness'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0) {
          target.rl_loudness();
        }
      });
    view = finder.findRequiredView(source, R.id.rl_mode, "method 'rl_mode'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0) {
          target.rl_mode();
        }
      });
    view = finder.findRequiredView(source, R.id.rl_cats, "method 'rl_cats'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0) {
          target.rl_cats();
        }
      });
    view = finder.findRequiredView(source, R.id.rl_customvalues, "method 'rl_customvalues'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0) {
          target.rl_customvalues();
        }
      });
    // The five views are looked up again and gathered into one list, so the fragment can switch
    // them on or off together in setEditing. Their order matches the @InjectViews annotation on
    // the field.
    target.allItems = ButterKnife.Finder.listOf(
        finder.findRequiredView(source, R.id.et_name, "allItems"),
        finder.findRequiredView(source, R.id.et_duration, "allItems"),
        finder.findRequiredView(source, R.id.sw_cal, "allItems"),
        finder.findRequiredView(source, R.id.et_eddy_url, "allItems"),
        finder.findRequiredView(source, R.id.et_eddy_instance, "allItems")
      );
  }

  /**
   * Clears all 21 references inject set, so the fragment keeps no views from a discarded layout.
   * The click-only rows need no clearing.
   */
  public static void reset(BeaconEditFragment target) {
    target.pb = null;
    target.et_name = null;
    target.tv_mode = null;
    target.ll_ibeacon = null;
    target.tv_region = null;
    target.tv_uuid = null;
    target.et_major = null;
    target.et_minor = null;
    target.tv_speed = null;
    target.et_duration = null;
    target.tv_loudness = null;
    target.ll_eddystone = null;
    target.tv_eddy_uid = null;
    target.tv_eddy_namespace = null;
    target.et_eddy_instance = null;
    target.et_eddy_url = null;
    target.sw_cal = null;
    target.rl_cal_manual = null;
    target.ll_cats = null;
    target.ll_customvalues = null;
    target.allItems = null;
  }
}
