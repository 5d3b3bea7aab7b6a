/*
 * Backs a list view of scanned beacons. Callers push batches through setBeacons or removeBeacons,
 * and a search string through applyFilter. Each of these calls rebuilds the shown list from a map
 * of every known beacon, keyed by cache identifier. The rebuild runs the map's values through
 * filterBeacons, which keeps upper-cased substring matches and sorts them by accuracy, and then
 * notifies the list to redraw. getView reuses recycled rows and hands each beacon to a
 * SnifferBeaconViewHolder in extended mode. The map persists across calls, so a beacon stays
 * listed until removeBeacons drops it.
 */
package com.valtenor.bcreveal.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valtenor.bcreveal.R;
import com.valtenor.sdk.BCBeacon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeaconListAdapter extends BaseAdapter {

    private final Object lock = new Object();
    private String filter = "";
    /**
     * Filtered, sorted snapshot that the list view reads through getCount and getBeacon. It is
     * cleared and refilled as a whole, never edited entry by entry.
     */
    private List<BCBeacon> beacons;
    /**
     * Every beacon seen so far, one per cache identifier. A later beacon with the same identifier
     * replaces the earlier one.
     */
    private Map<String, BCBeacon> beaconsByCacheId;

    LayoutInflater inflater;

    @Override
    public Object getItem(int position) {
        return getBeacon(position);
    }

    public BeaconListAdapter(Activity context) {
        beacons = new ArrayList<BCBeacon>();
        beaconsByCacheId = new ConcurrentHashMap<String, BCBeacon>();
        inflater = context.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return beacons.size();
    }

    public BCBeacon getBeacon(int position) {
        // Positions at or beyond the count give null instead of throwing.
        return position < getCount() ? beacons.get(position) : null;
    }

    private void putBeacon(BCBeacon beacon) {
        // Beacons without a cache identifier are skipped here, so they never reach the map or the
        // list.
        if (beacon != null && beacon.getCacheIdentifier() != null) {
            beaconsByCacheId.put(beacon.getCacheIdentifier(), beacon);
        }
    }

    /**
     * Merges rather than replaces: beacons absent from the given list stay in the map and stay
     * shown.
     */
    public void setBeacons(List<BCBeacon> beacons) {
        synchronized (this.beacons) {
            // insert present ones
            for (BCBeacon beacon : beacons) {
                putBeacon(beacon);
            }
            this.beacons.clear();
            this.beacons.addAll(filterBeacons(beaconsByCacheId.values()));
            notifyDataSetChanged();
        }
    }

    private void removeBeacon(BCBeacon beacon) {
        if (beacon != null && beacon.getCacheIdentifier() != null) {
            beaconsByCacheId.remove(beacon.getCacheIdentifier());
        }
    }

    /**
     * Builds the text a filter is matched against, in the form "name serial uuid:major:minor". It
     * is upper-cased with Locale.US to match setFilter, so matching ignores case. A null beacon
     * gives empty text, which matches no non-empty filter.
     */
    private String searchText(final BCBeacon beacon) {
        String t;

        if (beacon == null) {
            t = "";
        } else {
            final StringBuffer sb = new StringBuffer();
            sb.append(beacon.getName()).append(' ').
                    append(beacon.getSerialNumber()).append(' ').
                    append(beacon.getProximityUUIDString()).append(":").
                    append(beacon.getMajor()).append(":").
                    append(beacon.getMinor());

            t = sb.toString().toUpperCase(Locale.US);
        }

        return t;
    }

    /**
     * Stores the filter upper-cased in the same way as searchText, so "abc" and "ABC" select the
     * same beacons, and null clears it. Storing alone changes nothing on screen; applyFilter
     * rebuilds the list afterwards.
     */
    public void setFilter(final String filter) {
        synchronized (this.filter) {
            if (filter != null) {
                this.filter = filter.toUpperCase(Locale.US);
            } else {
                this.filter = "";
            }
        }
    }

    public List<BCBeacon> filterBeacons(final Collection<BCBeacon> beacons) {
        final List<BCBeacon> result = new ArrayList<BCBeacon>();
        synchronized (filter) {
            for (final BCBeacon beacon : beacons) {
                // An empty filter keeps every beacon without building its search text.
                if (!filter.isEmpty()) {
                    final String t = searchText(beacon);
                    if (t.contains(filter)) {
                        result.add(beacon);
                    }
                } else {
                    result.add(beacon);
                }
            }
        }

        // Example of the resulting order: accuracies 2.5, null, -1 and 0.7 sort to 0.7, 2.5, -1,
        // null.
        Collections.sort(result, new Comparator() {

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareAccuracy((BCBeacon) lhs, (BCBeacon) rhs);
            }

            public int compareAccuracy(BCBeacon lhs, BCBeacon rhs) {
                // Sort order: non-null beacons before null; known accuracy before null accuracy;
                // non-negative accuracy before negative; then ascending accuracy. Equal
                // non-negative accuracies return 0.
                int i = (lhs == null && rhs == null) ? 0 : (lhs != null ? (rhs == null ? -1 :
                        ((lhs.getAccuracy() == null && rhs.getAccuracy() == null) ? 0 : (lhs.getAccuracy() != null ? (rhs.getAccuracy() == null ? -1 :
                                ((lhs.getAccuracy() < 0 && rhs.getAccuracy() < 0) ? 0 : (lhs.getAccuracy() < 0 ? 1 : (rhs.getAccuracy() < 0 ? -1 :
                                        Double.compare(lhs.getAccuracy(), rhs.getAccuracy())))))
                                : 1))) : 1);
                return i;
            }
        });

        return result;
    }

    /**
     * Only beacons whose cache identifier is in the map are dropped. The list is then rebuilt from
     * what remains, still filtered and sorted.
     */
    public void removeBeacons(List<BCBeacon> beacons) {
        synchronized (this.beacons) {
            for (final BCBeacon beacon : beacons) {
                removeBeacon(beacon);
            }
            this.beacons.clear();
            this.beacons.addAll(filterBeacons(beaconsByCacheId.values()));
            notifyDataSetChanged();
        }
    }

    /**
     * Sets the filter and rebuilds under the same lock as the other updates, so the visible list
     * reflects the new filter at once.
     */
    public void applyFilter(final String f) {
        synchronized (beacons) {
            setFilter(f);
            beacons.clear();
            beacons.addAll(filterBeacons(beaconsByCacheId.values()));
            notifyDataSetChanged();
        }
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SnifferBeaconViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_sniffer_site, parent, false);
            holder = new SnifferBeaconViewHolder(convertView);
            // Every row from this adapter uses extended mode, so sync status drives the more icon,
            // the model line and the mode text.
            holder.enableExtended();
            convertView.setTag(holder);

        } else {
            // A recycled row carries the holder set in its tag when first inflated, so its views
            // are not looked up again.
            holder = (SnifferBeaconViewHolder) convertView.getTag();
        }

        holder.bind(getBeacon(position));

        return convertView;
    }
}
