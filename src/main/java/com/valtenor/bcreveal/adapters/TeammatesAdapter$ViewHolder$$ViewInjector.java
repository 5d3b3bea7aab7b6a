/*
 * Wires the four view fields of TeammatesAdapter.ViewHolder for ButterKnife, casting each view
 * found to its field type, and reset nulls them again. The ids and fields here must stay in step
 * with the holder's @InjectView annotations.
 */
package com.valtenor.bcreveal.adapters;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.valtenor.bcreveal.R;

public class TeammatesAdapter$ViewHolder$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, TeammatesAdapter.ViewHolder holder, Object source) {
        holder.iv_user = (ImageView) finder.findRequiredView(source, R.id.iv_user, "field 'iv_user'");
        holder.tv_name = (TextView) finder.findRequiredView(source, R.id.tv_name, "field 'tv_name'");
        holder.tv_email = (TextView) finder.findRequiredView(source, R.id.tv_email, "field 'tv_email'");
        holder.iv_more = finder.findRequiredView(source, R.id.iv_more, "field 'iv_more'");
    }

    /**
     * Clears the references so the holder stops pointing at the row's views.
     */
    public static void reset(TeammatesAdapter.ViewHolder holder) {
        holder.iv_user = null;
        holder.tv_name = null;
        holder.tv_email = null;
        holder.iv_more = null;
    }
}
