/*
 * Sets tv_name, tv_email and iv_more of an InvitesAdapter.ViewHolder from the views with those ids
 * in the source, each of which is required, and sets all three back to null in reset.
 */
package com.valtenor.bcreveal.adapters;

import android.widget.TextView;

import butterknife.ButterKnife;

import com.valtenor.bcreveal.R;

public class InvitesAdapter$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final InvitesAdapter.ViewHolder target, Object source) {
    target.tv_name = (TextView) finder.findRequiredView(source, R.id.tv_name, "field 'tv_name'");
    target.tv_email = (TextView) finder.findRequiredView(source, R.id.tv_email, "field 'tv_email'");
    target.iv_more = finder.findRequiredView(source, R.id.iv_more, "field 'iv_more'");
  }

  public static void reset(InvitesAdapter.ViewHolder target) {
    target.tv_name = null;
    target.tv_email = null;
    target.iv_more = null;
  }
}
