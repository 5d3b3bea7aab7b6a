/*
 * Scans with the legacy BluetoothAdapter startLeScan and stopLeScan calls and builds on
 * ScheduledBleScanner and BaseScanner for its state. Each start creates a fresh scan id and
 * reports it, with the start time, through the listener's onDeviceFound. Each received
 * advertisement is wrapped in a ScanRecord tagged with the current id and posted to handler2, so
 * the listener receives it on that handler's thread. Stop reports the same id with the stop time
 * and then ends the scan.
 */
package com.valtenor.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.Date;
import java.util.UUID;

/**
 * Scanner using the legacy BluetoothAdapter LE scan api
 */
class JellyBeanBleScanner extends ScheduledBleScanner {

    @SuppressLint("NewApi")
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // only deliver results while the handler thread is alive
            if (handler2 != null && handler2.getLooper() != null &&
                    handler2.getLooper().getThread() != null && handler2.getLooper().getThread().isAlive() == true) {

                // The scan id is read when the advertisement arrives, so each record carries the
                // id of the scan current at that moment; scanRecord holds the raw advertisement
                // bytes.
                final ScanRecord record = new ScanRecord(getScanId(), new Date(), device.getName(), device.getAddress(), rssi, scanRecord);

                handler2.post(new Runnable() {
                    @Override
                    public void run() {
                        if (scanListener != null && record != null) {
                            scanListener.onScanRecord(record);
                        }
                    }
                });
            }
        }
    };

    public JellyBeanBleScanner(ScannerCallback scanListener) {
        super(scanListener);
        // Assigned after super() because the base constructor leaves bluetoothAdapter unset. It is
        // null on a device without Bluetooth, and start and stop then only log an error.
        this.bluetoothAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Start scanning via old api under a new scan id
     */
    @SuppressLint("NewApi")
    @Override
    protected boolean startScanning() {
        boolean didStartScanning = false;

        if (null != bluetoothAdapter && bluetoothAdapter.isEnabled()) {

            try {
                UUID uuid = UUID.randomUUID();
                // The id is set before the listener call and before startLeScan, so the reported
                // id matches the id the callback puts on the records.
                setScanId(uuid);                

                if (scanListener != null) {
                    BCLog.Log.d("ValteNorBLEScannerJellyBean", "started scanning " + stateToString(getScanState()));
                    scanListener.onDeviceFound(uuid.toString(), new Date().getTime());
                }
                boolean result = bluetoothAdapter.startLeScan(leScanCallback);
                // A false result calls stopLeScan with the same callback and returns false; an
                // exception also returns false after logging.
                if (result) {
                    didStartScanning = true;
                } else {
                    BCLog.Log.d("ValteNorBLEScannerJellyBean", "mBtAdapter could not start Le Scan");
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            } catch (Exception ex) {
                BCLog.Log.e("ValteNorBLEScannerJellyBean", "Could not start scanning: " + ex.toString());
            }
        } else {
            Log.e("ValteNorBLEScannerJellyBean", "error: mBtAdapter == null || !mBtAdapter.isEnabled()");
        }

        return didStartScanning;
    }

    /**
     * Stop scanning via old api
     */
    @SuppressLint("NewApi")
    @Override
    protected boolean stopScanning() {
        boolean didStopScanning = false;
        // Stopping requires an enabled adapter; with Bluetooth off, it only logs and returns
        // false.
        if (null != bluetoothAdapter && bluetoothAdapter.isEnabled()) {
            try {
                BCLog.Log.d("ValteNorBLEScannerJellyBean", "stopped scanning");
                if (scanListener != null) {
                    // Hands the listener this scan's id and the time it stopped.
                    scanListener.onDeviceUpdated(getScanId().toString(), new Date().getTime());
                }
                bluetoothAdapter.stopLeScan(leScanCallback);
                didStopScanning = true;
            } catch (Exception ex) {
                BCLog.Log.e("ValteNorBLEScannerJellyBean", "Could not stop scanning: " + ex.toString());
            }
        } else {
            Log.e("ValteNorBLEScannerJellyBean", "error: mBtAdapter == null || !mBtAdapter.isEnabled()");
        }
        return didStopScanning;
    }
}
