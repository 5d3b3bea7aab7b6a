/*
 * Backs a pinned-section list of sniffed beacons. Rows go into a full list and a shown list, the
 * list view reads only the shown list, and the filter rebuilds the shown list from a copy of the
 * full one. allItems is locked because performFiltering copies it on the filter's worker thread.
 * Type 1 rows are headers that PinnedSectionListView keeps drawn at the top, and they always pass
 * the filter, so a search can leave sections with no beacons.
 */
package com.valtenor.bcreveal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.valtenor.bcreveal.adapters.SnifferBeaconViewHolder;
import com.valtenor.bcreveal.utils.PinnedSectionListView;
import com.valtenor.sdk.BCBeacon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Beacon rows under coloured section headers (pinned while their rows scroll). Its filter keeps
 * the headers and the beacons whose name, serial number or UUID:major:minor holds the text.
 */
public class SnifferAdapter extends ArrayAdapter<SnifferItem> implements PinnedSectionListView.PinnedSectionAdapter {

    /**
     * Chosen by colorIndex modulo four, so colorIndex 5 gives orange_light.
     */
    private final int[] rowColors = {R.color.green_light, R.color.orange_light, R.color.blue_light, R.color.red_light};

    private final int resource;

    /**
     * Every row added since the last clear, in order; this is the filter's source.
     */
    private final List<SnifferItem> allItems = new ArrayList<>();

    /**
     * The rows currently shown; getCount and getItem read only this list.
     */
    private final List<SnifferItem> visibleItems = new ArrayList<>();

    public SnifferAdapter(Context context, int resource) {
        super(context, resource);
        this.resource = resource;
    }

    /**
     * A new row shows at once, even while a search text is active. Nothing is announced here, so
     * the caller calls notifyDataSetChanged after adding.
     */
    public void addItem(SnifferItem item) {
        synchronized (allItems) {
            allItems.add(item);
        }
        visibleItems.add(item);
    }

    @Override
    public void clear() {
        synchronized (allItems) {
            allItems.clear();
        }
        visibleItems.clear();
        // Also empties ArrayAdapter's own list, which notifies observers by default.
        super.clear();
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public SnifferItem getItem(int position) {
        return visibleItems.get(position);
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a beacon row and type 1 a header, matching item.type; getItemViewType must
        // stay within 0 to 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).type;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SnifferItem item = getItem(position);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (item.type == 1) {
            // Recycling is split by view type, so any convertView here is a separator row.
            View view = convertView != null ? convertView : inflater.inflate(R.layout.row_separator, parent, false);
            view.setBackgroundColor(getContext().getResources().getColor(rowColors[item.colorIndex % rowColors.length]));
            ((TextView) view.findViewById(R.id.tv_title)).setText(item.label);
            view.findViewById(R.id.tv_num_badge).setVisibility(View.GONE);
            return view;
        }
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(resource, parent, false);
            // The holder is made once per inflated view and reused whenever the view is recycled.
            view.setTag(new SnifferBeaconViewHolder(view));
        }
        ((SnifferBeaconViewHolder) view.getTag()).bind(item.beacon);
        return view;
    }

    private static String searchText(BCBeacon beacon) {
        // A beacon named Lobby with serial AB12, major 100 and minor 7 gives "LOBBY AB12 " + UUID
        // + ":100:7". A null name shows as "NULL".
        return (beacon.getName() + " " + beacon.getSerialNumber() + " " + beacon.getProximityUUIDString()
                + ":" + beacon.getMajor() + ":" + beacon.getMinor()).toUpperCase(Locale.US);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Both sides are upper-cased in the US locale, so matching ignores case. A null or
                // empty constraint keeps every row.
                String text = constraint == null ? "" : constraint.toString().toUpperCase(Locale.US);
                List<SnifferItem> kept = new ArrayList<>();
                List<SnifferItem> snapshot;
                synchronized (allItems) {
                    // Copying under the lock lets addItem and clear run while the loop walks the
                    // snapshot.
                    snapshot = new ArrayList<>(allItems);
                }
                for (SnifferItem item : snapshot) {
                    // Matching is by substring, so "100:7" matches major 100 with minor 7 and also
                    // with minor 70.
                    if (item.type == 1 || text.isEmpty() || searchText(item.beacon).contains(text)) {
                        kept.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = kept;
                results.count = kept.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread, replacing the shown rows and redrawing.
                visibleItems.clear();
                visibleItems.addAll((List<SnifferItem>) results.values);
                notifyDataSetChanged();
            }
        };
    }
}
