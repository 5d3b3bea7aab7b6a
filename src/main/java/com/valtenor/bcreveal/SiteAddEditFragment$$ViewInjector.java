/*
 * Binds the views of SiteAddEditFragment's layout to its fields and wires their events to its
 * handlers. inject looks up each id in source through the ButterKnife finder and stores the view
 * on target. It then attaches a listener that calls back into target: text edits go to
 * onTextChanged, the switch to onCheckedChanged, and clicks to b_delete, b_switch, b_current and
 * rl_access. Last it builds the four view lists that the fragment shows, hides or disables as
 * groups. reset clears every field inject assigned, so inject must run before the fragment touches
 * its views.
 */
package com.valtenor.bcreveal;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife;

public class SiteAddEditFragment$$ViewInjector {
  /**
   * Each findRequiredView call fails with its quoted description when the id is absent from
   * source, so a layout missing any listed id stops the binding partway, with the earlier fields
   * already set.
   */
  public static void inject (final ButterKnife.Finder finder, final com.valtenor.bcreveal.SiteAddEditFragment target, Object source) {
    // pb is kept as a plain View with no listener; the fragment only changes its visibility.
    target.pb = finder.findRequiredView(source, R.id.pb, "field 'pb'");
    // view is reused for each lookup so that one reference can be cast both to the field type and
    // to the type that owns the listener.
    View view;
    view = finder.findRequiredView(source, R.id.et_name, "field 'et_name' and method 'onTextChanged'");
    target.et_name = (EditText) view;
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged (CharSequence p0, int p1, int p2, int p3) {
        target.onTextChanged(p0);
      }

      @Override
      public void beforeTextChanged (CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged (Editable p0) {
      }
    });
    // tv_access is a TextView rather than an EditText, yet it gets the same watcher, so text set
    // by the access dialog also re-runs the fragment's save check.
    view = finder.findRequiredView(source, R.id.tv_access, "field 'tv_access' and method 'onTextChanged'");
    target.tv_access = (TextView) view;
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged (CharSequence p0, int p1, int p2, int p3) {
        target.onTextChanged(p0);
      }

