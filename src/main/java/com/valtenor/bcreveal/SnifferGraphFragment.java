/*
 * Lists nearby beacons, showing each one's identity, signal readings and a bar chart of its stored
 * signal history, and opens a detail screen when a beacon row is tapped. onCreateView inflates the
 * layout, injects views, builds the BeaconFilter and SnifferAdapter, and starts micro-location
 * updates with locationCallback. onDestroyView stops those updates with the same callback. Four
 * toggle buttons each set one mode flag, select their own button, clear the list and show the
 * progress view. SnifferAdapter draws rows through a ViewHolder, which reads counts and histories
 * from the fragment's two beacon maps.
 */
package com.valtenor.bcreveal;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.androidplot.ui.SeriesRenderer;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.valtenor.bcreveal.utils.PinnedSectionListView;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCCategory;
import com.valtenor.sdk.BCMicroLocationManager;
import com.valtenor.sdk.BCMicroLocationManagerCallback;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public class SnifferGraphFragment extends BaseFragment {

    private static String logTag = SnifferGraphFragment.class.getSimpleName();
    String         pageTitle;

    /**
     * The same object is passed to both startUpdatingMicroLocation and stopUpdatingMicroLocation,
     * so the stop call refers to the registration the start call made.
     */
    private BCMicroLocationManagerCallback locationCallback;

    @InjectView(R.id.pb)             View pb;
    @InjectView(R.id.lv_sniffer)     ListView lv_sniffer;

    SnifferAdapter adapter;


    BeaconFilter session;
    /**
     * After any toggle click exactly one of these four flags is true; onCreateView sets siteMode
     * to match b_site being selected at start.
     */
    boolean siteMode;
    boolean modeMode;
    boolean proximityMode;
    boolean updatesMode;

    @InjectView(R.id.b_site)         TextView b_site;
    @InjectView(R.id.b_mode)         TextView b_mode;
    @InjectView(R.id.b_proximity)    TextView b_proximity;
    @InjectView(R.id.b_updates)      TextView b_updates;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(logTag, "onCreate()");
        // allow menu items, present on this fragment
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        Log.i(logTag, "onResume()");
        super.onResume();

        // The fragment lifecycle runs onCreateView before onResume, so adapter already exists
        // here; clearing it drops rows left from before the pause.
        adapter.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(logTag, "onCreateView()");
        View v = inflater.inflate(R.layout.frag_sniffer, container, false);
        injectViewsWithTitles(v, pageTitle, null);

        session = new BeaconFilter();

        // row_sniffer_site is only the ArrayAdapter's default resource; getView inflates its own
        // layouts for both kinds of row.
        adapter = new SnifferAdapter(getActivity(), R.layout.row_sniffer_site);
        siteMode = true;

        lv_sniffer.setAdapter(adapter);

        lv_sniffer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the list's own adapter at the tapped position. Label rows
                // only log; beacon rows open a BeaconFragment with the beacon put into its
                // arguments as a Parcelable under BCRevealApp.itemKey.
                SnifferItem item = (SnifferItem) lv_sniffer.getAdapter().getItem(position);
                Log.i(logTag, "position=" + position + " item=" + item.label);
                if (item.kind == SnifferItem.SNIFFER_BEACON) {
                    BCBeacon bb = item.beacon;
                    Log.i(logTag, "position bb.getName()=" + bb.getName());
                    Fragment f = new BeaconFragment();
                    Bundle b = new Bundle();
                    b.putParcelable(BCRevealApp.itemKey, bb);
                    f.setArguments(b);
                    ((MainActivity)getActivity()).showFragment(f);
               } else {
                    Log.i(logTag, "position text=" + item.label);
                }
            }
        });


        // Updates start here and stop in onDestroyView, so they run only while this fragment's
        // view exists.
        BCMicroLocationManager.getInstance().startUpdatingMicroLocation(locationCallback);
        // Selects the site button to match siteMode = true above, so the button state and the flag
        // agree from the start.
        b_site.setSelected(true);

        return v;
    }

    @Override
    public void onDestroyView() {
        Log.i(logTag, "onDestroyView()");
        super.onDestroyView();

        BCMicroLocationManager.getInstance().stopUpdatingMicroLocation(locationCallback);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(logTag, "onViewCreated() lv_sniffer=" + lv_sniffer);
    }

    @OnClick(R.id.b_site)
    public void b_site() {
        // Switches to site mode: sets only siteMode, selects only b_site, empties the list and
        // shows pb.
        Log.i(logTag, "click site");
        siteMode = true;
        modeMode = false;
        proximityMode = false;
        updatesMode = false;
        b_site.setSelected(true);
        b_mode.setSelected(false);
        b_proximity.setSelected(false);
        b_updates.setSelected(false);
        adapter.clear();
        pb.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.b_mode)
    public void b_mode() {
        // Switches to mode mode in the same way: only modeMode and b_mode are set, then pb is
        // shown and the list is emptied.
        Log.i(logTag, "click mode");
        siteMode = false;
        modeMode = true;
        proximityMode = false;
        updatesMode = false;
        b_site.setSelected(false);
        b_mode.setSelected(true);
        b_proximity.setSelected(false);
        b_updates.setSelected(false);
        pb.setVisibility(View.VISIBLE);
        adapter.clear();
    }

    @OnClick(R.id.b_proximity)
    public void b_proximity() {
        // Same pattern for proximity: only proximityMode and b_proximity end up set.
        Log.i(logTag, "click proximity");
        siteMode = false;
        modeMode = false;
        proximityMode = true;
        updatesMode = false;
        b_site.setSelected(false);
        b_mode.setSelected(false);
        b_proximity.setSelected(true);
        b_updates.setSelected(false);
        pb.setVisibility(View.VISIBLE);
        adapter.clear();
    }

    @OnClick(R.id.b_updates)
    public void b_updates() {
        // Same pattern for updates: only updatesMode and b_updates end up set.
        Log.i(logTag, "click updates");
        siteMode = false;
        modeMode = false;
        proximityMode = false;
        updatesMode = true;
        b_site.setSelected(false);
        b_mode.setSelected(false);
        b_proximity.setSelected(false);
        b_updates.setSelected(true);
        pb.setVisibility(View.VISIBLE);
        adapter.clear();
    }



    /**
     * Both maps are keyed by the BCBeacon object, so lookups depend on BCBeacon's equals and
     * hashCode. bindBeacon shows -1 when a beacon has no count, and drawHistory leaves the plot
     * untouched when a beacon has no history.
     */
    Map<BCBeacon, Integer> beaconCounts = new HashMap<BCBeacon, Integer>();
    /**
     * Each beacon's history is a sorted map whose keys become bar x positions and whose values
     * become bar heights; the sorting keeps the bars in ascending key order.
     */
    Map<BCBeacon, SortedMap<Integer, Integer>> beaconSignals = new HashMap<BCBeacon, SortedMap<Integer, Integer>>();


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The reload action only empties the list, and the item is still passed on to super.
        if (item.getItemId() == R.id.action_reload) { Log.i(logTag, "action_reload");
            adapter.clear();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * A list row that is either a beacon (kind SNIFFER_BEACON, with beacon set) or a section label
     * (kind SNIFFER_LABEL, with label and colorIndex set). kind is also the adapter's view type,
     * so the two constants must stay within 0 and 1 to fit the type count of 2.
     */
    static class SnifferItem {
        public static final int SNIFFER_BEACON = 0;
        public static final int SNIFFER_LABEL = 1;
        public int kind;
        public  BCBeacon beacon;
        public String label;
        public int colorIndex;

        @Override
        public String toString() {
            // Beacon rows print their beacon id and label rows their label, so a beacon row must
            // carry a non-null beacon.
            return kind == SNIFFER_BEACON ? beacon.getBeaconID() : label;
        }

    }

    class SnifferAdapter extends ArrayAdapter<SnifferItem> implements PinnedSectionListView.PinnedSectionAdapter {
        /**
         * Label backgrounds cycle through these four colours by colorIndex modulo 4; for example
         * colorIndex 5 gives 5 % 4 = 1, which is orange_light.
         */
        private final int[] rowColors = {R.color.green_light, R.color.orange_light, R.color.blue_light, R.color.red_light};
        /**
         * This field is reassigned on every beacon row that getView builds; each row's own holder
         * is kept in its view's tag.
         */
        ViewHolder holder;

        public SnifferAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final SnifferItem item = getItem(position);
            View view;
            // Label rows are inflated anew on every call and never reuse convertView; their number
            // badge is always hidden.
            if (item.kind == SnifferItem.SNIFFER_LABEL) {
                view = getActivity().getLayoutInflater().inflate(R.layout.row_separator, parent, false);
                view.setBackgroundColor(parent.getResources().getColor(rowColors[item.colorIndex % rowColors.length]));
                TextView tv_title = (TextView)view.findViewById(R.id.tv_title);
                tv_title.setText(item.label);
                TextView tv_num_badge = (TextView)view.findViewById(R.id.tv_num_badge);
                tv_num_badge.setVisibility(View.GONE);
            } else {
                // Because getItemViewType returns kind, any convertView passed here was built as a
                // beacon row, so its tag holds a ViewHolder.
                if (convertView == null) {
                    view = getActivity().getLayoutInflater().inflate(R.layout.row_beacon_graph, parent, false);
                    holder = new ViewHolder(view);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ViewHolder) view.getTag();
                }
                holder.bindBeacon(item.beacon);
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).kind;
        }

        @Override
        public boolean isItemViewTypePinned(int position) {
            // Only the row at index 1 is reported as pinned, whatever its kind.
            return position == 1;
        }

    }

    protected class ViewHolder {
        /**
         * Each holder has its own formatter and series: bars are filled cyan with light-grey
         * borders.
         */
        ColoredBarFormatter formatter = new ColoredBarFormatter(Color.CYAN, Color.LTGRAY);
        private XYSeries series;

        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
            // setupPlot must come after injection because it configures the injected plot.
            setupPlot();
        }

        BCBeacon beacon;

        @InjectView(R.id.tv_beacon_name) TextView    tv_beacon_name;
        @InjectView(R.id.tv_major)       TextView    tv_major;
        @InjectView(R.id.tv_minor)       TextView    tv_minor;
        @InjectView(R.id.tv_mode)        TextView    tv_mode;
        @InjectView(R.id.tv_signal)      TextView    tv_signal;
        @InjectView(R.id.tv_distance)    TextView    tv_distance;
        @InjectView(R.id.tv_proximity)   TextView    tv_proximity;
        @InjectView(R.id.tv_cats)        TextView    tv_cats;
        @InjectView(R.id.tv_count)       TextView    tv_count;
        @InjectView(R.id.plot)           XYPlot      plot;

        /**
         * With a region, the row shows the region name and splits major and minor across two
         * views; for example major 5 and minor 12 show as "5:" and "12". Without a region it shows
         * the Bluetooth address and blank major and minor. A null mode or proximity shows an empty
         * string, and a null RSSI shows "?? dBm".
         */
        public void bindBeacon(BCBeacon b) {
            beacon = b;
            if (beacon.getBeaconRegion() != null) {
                tv_beacon_name.setText(beacon.getBeaconRegion().getName());
                tv_major.setText(beacon.getMajor() != null ? Integer.toString(beacon.getMajor().intValue()) + ":" : ":");
                tv_minor.setText(beacon.getMinor() != null ? Integer.toString(beacon.getMinor().intValue()) : "");
            } else {
                tv_beacon_name.setText(beacon.getBluetoothAddress());
                tv_major.setText("");
                tv_minor.setText("");
            }
            if (beacon.getBeaconMode() != null) {
                tv_mode.setText(beacon.getBeaconMode().getDisplayName());
            } else {
                tv_mode.setText("");
            }
            if (beacon.getRSSI() != null) {
                tv_signal.setText(Integer.toString(beacon.getRSSI().intValue()) + "dBm");
            } else {
                tv_signal.setText("?? dBm");
            }

            // Accuracy is shown with two decimals in the default locale, so 1.234 becomes "1.23m".
            tv_distance.setText(String.format("%.2f", beacon.getAccuracy()) + "m");
            tv_proximity.setText(beacon.getProximity() != null ? beacon.getProximity().getDisplayName(true) : "");
            if (beacon.getCategories() != null) {
                StringBuilder sbCats = new StringBuilder();
                for (BCCategory cat : beacon.getCategories()) {
                    sbCats.append(cat.getName() + " ");
                }
                tv_cats.setText(sbCats.toString());
            }

            // Shows -1 when no count is stored for this beacon; the map is looked up twice.
            tv_count.setText(beaconCounts.get(beacon) == null ? "-1" : Integer.toString(beaconCounts.get(beacon).intValue()));

            drawHistory(beacon);

        }


        /**
         * Domain and range values are printed as whole numbers with one label per tick. The range
         * is fixed at 0 at the bottom and starts at 10 at the top, growing as needed. The domain
         * is fixed at -50 on the right and starts at -100 on the left, growing as needed.
         */
        private void setupPlot() {
            plot.getGraphWidget().setDomainValueFormat(new DecimalFormat("0"));
            plot.getGraphWidget().setRangeValueFormat(new DecimalFormat("0"));
            plot.setTicksPerDomainLabel(1);
            plot.setTicksPerRangeLabel(1);
            plot.setRangeLowerBoundary(0, BoundaryMode.FIXED);
            plot.setRangeUpperBoundary(10, BoundaryMode.GROW);
            plot.setDomainUpperBoundary(-50, BoundaryMode.FIXED);
            plot.setDomainLowerBoundary(-100, BoundaryMode.GROW);


        }


        /**
         * Copies the sorted history's keys and values into parallel lists in ascending key order;
         * for example {-80=2, -70=5} gives xx [-80, -70] and yy [2, 5]. It then replaces the
         * plot's series with one built from these lists and redraws.
         */
        private void drawHistory(BCBeacon b) {
            SortedMap<Integer, Integer> data = beaconSignals.get(b);
            Log.i(logTag, "b=" + b.getName() + " data=" + data);
            if (data != null) {
                int len = data.keySet().size();
                Log.i(logTag, "data.keySet()=" + data.keySet());
                List<Integer> xx = new ArrayList<Integer>();
                List<Integer> yy = new ArrayList<Integer>();
                for (Integer i : data.keySet()) {
                    xx.add(i);
                    yy.add(data.get(i));
                }
                Log.i(logTag, "xx=" + xx);
                Log.i(logTag, "yy=" + yy);
                // Removes the earlier series so the plot draws only the current beacon's bars.
                for (XYSeries series : plot.getSeriesSet()) {
                    plot.removeSeries(series);
                }
                series = new SimpleXYSeries(xx, yy, "ll");
                plot.addSeries(series, formatter);
                plot.redraw();
            }
        }

        /**
         * Returns BarRenderer as both the renderer class and the renderer instance, so any series
         * that uses this formatter is drawn as bars.
         */
        class ColoredBarFormatter extends BarFormatter {
            public ColoredBarFormatter(int fillColor, int borderColor) {
                super(fillColor, borderColor);
            }

            @Override
            public Class<? extends SeriesRenderer> getRendererClass() {
                return BarRenderer.class;
            }

            @Override
            public SeriesRenderer getRendererInstance(XYPlot plot) {
                return new BarRenderer<ColoredBarFormatter>(plot);
            }
        }
    }
}
