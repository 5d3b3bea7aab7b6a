/*
 * Wires the five TextView fields of TeamsAdapter.ViewHolder for ButterKnife, casting each view
 * found by id, and reset nulls them again. The ids and fields must stay in step with the holder's
 * @InjectView annotations.
 */
package com.valtenor.bcreveal.adapters;

import android.widget.TextView;

import butterknife.ButterKnife;

import com.valtenor.bcreveal.R;

public class TeamsAdapter$ViewHolder$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, TeamsAdapter.ViewHolder holder, Object source) {
        holder.tv1 = (TextView) finder.findRequiredView(source, R.id.tv1, "field 'tv1'");
        holder.tv_sites = (TextView) finder.findRequiredView(source, R.id.tv_sites, "field 'tv_sites'");
        holder.tv_apps = (TextView) finder.findRequiredView(source, R.id.tv_apps, "field 'tv_apps'");
        holder.tv_beacons = (TextView) finder.findRequiredView(source, R.id.tv_beacons, "field 'tv_beacons'");
        holder.tv_role = (TextView) finder.findRequiredView(source, R.id.tv_role, "field 'tv_role'");
    }

    /**
     * Clears the references so the holder stops pointing at the row's views.
     */
    public static void reset(TeamsAdapter.ViewHolder holder) {
        holder.tv1 = null;
        holder.tv_sites = null;
        holder.tv_apps = null;
        holder.tv_beacons = null;
        holder.tv_role = null;
    }
}
