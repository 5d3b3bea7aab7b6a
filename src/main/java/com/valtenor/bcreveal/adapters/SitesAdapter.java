/*
 * Lists sites under section headers, where each ListRow is either a section label or a site.
 * Header rows are inflated fresh from row_separator each time, with the count badge hidden and no
 * tag set. Site rows reuse a recycled view only when it carries a tag, so a recycled header is
 * never treated as a site row. The ViewHolder fills in the name, address, beacon count and
 * distance, measured to the location held by BCMicroLocationManager.
 */
package com.valtenor.bcreveal.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.valtenor.bcreveal.R;
import com.valtenor.bcreveal.utils.AppUtils;
import com.valtenor.bcreveal.utils.ListRow;
import com.valtenor.sdk.BCMicroLocationManager;
import com.valtenor.sdk.BCSite;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class SitesAdapter extends ArrayAdapter<ListRow<BCSite>> {

    private Activity activity;
    /**
     * Reassigned on each site row; it holds the holder of the row filled last.
     */
    private ViewHolder holder;

    public SitesAdapter(Context context, int resource) {
        super(context, resource);
        // The context must be an Activity, whose inflater builds both kinds of row.
        activity = (Activity) context;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        View view = convertView;
        ListRow<BCSite> row = getItem(position);

        if (row.getType() == ListRow.ListRowType.TYPE_SECTION) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.row_separator, parent, false);

            TextView label = (TextView) view.findViewById(R.id.tv_title);
            label.setText(row.getLabel());
            TextView badge = (TextView) view.findViewById(R.id.tv_num_badge);
            badge.setVisibility(View.GONE);
        } else {
            if (view == null || view.getTag() == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                view = inflater.inflate(R.layout.row_site, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.bind(row.getValue());
        }

        return view;
    }

    class ViewHolder {

        @InjectView(R.id.tv_site_name) TextView tv_site_name;
        @InjectView(R.id.tv_site_address) TextView tv_site_address;
        @InjectView(R.id.tv_site_beacons) TextView tv_site_beacons;
        @InjectView(R.id.tv_site_distance) TextView tv_site_distance;

        public ViewHolder (View view) {
            ButterKnife.inject(this, view);
        }

        public void bind(BCSite site) {
            tv_site_name.setText(site.getName());

            tv_site_address.setText(formatAddress(site));
            // Only a count of exactly one takes the singular, so 0 shows "0 beacons" and 1 shows
            // "1 beacon".
            if (site.getBeaconCount() == 1) {
                tv_site_beacons.setText(Integer.toString(site.getBeaconCount()) + " beacon");
            } else {
                tv_site_beacons.setText(Integer.toString(site.getBeaconCount()) + " beacons");
            }
            tv_site_distance.setText(formatDistance(site));

            // Bold the number, leaving the " km away" suffix plain.
            if (tv_site_distance.getText().length() > 3) {
                SpannableString spanString = new SpannableString(tv_site_distance.getText());
                int len = tv_site_distance.getText().length();
                // The suffix is 8 characters long, so "1.50 km away" (length 12) gives s = 4 and
                // bolds "1.50"; "N/A" has length 3 and skips this block.
                int s = len - 8;
                spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, s, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv_site_distance.setText(spanString);
            }
        }

        private String formatAddress(BCSite site) {

            // Shows "No address" when the address is missing, or when its first street line is
            // blank and it does not use lat/long; a lat/long address shows the two coordinates
            // joined by ", ".
            String address = "No address";
            if (site.getAddress() == null) {
                address = "No address";
            } else if (site.getAddress().getUseLatLong()) {
                address = String.valueOf(site.getAddress().getLatitude()) + ", " + String.valueOf(site.getAddress().getLongitude());
            } else if (!AppUtils.isBlank(site.getAddress().getStreetLine1())) {
                address = site.getAddress().getStreetLine1();
            }

            return address;
        }

        private CharSequence formatDistance(BCSite site) {
            // Stays "N/A" unless the site's address has a location and the location manager has a
            // current fix.
            String distance = "N/A";

            if (site.getAddress() == null) {
                distance = "N/A";
            } else if (site.getAddress().getLocation() == null) {
                distance = "N/A";
            } else {
                Location loc = BCMicroLocationManager.getInstance().getLocation();
                if (loc == null) {
                    distance = "N/A";
                } else {
                    // distanceTo returns metres, which the factor 0.001 turns into kilometres.
                    double dist = site.getAddress().getLocation().distanceTo(loc);
                    NumberFormat formatter = new DecimalFormat("#,###");
                    // Under 10 km two decimals are kept, so 1,500 m prints "1.50" and 250 m prints
                    // ".25", since "#.00" drops the leading zero; from 10 km up the value is a
                    // grouped whole number, so 12,600 m prints "13".
                    if (dist < 1000 * 10) {
                        formatter = new DecimalFormat("#.00");
                    }
                    distance = formatter.format(0.001 * dist) + " km away";
                }
            }
            return distance;
        }
    }
}
