/*
 * Wires SnifferBeaconViewHolder's view fields for ButterKnife. inject looks up each id in the
 * source through the Finder and casts the result to the field's type; reset sets every field back
 * to null. The assignments must match the holder's @InjectView fields one for one, because bind
 * reads these fields directly. The third argument of each lookup names the field in the error
 * ButterKnife raises when a required view is missing.
 */
package com.valtenor.bcreveal.adapters;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.valtenor.bcreveal.R;

public class SnifferBeaconViewHolder$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, SnifferBeaconViewHolder holder, Object source) {
        holder.tv_beacon_name = (TextView) finder.findRequiredView(source, R.id.tv_beacon_name, "field 'tv_beacon_name'");
        holder.tv_major = (TextView) finder.findRequiredView(source, R.id.tv_major, "field 'tv_major'");
        holder.tv_minor = (TextView) finder.findRequiredView(source, R.id.tv_minor, "field 'tv_minor'");
        holder.tv_mode = (TextView) finder.findRequiredView(source, R.id.tv_mode, "field 'tv_mode'");
        holder.tv_signal = (TextView) finder.findRequiredView(source, R.id.tv_signal, "field 'tv_signal'");
        holder.tv_distance = (TextView) finder.findRequiredView(source, R.id.tv_distance, "field 'tv_distance'");
        holder.tv_proximity = (TextView) finder.findRequiredView(source, R.id.tv_proximity, "field 'tv_proximity'");
        holder.tv_cats = (TextView) finder.findRequiredView(source, R.id.tv_cats, "field 'tv_cats'");
        holder.iv_bc_logo = (ImageView) finder.findRequiredView(source, R.id.iv_bc_logo, "field 'iv_bc_logo'");
        holder.tv_beacon_sn = (TextView) finder.findRequiredView(source, R.id.tv_beacon_sn, "field 'tv_beacon_sn'");
        holder.tv_model = (TextView) finder.findRequiredView(source, R.id.tv_model, "field 'tv_model'");
        holder.tv_firmware = (TextView) finder.findRequiredView(source, R.id.tv_firmware, "field 'tv_firmware'");
        holder.tv_eddystone = (TextView) finder.findRequiredView(source, R.id.tv_eddystone, "field 'tv_eddystone'");
        // iv_more is declared as a plain View, so this lookup needs no cast.
        holder.iv_more = finder.findRequiredView(source, R.id.iv_more, "field 'iv_more'");
    }

    /**
     * Drops every view reference so the holder no longer points into the row's layout.
     */
    public static void reset(SnifferBeaconViewHolder holder) {
        holder.tv_beacon_name = null;
        holder.tv_major = null;
        holder.tv_minor = null;
        holder.tv_mode = null;
        holder.tv_signal = null;
        holder.tv_distance = null;
        holder.tv_proximity = null;
        holder.tv_cats = null;
        holder.iv_bc_logo = null;
        holder.tv_beacon_sn = null;
        holder.tv_model = null;
        holder.tv_firmware = null;
        holder.tv_eddystone = null;
        holder.iv_more = null;
    }
}
