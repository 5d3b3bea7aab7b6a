/*
 * Scans for nearby beacons for about eleven seconds, lists those whose pending version differs
 * from their current version, then pushes settings to them one at a time. Ranging results arrive
 * in microLocationCallback, which records discovered beacons and schedules UpdateItems in
 * pendingItems; refreshItems mirrors those into ScheduleAdapter, whose ViewHolder renders each
 * row. countdownTask, posted from onCreateView, stops the scan and starts the update chain.
 * b_start_update pushes one beacon, and updateCallback's onDidComplete marks the result and calls
 * b_start_update again a second later. currentItem is the shared slot that lets only one push run
 * at a time.
 */
package com.valtenor.bcreveal;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.valtenor.bcreveal.utils.BeaconReflector;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconCommandCallback;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCMicroLocation;
import com.valtenor.sdk.BCMicroLocationManager;
import com.valtenor.sdk.BCMicroLocationManagerCallback;
import com.valtenor.sdk.BCSite;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutoUpdaterFragment extends BaseFragment {

    protected @InjectView(R.id.ll_top) View ll_top;
    protected @InjectView(R.id.tv_update_status) TextView tv_update_status;
    protected @InjectView(R.id.lv_scheduler) ListView lv_scheduler;
    protected @InjectView(R.id.pb) View pb;
    /**
     * Rows shown in lv_scheduler; it is also the ordered queue that findNextPending walks.
     */
    private ScheduleAdapter adapter;
    private Handler handler;
    /**
     * Scheduled items keyed by beacon ID, so repeated sightings of one beacon reuse its item;
     * these are the same objects that refreshItems places in the adapter.
     */
    private Map<String, UpdateItem> pendingItems;
    /**
     * Every discovered beacon seen during the scan, keyed by beacon ID; its size is the second
     * number in the status text.
     */
    private Map<String, BCBeacon> discoveredBeacons;
    /**
     * Item whose push is running; while non-null it blocks b_start_update from starting another
     * push, and it is cleared when the push completes.
     */
    private UpdateItem currentItem;
    private boolean newBeaconAdded = false;
    /**
     * Set once any push has started, and used to choose between the two closing messages when no
     * pending item remains.
     */
    private boolean updateStarted = false;
    private String title = "Auto updater";
    /**
     * Ticks left before the scan stops; it counts on past zero to run the two final steps.
     */
    private int countdown = 10;
    /**
     * Trace from 10: ticks one second apart lower it to 0 by the tenth tick. The eleventh tick
     * sets -1, stops sniffing and reposts at once, and the next run sets -2 and starts updating.
     * At -2 no branch matches, so the task stops posting itself.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (countdown > 0) {
                countdown--;
                handler.postDelayed(countdownTask, 1000);
            } else if (countdown == 0) {
                countdown--;
                b_stop_sniffing();
                handler.post(countdownTask);
            } else if (countdown == -1) {
                countdown --;
                b_start_update();
            }
        }
    };

    /**
     * Stops ranging and shows the queued rows out of all discovered beacons, for example " 3 of 8
     * nearby beacons need an update...". The cancel button does not remove countdownTask, so the
     * countdown still runs out and starts the updates.
     */
    @OnClick(R.id.b_cancel_sniffing)
    protected void b_stop_sniffing() {
        //stop it
        BCMicroLocationManager.getInstance().stopUpdatingMicroLocation(microLocationCallback);

        pb.setVisibility(View.GONE);
        tv_update_status.setText(String.format(" %d of %d nearby beacons need an update..."
                , adapter.getCount(), discoveredBeacons.size()));
    }

    /**
     * Starts the next scheduled push or reports that none is left; every completed or skipped item
     * leads back here, so this method drives the whole chain until findNextPending returns null.
     */
    @OnClick(R.id.b_start_update)
    protected void b_start_update(){
        // Returning here when the view is gone or the fragment is not marked resumed also ends the
        // chain.
        if(resumed == false || getActivity() == null){
            return;
        }

        // A push is already running, so another tap only shows a toast.
        if(currentItem != null){
            Toast.makeText(getActivity(), "Updating processing...", Toast.LENGTH_LONG).show();
        }
        else {
            UpdateItem item = findNextPending();
            if (item == null) {
                // After any push has started and no item is left this shows "Update completed.";
                // if nothing was ever pushed it shows "No update carried out.".
                tv_update_status.setText(updateStarted ? "Update completed." : "No update carried out.");
            } else {
                item.finished = false;
                item.inProgress = true;

                // Looks up a current beacon object for the item; a null result is handled as out
                // of range.
                BCBeacon beacon = BeaconReflector.getCachedBeacon(item.beacon);
                if (beacon == null) { //beacon is not in range
                    // Marking the item finished and failed keeps findNextPending from picking it
                    // again.
                    item.finished = true;
                    item.inProgress = false;
                    item.failed = true;
                    item.statusText = "Beacon is out of range.";

                    // The posted call runs after this method returns, so each skipped beacon is
                    // handled in its own message rather than in nested calls.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            b_start_update();
                        }
                    });
                } else {
                    // The row now shows the looked-up beacon rather than the one seen while
                    // scanning.
                    item.beacon = beacon;
                    currentItem = item;
                    tv_update_status.setText("Updating beacon " + beacon.getSerialNumber());

                    // Progress and the result come back through updateCallback, which writes to
                    // the currentItem set just above.
                    BeaconReflector.pushSettingsToBeacon(beacon, updateCallback);

                    item.statusText = "Waiting...";
                    updateStarted = true;
                }
                // Redraws the rows to show the spinner or the out-of-range failure.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Walks the adapter in row order and returns the first item that is neither finished nor in
     * progress, or null if there is none; for rows A, B and C with only A finished, B is returned.
     */
    protected UpdateItem findNextPending(){
        for (int i = 0; i < adapter.getCount(); i++) {
            UpdateItem item = adapter.getItem(i);
            if (item.finished == false && item.inProgress == false) {
                return item;
            }
        }
        return null;
    }

    /**
     * Holds one row's views; it is created once per inflated row and reused through the row's tag.
     */
    class ViewHolder {
            @InjectView(R.id.tv_beacon_name) TextView tv_beacon_name;
            @InjectView(R.id.tv_major) TextView tv_major;
            @InjectView(R.id.tv_minor) TextView tv_minor;
            @InjectView(R.id.tv_mode) TextView tv_mode;
            @InjectView(R.id.tv_signal) TextView tv_signal;
            @InjectView(R.id.tv_distance) TextView tv_distance;
            @InjectView(R.id.tv_proximity) TextView tv_proximity;
            @InjectView(R.id.tv_cats) TextView tv_cats;
            @InjectView(R.id.iv_bc_logo) ImageView iv_bc_logo;
            @InjectView(R.id.tv_beacon_sn) TextView tv_beacon_sn;
            @InjectView(R.id.tv_model)     TextView tv_model;
            @InjectView(R.id.tv_firmware)  TextView tv_firmware;
            @InjectView(R.id.iv_more) ImageView iv_more;
            @InjectView(R.id.iv_category) View iv_category;
            @InjectView(R.id.pb_circle) View pb_circle ;

            public ViewHolder(View v) {
                ButterKnife.inject(this, v);
            }

            /**
             * Fills a row from an item; every text view is set on each call, because rows are
             * recycled.
             */
            public void bind(UpdateItem item) {
                if (item == null) {
                    return;
                }
                BCBeacon beacon = item.beacon;

                // The status icon is hidden by default and shown again only for finished items at
                // the end of this method.
                iv_more.setVisibility(View.INVISIBLE);
                iv_category.setVisibility(View.GONE);
                tv_cats.setGravity(Gravity.CENTER_HORIZONTAL);

                pb_circle.setVisibility(item.inProgress ? View.VISIBLE : View.GONE);

                tv_beacon_sn.setText(beacon.getSerialNumber() != null ? beacon.getSerialNumber() : "");

                // A successful finish shows only the version, for example "SN1 [Ver 5]"; any other
                // state shows the change, for example "SN1 [Ver 4 -> 5]".
                if(item.finished && item.failed == false) {
                    String suffix = " [Ver " + beacon.getVersion() + "]";
                    tv_beacon_sn.setText(tv_beacon_sn.getText().toString() + suffix);
                }
                else{
                    String suffix = " [Ver " + beacon.getVersion() + " -> " + beacon.getPendingVersion() + "]";
                    tv_beacon_sn.setText(tv_beacon_sn.getText().toString() + suffix);
                }

                // Beacons with a region show its name and IDs such as "12:" and "7"; others show
                // their Bluetooth address and blank IDs.
                if (beacon.getBeaconRegion() != null) {
                    tv_beacon_name.setText(beacon.getBeaconRegion().getName());
                    tv_major.setText(beacon.getMajor() != null ? Integer.toString(beacon.getMajor()) + ":" : ":");
                    tv_minor.setText(beacon.getMinor() != null ? Integer.toString(beacon.getMinor()) : "");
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

                tv_model.setText(beacon.getModelNumber() != null ? beacon.getModelNumber() : "");
                tv_firmware.setText(beacon.getFirmwareVersion() != null ? beacon.getFirmwareVersion() : "");

                // A missing RSSI is shown as "?? dBm" instead of a number.
                if (beacon.getRSSI() != null) {
                    tv_signal.setText(Integer.toString(beacon.getRSSI()) + "dBm");
                } else {
                    tv_signal.setText("?? dBm");
                }

                // Accuracy is shown with two decimals, so 1.236 becomes "1.24m".
                String displayAccuracy = String.format("%.2f", beacon.getAccuracy());
                tv_distance.setText(displayAccuracy + "m");
                tv_proximity.setText(beacon.getProximity() != null ? beacon.getProximity().getDisplayName(true) : "");
                tv_cats.setText(item.statusText);

                // The third character of the model number picks the image: '2' selects bc_usb and
                // anything else bc_aa. A null or shorter model leaves the image the row had
                // before.
                String sn = beacon.getModelNumber();
                if (sn != null && sn.length() >= 3) {
                    if (sn.charAt(2) == '2') {
                        iv_bc_logo.setImageResource(R.drawable.bc_usb);
                    } else {
                        iv_bc_logo.setImageResource(R.drawable.bc_aa);
                    }
                }

                // Finished items get a red icon if they failed and a blue one if they succeeded.
                if (item.finished) {
                    if (item.failed) {
                        iv_more.setImageResource(R.drawable.icon_red);
                    } else {
                        iv_more.setImageResource(R.drawable.icon_blue);
                    }

                    iv_more.setVisibility(View.VISIBLE);
                }
            }
        }

    /**
     * ArrayAdapter of UpdateItems that inflates rowLayout itself and keeps a ViewHolder in each
     * row's tag; holder is one shared field that is overwritten on every getView call.
     */
    class ScheduleAdapter extends ArrayAdapter<UpdateItem> {
        private int rowLayout;
        LayoutInflater inflater;
        ViewHolder holder;

        public ScheduleAdapter(Activity activity, int layout) {
            super(activity, layout);
            inflater = activity.getLayoutInflater();
            rowLayout = layout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A new row is inflated with a fresh holder, while a recycled row reuses the holder
            // stored in its tag.
            if (row == null) {
                row = inflater.inflate(rowLayout, parent, false);
                holder = new ViewHolder(row);

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            UpdateItem item = getItem(position);
            holder.bind(item);
            return row;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("AutoUpdaterFragment", "onCreate()");
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // With currentItem cleared, the first b_start_update call is not treated as a running
        // push.
        currentItem = null;
        // The handler must exist before onCreateView posts countdownTask to it.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("AutoUpdaterFragment", "onCreateView()");
        View rootView = inflater.inflate(
                R.layout.frag_autoupdater, container, false);

        injectViewsWithTitles(rootView, title, null);

        // The adapter and both maps are rebuilt with each new view, so the schedule starts empty
        // every time.
        adapter = new ScheduleAdapter(getActivity(), R.layout.row_sniffer_site);
        pendingItems = new HashMap<>();
        discoveredBeacons = new HashMap<>();

        lv_scheduler.setAdapter(adapter);

        pb.setVisibility(View.VISIBLE);

        // Ranging and the countdown start together, and the countdown stops the ranging on its
        // final ticks.
        BCMicroLocationManager.getInstance().startUpdatingMicroLocation(microLocationCallback);
        // Reset to 10 so that a recreated view gets a full scan period again.
        countdown = 10;
        handler.postDelayed(countdownTask, 1000);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        Log.i("AutoUpdaterFragment", "onDestroyView()");
        // Removes any pending countdown tick so it cannot stop or start anything after the views
        // are gone, then stops ranging.
        handler.removeCallbacks(countdownTask);
        BCMicroLocationManager.getInstance().stopUpdatingMicroLocation(microLocationCallback);
        super.onDestroyView();
    }

    /**
     * Receives progress and the result of the push started by b_start_update, and applies both to
     * currentItem.
     */
    private BCBeaconCommandCallback updateCallback = new BCBeaconCommandCallback() {
        @Override
        public void onDidUpdateStatus() {

        }

        @Override
        public void onDidUpdateProgress(final int progress, final String message) {
            if(resumed == false || getActivity() == null ){
                return;
            }
            // Progress 40 with message "Writing" shows as "40% Writing".
            currentItem.statusText = progress + "% " + message;
            // The redraw is posted to the UI thread, since this callback is not assumed to run
            // there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onDidComplete(BCError error) {
            // Logs 999 in place of a status code when there is no error object.
            Log.d("AutoUpdaterFragment", "error code:" + (error == null ? 999 : error.getStatusCode()) + ",msg:" + (error == null ? "nil" : error.getMessage()));

            // A null error or status code 0 counts as success; any other code marks the item
            // failed and shows the error's message.
            if(error == null || error.getStatusCode() == 0) {
                currentItem.finished = true;
                currentItem.failed = false;
                currentItem.inProgress = false;
                currentItem.statusText = "Success";
            }
            else {
                if(error.getStatusCode() == -2){
                    Log.d("AutoUpdaterFragment", "-2");
                }
                currentItem.statusText = error.getMessage();
                currentItem.finished = true;
                currentItem.inProgress = false;
                currentItem.failed = true;
            }
            // The item's result is recorded before this check, so it is kept even if the fragment
            // stopped; only the chain of further pushes ends here.
            if(resumed == false || getActivity() == null){
                currentItem = null;
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                    currentItem = null;
                    tv_update_status.setText("Waiting for scheduling ");
                    // Waits one second, then starts the next pending item, which is what moves the
                    // queue forward.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            b_start_update();
                        }
                    }, 1000);
                }
            });
        }

        @Override
        public void onDidResponseData(List<ByteBuffer> responseDataList) {

        }
    };

    /**
     * Only onDidUpdateMicroLocation does anything; the other ranging callbacks are ignored.
     */
    private BCMicroLocationManagerCallback microLocationCallback = new BCMicroLocationManagerCallback() {
        @Override
        public void onDidEnterSite(BCSite bcSite) {

        }

        @Override
        public void onDidExitSite(BCSite bcSite) {

        }

        @Override
        public void onDidUpdateNearbySites(List<BCSite> list) {

        }

        @Override
        public void onDidRangeBeaconsForSiteID(BCSite bcSite, List<BCBeacon> list) {

        }

        @Override
        public void onDidUpdateMicroLocation(List<BCMicroLocation> list) {
            if (BCRevealApp.enabled) {
                Log.i("AutoUpdaterFragment", "onDidUpdateMicroLocation()");
            }
            if(getActivity() == null || resumed == false){
                return;
            }

            // Only the last micro-location in the list and its beacons are used.
            List<BCBeacon> fixedBeacons = list.get(list.size()-1).getBeacons();
            for(BCBeacon beacon : fixedBeacons){
                String pendingVersion = beacon.getPendingVersion();
                String currentVersion = beacon.getVersion();

                // Only discovered beacons are counted or scheduled.
                if(beacon.isDiscovered()) {
                    discoveredBeacons.put(beacon.getBeaconID(), beacon);

                    // A beacon is scheduled when its pending version is set and differs from its
                    // current version: current "4" with pending "5" is scheduled, while equal
                    // versions or a null pending version are not.
                    if (pendingVersion != null && pendingVersion.equals(currentVersion) == false) {
                        // A beacon that is already scheduled only gets its newest beacon object,
                        // so the map holds one item per beacon ID.
                        UpdateItem item = pendingItems.get(beacon.getBeaconID());
                        if (item == null) {
                            pendingItems.put(beacon.getBeaconID(), new UpdateItem(beacon));
                            newBeaconAdded = true;
                        } else {
                            item.beacon = beacon;
                        }
                    }
                }
            }

            // The UI work checks resumed again because it runs later, on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(resumed){
                        tv_update_status.setText(String.format("Sniffing: %d of %d nearby beacons need an update..."
                                , adapter.getCount(), discoveredBeacons.size()));
                        // Copies the scheduled items into the list.
                        refreshItems();
                    }
                }
            });
        }

        @Override
        public void didBeginVisitForBeaconsWithSerialNumbers(List<String> list) {

        }

        @Override
        public void didEndVisitForBeaconsWithSerialNumbers(List<String> list) {

        }
    };

    /**
     * Matches the item to an unfinished row with the same beacon ID and refreshes that row's
     * beacon; with no such row, the item is appended. Finished rows are never matched.
     */
    public void addOrUpdateItem(UpdateItem item) {
        boolean found = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            UpdateItem tempItem = adapter.getItem(i);
            if (tempItem.finished == false && tempItem.beacon.getBeaconID().equals(item.beacon.getBeaconID())) {
                found = true;
                tempItem.beacon = item.beacon;
                adapter.notifyDataSetChanged();
                break;
            }
        }

        if (found == false) {
            adapter.add(item);
        }
    }

    /**
     * Passes every scheduled item to addOrUpdateItem, so HashMap iteration order, not discovery
     * order, decides where new rows are appended.
     */
    public void refreshItems() {
        for (UpdateItem item : pendingItems.values()) {
                addOrUpdateItem(item);
        }
    }

    /**
     * One beacon's place in the schedule: a new item is scheduled, b_start_update sets inProgress,
     * and completion or an out-of-range lookup sets finished, with failed recording the outcome.
     * statusText is the line shown in the row.
     */
    class UpdateItem {
        BCBeacon beacon;
        boolean finished;
        boolean inProgress;
        boolean failed;
        int attemptCount;
        String statusText;

        public UpdateItem(BCBeacon beacon) {
            this.beacon = beacon;
            finished = false;
            inProgress = false;
            failed = false;
            attemptCount = 0;
            statusText = "Scheduled";
        }
    }

}