      @Override
      public void beforeTextChanged (CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged (Editable p0) {
      }
    });
    view = finder.findRequiredView(source, R.id.et_greeting, "field 'et_greeting' and method 'onTextChanged'");
    target.et_greeting = (EditText) view;
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged (CharSequence p0, int p1, int p2, int p3) {
        target.onTextChanged(p0);
      }

      @Override
      public void beforeTextChanged (CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged (Editable p0) {
      }
    });
    // The checked listener lives on CompoundButton, hence the cast; both the button and the new
    // state reach the fragment.
    view = finder.findRequiredView(source, R.id.sw_use_coordinate, "field 'sw_use_coordinate' and method 'onCheckedChanged'");
    target.sw_use_coordinate = (Switch) view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged (CompoundButton p0, boolean p1) {
        target.onCheckedChanged(p0, p1);
      }
    });
    // The click listener ignores the clicked view and calls the fragment method with no arguments;
    // b_switch below is wired the same way.
    view = finder.findRequiredView(source, R.id.b_delete, "field 'b_delete' and method 'b_delete'");
    target.b_delete = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick (
          View p0
        ) {
          target.b_delete();
        }
      });
    view = finder.findRequiredView(source, R.id.b_switch, "field 'b_switch' and method 'b_switch'");
    target.b_switch = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick (
          View p0
        ) {
          target.b_switch();
        }
      });
    view = finder.findRequiredView(source, R.id.et_line1, "field 'et_line1' and method 'onTextChanged'");
    target.et_line1 = (EditText) view;
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged (CharSequence p0, int p1, int p2, int p3) {
        target.onTextChanged(p0);
      }

      @Override
      public void beforeTextChanged (CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged (Editable p0) {
      }
    });
    // et_line2 is bound without a watcher, so editing it never re-runs the save check; et_state
    // below is handled the same way.
    target.et_line2 = (EditText) finder.findRequiredView(source, R.id.et_line2, "field 'et_line2'");
    view = finder.findRequiredView(source, R.id.et_city, "field 'et_city' and method 'onTextChanged'");
    target.et_city = (EditText) view;
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged (CharSequence p0, int p1, int p2, int p3) {
        target.onTextChanged(p0);
      }

      @Override
      public void beforeTextChanged (CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged (Editable p0) {
      }
    });
    target.et_state = (EditText) finder.findRequiredView(source, R.id.et_state, "field 'et_state'");
    view = finder.findRequiredView(source, R.id.et_postal_code, "field 'et_postal_code' and method 'onTextChanged'");
    target.et_postal_code = (EditText) view;
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged (CharSequence p0, int p1, int p2, int p3) {
        target.onTextChanged(p0);
      }

      @Override
      public void beforeTextChanged (CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged (Editable p0) {
      }
    });
    view = finder.findRequiredView(source, R.id.et_country_code, "field 'et_country_code' and method 'onTextChanged'");
    target.et_country_code = (EditText) view;
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged (CharSequence p0, int p1, int p2, int p3) {
        target.onTextChanged(p0);
      }

      @Override
      public void beforeTextChanged (CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged (Editable p0) {
      }
    });
    view = finder.findRequiredView(source, R.id.et_latitude, "field 'et_latitude' and method 'onTextChanged'");
    target.et_latitude = (EditText) view;
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged (CharSequence p0, int p1, int p2, int p3) {
        target.onTextChanged(p0);
      }

      @Override
      public void beforeTextChanged (CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged (Editable p0) {
      }
    });
    view = finder.findRequiredView(source, R.id.et_longitude, "field 'et_longitude' and method 'onTextChanged'");
    target.et_longitude = (EditText) view;
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged (CharSequence p0, int p1, int p2, int p3) {
        target.onTextChanged(p0);
      }

      @Override
      public void beforeTextChanged (CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged (Editable p0) {
      }
    });
    // b_current and rl_access get click handlers only and no field of their own, though b_current
    // is still reached through the allItems and latlong lists.
    view = finder.findRequiredView(source, R.id.b_current, "method 'b_current'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick (
          View p0
        ) {
          target.b_current();
        }
      });
    view = finder.findRequiredView(source, R.id.rl_access, "method 'rl_access'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick (
          View p0
        ) {
          target.rl_access();
        }
      });
    // listOf keeps views in argument order. Each id is looked up again here and yields the same
    // view already stored in its field, so one view can sit in a field and in several lists, as
    // b_delete does in allItems and buttons.
    target.allItems = ButterKnife.Finder.listOf(
      finder.findRequiredView(source, R.id.sw_use_coordinate, "allItems"),
      finder.findRequiredView(source, R.id.et_greeting, "allItems"),
      finder.findRequiredView(source, R.id.et_name, "allItems"),
      finder.findRequiredView(source, R.id.b_delete, "allItems"),
      finder.findRequiredView(source, R.id.b_switch, "allItems"),
      finder.findRequiredView(source, R.id.et_line1, "allItems"),
      finder.findRequiredView(source, R.id.et_line2, "allItems"),
      finder.findRequiredView(source, R.id.et_city, "allItems"),
      finder.findRequiredView(source, R.id.et_state, "allItems"),
      finder.findRequiredView(source, R.id.et_postal_code, "allItems"),
      finder.findRequiredView(source, R.id.et_country_code, "allItems"),
      finder.findRequiredView(source, R.id.et_latitude, "allItems"),
      finder.findRequiredView(source, R.id.et_longitude, "allItems"),
      finder.findRequiredView(source, R.id.b_current, "allItems")
    );
    // buttons holds only the delete and switch buttons, which the fragment hides as a pair in add
    // mode.
    target.buttons = ButterKnife.Finder.listOf(
      finder.findRequiredView(source, R.id.b_delete, "buttons"),
      finder.findRequiredView(source, R.id.b_switch, "buttons")
    );
    // address gathers the six address rows plus s1 through s6; the fragment shows them when the
    // coordinate switch is turned off and hides them when it is turned on.
    target.address = ButterKnife.Finder.listOf(
      finder.findRequiredView(source, R.id.rl_line1, "address"),
      finder.findRequiredView(source, R.id.rl_line2, "address"),
      finder.findRequiredView(source, R.id.rl_city, "address"),
      finder.findRequiredView(source, R.id.rl_state, "address"),
      finder.findRequiredView(source, R.id.rl_postal_code, "address"),
      finder.findRequiredView(source, R.id.rl_country, "address"),
      finder.findRequiredView(source, R.id.s1, "address"),
      finder.findRequiredView(source, R.id.s2, "address"),
      finder.findRequiredView(source, R.id.s3, "address"),
      finder.findRequiredView(source, R.id.s4, "address"),
      finder.findRequiredView(source, R.id.s5, "address"),
      finder.findRequiredView(source, R.id.s6, "address")
    );
    // latlong is the coordinate counterpart and includes b_current, so the current-location button
    // appears and disappears with the latitude and longitude rows.
    target.latlong = ButterKnife.Finder.listOf(
      finder.findRequiredView(source, R.id.rl_latitude, "latlong"),
      finder.findRequiredView(source, R.id.rl_longitude, "latlong"),
      finder.findRequiredView(source, R.id.s7, "latlong"),
      finder.findRequiredView(source, R.id.s8, "latlong"),
      finder.findRequiredView(source, R.id.b_current, "latlong")
    );
  }

  /**
   * Nulls each field and list that inject set, in the same order; the listeners already attached
   * stay on the views, which are not touched here.
   */
  public static void reset (com.valtenor.bcreveal.SiteAddEditFragment target) {
    target.pb = null;
    target.et_name = null;
    target.tv_access = null;
    target.et_greeting = null;
    target.sw_use_coordinate = null;
    target.b_delete = null;
    target.b_switch = null;
    target.et_line1 = null;
    target.et_line2 = null;
    target.et_city = null;
    target.et_state = null;
    target.et_postal_code = null;
    target.et_country_code = null;
    target.et_latitude = null;
    target.et_longitude = null;
    target.allItems = null;
    target.buttons = null;
    target.address = null;
    target.latlong = null;
  }
}
