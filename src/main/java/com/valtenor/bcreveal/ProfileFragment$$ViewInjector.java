/*
 * Binds ProfileFragment's view fields to views in an inflated layout and wires two click handlers,
 * then clears those fields again on reset. inject looks up each id through the Finder and casts it
 * where the field is a TextView or ImageView. For rl_teams and rl_invites it both stores the view
 * and attaches a listener that calls the fragment method of the same name. reset nulls the same
 * nine fields but leaves the listeners on the views.
 */
package com.valtenor.bcreveal;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class ProfileFragment$$ViewInjector {
  /**
   * target is final because the anonymous listeners below capture it and call back into it on each
   * click.
   */
  public static void inject(ButterKnife.Finder finder, final com.valtenor.bcreveal.ProfileFragment target, Object source) {
    // Reused for both clickable rows, so each listener is attached right after its own lookup.
    View view;
    // The last argument names the binding and is used in the failure message when the id is absent
    // from the layout.
    target.iv_owner = (ImageView) finder.findRequiredView(source, R.id.iv_owner, "field 'iv_owner'");
    target.tv_owner = (TextView) finder.findRequiredView(source, R.id.tv_owner, "field 'tv_owner'");
    target.tv_email = (TextView) finder.findRequiredView(source, R.id.tv_email, "field 'tv_email'");
    target.tv_username = (TextView) finder.findRequiredView(source, R.id.tv_username, "field 'tv_username'");
    target.tv_joined = (TextView) finder.findRequiredView(source, R.id.tv_joined, "field 'tv_joined'");
    // One lookup serves two bindings, the field and the click method.
    view = finder.findRequiredView(source, R.id.rl_teams, "field 'rl_teams' and method 'rl_teams'");
    target.rl_teams = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.rl_teams();
        }
      });
    view = finder.findRequiredView(source, R.id.rl_invites, "field 'rl_invites' and method 'rl_invites'");
    target.rl_invites = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.rl_invites();
        }
      });
    target.ll_profile_advanced = finder.findRequiredView(source, R.id.ll_profile_advanced, "field 'll_profile_advanced'");
    target.tv_sdk = (TextView) finder.findRequiredView(source, R.id.tv_sdk, "field 'tv_sdk'");
  }

  public static void reset(com.valtenor.bcreveal.ProfileFragment target) {
    target.iv_owner = null;
    target.tv_owner = null;
    target.tv_email = null;
    target.tv_username = null;
    target.tv_joined = null;
    target.rl_teams = null;
    target.rl_invites = null;
    target.ll_profile_advanced = null;
    target.tv_sdk = null;
  }
}
