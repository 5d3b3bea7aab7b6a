/*
 * Binds a SnifferFragment's layout views to its fields and wires four filter buttons to the
 * fragment's same-named click methods, looking up each view by resource ID through ButterKnife's
 * Finder. inject must run once the view tree exists and before the fragment uses those fields.
 * reset nulls all six fields that inject fills, so the fragment keeps no view references after its
 * views are gone.
 */
package com.valtenor.bcreveal;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class SnifferFragment$$ViewInjector {
	public static void inject(ButterKnife.Finder finder, final SnifferFragment target, Object source) {
		View view;
		target.pb = finder.findRequiredView(source, R.id.pb, "field 'pb'");
		target.lv_sniffer = (ListView) finder.findRequiredView(source, R.id.lv_sniffer, "field 'lv_sniffer'");
		// One lookup both fills the field and gets the listener, so the description names both;
		// findRequiredView fails with this text if the ID is absent from the layout.
		view = finder.findRequiredView(source, R.id.b_all, "field 'b_all' and method 'b_all'");
		target.b_all = (TextView) view;
		// The anonymous listener captures the final target and forwards each click to b_all(); the
		// next three buttons repeat this pattern with their own methods.
		view.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(
					android.view.View clicked
				) {
					target.b_all();
				}
			});
		view = finder.findRequiredView(source, R.id.b_verified, "field 'b_verified' and method 'b_verified'");
		target.b_verified = (TextView) view;
		view.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(
					android.view.View clicked
				) {
					target.b_verified();
				}
			});
		view = finder.findRequiredView(source, R.id.b_nearby, "field 'b_nearby' and method 'b_nearby'");
		target.b_nearby = (TextView) view;
		view.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(
					android.view.View clicked
				) {
					target.b_nearby();
				}
			});
		view = finder.findRequiredView(source, R.id.b_updates, "field 'b_updates' and method 'b_updates'");
		target.b_updates = (TextView) view;
		view.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(
					android.view.View clicked
				) {
					target.b_updates();
				}
			});
	}

	/**
	 * Only the fields are cleared; the click listeners stay attached to the views themselves.
	 */
	public static void reset(SnifferFragment target) {
		target.pb = null;
		target.lv_sniffer = null;
		target.b_all = null;
		target.b_verified = null;
		target.b_nearby = null;
		target.b_updates = null;
	}
}
