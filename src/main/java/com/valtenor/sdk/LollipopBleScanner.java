/*
 * Scans with the BluetoothLeScanner API from API 21 onward, on top of ScheduledBleScanner. Start
 * creates a fresh scan id, reports it to the listener, and starts an unfiltered scan whose mode
 * comes from restartScheduleThread. Each result, whether single or batched, becomes a ScanRecord
 * posted to handler2 for delivery to the listener. Stop reports the scan id with the stop time and
 * stops the scan registered with the same callback object.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Interface to Android L [Lollipop/5.X] api scanner.
 */
@TargetApi(21)
class LollipopBleScanner extends ScheduledBleScanner {


    /**
     * Set in the constructor and fetched again at start if still null, because
     * getBluetoothLeScanner returns null while Bluetooth is off.
     */
    private BluetoothLeScanner leScanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {

            // Results without a parsed scan record are dropped.
            if (result != null && result.getScanRecord() != null) {
                if (handler2 != null && handler2.getLooper() != null &&
                        handler2.getLooper().getThread() != null && handler2.getLooper().getThread().isAlive() == true) {

                    // The name is the local name from the advertisement, not the device's own
                    // name, so it is null when the advertiser sends none; getBytes supplies the
                    // raw advertisement.
                    final ScanRecord record = new ScanRecord(getScanId(), new Date(), result.getScanRecord().getDeviceName(),
                            result.getDevice().getAddress(), result.getRssi(), result.getScanRecord().getBytes());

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
        }
        // end onScanResult

        @Override
        public void onBatchScanResults(List<ScanResult> scanResults) {
            BCLog.Log.d("ValteNorBLEScannerScheduledLollipop", "onBatchScanResults: " + scanResults.toString());
            // Batched results are passed one by one through onScanResult, so they go through the
            // same checks and posting path as single results.
            for (ScanResult result : scanResults) {

                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);

            }

        }

        // end onBatchScanResults

        @Override
        public void onScanFailed(int errorCode) {
            // A failure is only logged; nothing here changes the scan state or retries.
            BCLog.Log.d("ValteNorBLEScannerScheduledLollipop", "onscanfailed:" + errorCode);
            Log.e("ValteNorBLEScannerScheduledLollipop", "error: ScanCallback.onScanFailed with code:" + errorCode);
        }
    };

    public LollipopBleScanner(ScannerCallback scanListener) {
        super(scanListener);

        bluetoothAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        } else {
            Log.e("ValteNorBLEScannerScheduledLollipop", "error: mBtAdapter == null");
        }
    }

    /**
     * Start scanning via new api, with the scan mode selected from the current scan state
     */
    @Override
    protected boolean startScanning() {
        boolean didStartScanning = false;
        if (null != bluetoothAdapter && bluetoothAdapter.isEnabled()) {
            if (leScanner == null) {
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
            }
            try {
                UUID uuid = UUID.randomUUID();
                setScanId(uuid);
                if (scanListener != null) {
                    BCLog.Log.d("ValteNorBLEScannerScheduledLollipop", "started scanning " + stateToString(getScanState()));
                    scanListener.onDeviceFound(uuid.toString(), new Date().getTime());
                }
                // The scan mode is chosen at each start, so a state change affects the mode only
                // from the next start.
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(restartScheduleThread())
                        .build();
                /* no scan filters: every advertisement is reported */
                leScanner.startScan(null, settings, scanCallback);
                didStartScanning = true;
            } catch (Exception ex) {
                BCLog.Log.e("ValteNorBLEScannerScheduledLollipop", "Could not start scanning: " + ex.toString());
                Log.e("ValteNorBLEScannerScheduledLollipop", "Could not start scanning: " + ex.toString());
            }
        } else {
            Log.e("ValteNorBLEScannerScheduledLollipop", "error: mBtAdapter == null || !mBtAdapter.isEnabled()");
        }
        return didStartScanning;
    }

    /**
     * Stop scanning via new api
     */
    @Override
    protected boolean stopScanning() {
        boolean didStopScanning = false;
        try {
            BCLog.Log.d("ValteNorBLEScannerScheduledLollipop", "stopped scanning");
            if (scanListener != null) {
                scanListener.onDeviceUpdated(getScanId().toString(), new Date().getTime());
            }
            // Unlike start, stop does not check the adapter; a null leScanner throws, and the
            // catch turns that into a false result.
            leScanner.stopScan(scanCallback);
            didStopScanning = true;
        } catch (Exception ex) {
            BCLog.Log.e("ValteNorBLEScannerScheduledLollipop", "Could not stop scanning: " + ex.toString());
        }
        return didStopScanning;
    }


    /**
     * Selects the scan mode: low power in the background states when adaptive scanning is on, low latency otherwise
     */
    private int restartScheduleThread() {
        // Holds the chosen mode; it stays low latency whenever adaptiveScan is false.
        int lowlatency = ScanSettings.SCAN_MODE_LOW_LATENCY;

        if (adaptiveScan) {

            // For example, with adaptiveScan on, state 4 or 0 gives low power, and state 1, 2 or 3
            // keeps low latency.
            if (getScanState() == 4 || getScanState() == 0) {

                lowlatency = ScanSettings.SCAN_MODE_LOW_POWER;
                BCLog.Log.d("ValteNorBLEScannerScheduledLollipop", "scan mode low power");
            } else {
                BCLog.Log.d("ValteNorBLEScannerScheduledLollipop", "scan mode low latency");
            }
        }
        return lowlatency;
    }

}
