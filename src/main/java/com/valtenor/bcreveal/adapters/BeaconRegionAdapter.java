/*
 * Shows beacon regions from an array, each as a row_cat row that holds the region's name, with
 * that layout's separator hidden. A row is inflated only when no recycled view arrives; otherwise
 * the ViewHolder kept in the view's tag is reused.
 */
package com.valtenor.bcreveal.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.valtenor.bcreveal.R;
import com.valtenor.sdk.BCBeaconRegion;

public class BeaconRegionAdapter extends ArrayAdapter<BCBeaconRegion> {

    private Activity activity;

    /**
     * The context must be an Activity, because its inflater builds each row.
     */
    public BeaconRegionAdapter(final Context context, final int resource, final BCBeaconRegion[] beaconRegions) {
        super(context, resource, beaconRegions);
        activity = (Activity) context;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        ViewHolder holder;
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.row_cat, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        BCBeaconRegion region = getItem(position);
        // A null item leaves whatever name the recycled row showed last.
        if (region != null) {
            holder.tv_region.setText(region.getName());
        }
        // The separator is hidden on every row, whether new or reused.
        holder.v_separator.setVisibility(View.GONE);

        return view;
    }

    class ViewHolder {

        @InjectView(R.id.tv_cat) TextView tv_region;
        @InjectView(R.id.v_separator) View v_separator;

        public ViewHolder (View view) {
            ButterKnife.inject(this, view);
        }
    }
}
