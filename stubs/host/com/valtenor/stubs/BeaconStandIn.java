/*
 * Stand-in for Bluetooth beacons, which are devices and are not rebuilt: under Robolectric's
 * Bluetooth shadows, each beacon delivers scan results to the app's running scans about once a
 * second, in the standard iBeacon layout (manufacturer data with proximity UUID, major, minor and
 * measured power) and in the native stand-in's own form of the maker's iBeacon ad (the same fields
 * with battery level, firmware and settings version, see stubs/native/valtenor_sdk.c), each with
 * its local name, Bluetooth address and an RSSI a run can set.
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
        public int batteryLevel = 90;
        public byte[] firmware = {0, 3, 0};
        public int version = 1;
        public volatile int rssi;

        public Beacon(String address, String name, UUID proximityUUID, int major, int minor, int rssi) {
            this.address = address;
            this.name = name;
            this.proximityUUID = proximityUUID;
            this.major = major;
            this.minor = minor;
            this.rssi = rssi;
        }

        /** The advertisements: flags, iBeacon manufacturer data in either form, complete local name. */
        byte[][] advertisements() {
            return new byte[][]{advertisement(new byte[]{0x4C, 0x00, 0x02, 0x15}, new byte[0]),
                    advertisement(new byte[]{(byte) 0xFF, (byte) 0xFF, 2}, ByteBuffer.allocate(6).put((byte) batteryLevel)
                            .put(firmware).putShort((short) version).array())};
        }

        private byte[] advertisement(byte[] head, byte[] tail) {
            byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
            int dataLength = head.length + 21 + tail.length;
            ByteBuffer b = ByteBuffer.allocate(3 + 2 + dataLength + 2 + nameBytes.length);
            b.put(new byte[]{2, 0x01, 0x06});
            b.put((byte) (dataLength + 1)).put((byte) 0xFF).put(head);
            b.putLong(proximityUUID.getMostSignificantBits()).putLong(proximityUUID.getLeastSignificantBits());
            b.putShort((short) major).putShort((short) minor).put((byte) measuredPower).put(tail);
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
            for (byte[] advertisement : beacon.advertisements()) {
                ScanResult result = new ScanResult(adapter.getRemoteDevice(beacon.address), parse(advertisement),
                        beacon.rssi, SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : callbacks) {
                    callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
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
