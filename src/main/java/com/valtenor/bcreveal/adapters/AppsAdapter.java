/*
 * Lists apps, one row_app row each, showing the app's name and its platform's name. getView
 * inflates a row only when no recycled view is given and stores a ViewHolder in the view's tag, so
 * reused rows skip the view lookups; bind then writes the item's values.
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
import com.valtenor.sdk.BCApp;

import java.util.List;

public class AppsAdapter extends ArrayAdapter<BCApp> {

    private Activity activity;
    /**
     * Holds the holder of whichever row getView filled last; it is reassigned on every call.
     */
    private ViewHolder holder;

    public AppsAdapter(Context context, int resource, List<BCApp> list) {
        super(context, resource, list);
        // The context must be an Activity, because its layout inflater builds the rows; any other
        // Context fails this cast.
        activity = (Activity) context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.row_app, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // Views recycled from this adapter carry the holder stored when they were inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        holder.bind(getItem(position));

        return convertView;
    }

    class ViewHolder {

        @InjectView(R.id.tv_app_name) TextView tv_app_name;
        @InjectView(R.id.tv_app_os) TextView tv_app_os;

        public ViewHolder (View view) {
            ButterKnife.inject(this, view);
        }

        public void bind(BCApp app) {
            tv_app_name.setText(app.getName());
            tv_app_os.setText(app.getPlatformType().getName());
        }
    }
}
