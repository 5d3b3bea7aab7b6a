/*
 * Stand-in for Bluetooth beacons, which are devices and are not rebuilt: under Robolectric's
 * Bluetooth shadows, each beacon delivers scan results to the app's running scans about once a
 * second, in the standard iBeacon layout (manufacturer data with proximity UUID, major, minor and
 * measured power) with its local name, Bluetooth address and an RSSI a run can set.
 */
package com.valtenor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BeaconStandIn {

    /** One advertising beacon. */
    public static class Beacon {
        public final String address;
        public final String name;
        public UUID proximityUUID;
        public int major;
        public int minor;
        public int measuredPower = -59;
        public volatile int rssi;

        public Beacon(String address, String name, UUID proximityUUID, int major, int minor, int rssi) {
            this.address = address;
            this.name = name;
            this.proximityUUID = proximityUUID;
            this.major = major;
            this.minor = minor;
            this.rssi = rssi;
        }

        /** The advertisement: flags, iBeacon manufacturer data, complete local name. */
        byte[] advertisement() {
            byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
            ByteBuffer b = ByteBuffer.allocate(3 + 27 + 2 + nameBytes.length);
            b.put(new byte[]{2, 0x01, 0x06});
            b.put((byte) 26).put((byte) 0xFF).put((byte) 0x4C).put((byte) 0x00).put((byte) 0x02).put((byte) 0x15);
            b.putLong(proximityUUID.getMostSignificantBits()).putLong(proximityUUID.getLeastSignificantBits());
            b.putShort((short) major).putShort((short) minor).put((byte) measuredPower);
            b.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
            return b.array();
        }
    }

    private final List<Beacon> beacons = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean running;

    /** Turns the device's Bluetooth and location on, as a person would before using the app. */
    public BeaconStandIn() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT);
    }

    public Beacon add(Beacon beacon) {
        beacons.add(beacon);
        return beacon;
    }

    /** Starts advertising: every second, each beacon reaches every running scan. */
    public void start() {
        running = true;
        handler.post(this::advertise);
    }

    public void stop() {
        running = false;
        handler.removeCallbacksAndMessages(null);
    }

    private void advertise() {
        if (!running) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<ScanCallback> callbacks = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        for (Beacon beacon : beacons) {
            ScanResult result = new ScanResult(adapter.getRemoteDevice(beacon.address), parse(beacon.advertisement()),
                    beacon.rssi, SystemClock.elapsedRealtimeNanos());
            for (ScanCallback callback : callbacks) {
                callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        handler.postDelayed(this::advertise, 1000);
    }

    /** Android's own parser of advertisements, which is hidden from apps. */
    private static ScanRecord parse(byte[] bytes) {
        try {
            Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
            parse.setAccessible(true);
            return (ScanRecord) parse.invoke(null, (Object) bytes);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
