/*
 * Stand-in for Bluetooth beacons, which are devices and are not rebuilt: under Robolectric's
 * Bluetooth shadows, each beacon delivers scan results to the app's running scans about once a
 * second, in the standard iBeacon layout (manufacturer data with proximity UUID, major, minor and
 * measured power) and in the native stand-in's own form of the maker's iBeacon ad (the same fields
 * with battery level, firmware and settings version, see stubs/native/valtenor_sdk.c), each with
 * its local name, Bluetooth address and an RSSI a run can set.
 * Its GATT side (the Gatt shadow, named in src/test/resources/robolectric.properties) answers the
 * SDK's commands on the service and characteristics they use, later, as a device does: reads of
 * WATER and INDICATOR, the MILK login (checked against the native stand-in's answer to the WATER
 * challenge) answered with its indication, the legacy and secure settings writes on CONTROL, which
 * the beacon keeps and advertises from then on, and data requests for the device on its USB host
 * port, which a run plugs in.
 */
package com.valtenor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class BeaconStandIn {

    /** One advertising beacon. */
    public static class Beacon {
        public final String address;
        public final String name;
        public UUID proximityUUID;
        public int major;
        public int minor;
        public int measuredPower = -59;
        public int loudnessLevel = 3;
        public int targetSpeedMilliseconds = 500;
        public int modeID = 2;
        public int batteryLevel = 90;
        public byte[] firmware = {0, 3, 0};
        public int version = 1;
        public volatile int rssi;
        /** The device plugged into the beacon's USB host port: answers a request with its response. */
        public Function<byte[], byte[]> usbHost;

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

    private static final Map<String, Beacon> IN_RANGE = new ConcurrentHashMap<>();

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
        IN_RANGE.put(beacon.address, beacon);
        return beacon;
    }

    /** The beacon goes out of range: it advertises no more and takes no connection. */
    public void remove(Beacon beacon) {
        beacons.remove(beacon);
        IN_RANGE.remove(beacon.address);
    }

    /** Starts advertising: every second, each beacon reaches every running scan. */
    public void start() {
        running = true;
        handler.post(this::advertise);
    }

    public void stop() {
        running = false;
        handler.removeCallbacksAndMessages(null);
        IN_RANGE.clear();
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
                    // Unlike Android, which gives a scan only the results that pass its filters,
                    // this stub gives every running scan every advertisement of every beacon,
                    // always with the callback type for all matches.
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

    /**
     * A beacon's GATT server, reached through the connection the SDK opens with connectGatt: one
     * service with CONTROL, INDICATOR (with its configuration descriptor), WATER and MILK.
     */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {

        static final UUID SERVICE = UUID.fromString("DDBFBA71-9C58-4B5F-BE23-E5FDEEF11EF4");
        static final UUID CONTROL = UUID.fromString("67A29537-CA4A-4536-ABEC-8B5C0A5B425B");
        static final UUID INDICATOR = UUID.fromString("EB459771-C9D6-4841-8748-DF477740AC0B");
        static final UUID WATER = UUID.fromString("9993F233-AC1E-4139-84C2-62DB29EA081C");
        static final UUID MILK = UUID.fromString("233E302C-8BD5-42C7-9868-2F8D67555051");
        static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

        @RealObject
        private BluetoothGatt gatt;

        private BluetoothGattService service;

        private boolean indicating;

        private boolean loggedIn;

        /** The WATER challenge last read, and the key of the native stand-in's answer to it. */
        private byte[] water;

        private static final byte[] LOGIN_KEY = {0x02, 0x5F, (byte) 0x83, 0x66, (byte) 0x87, 0x71, (byte) 0xd5, 0x00};

        /** The legacy settings frame and proximity UUID, applied once the version is written. */
        private byte[] settings;

        private byte[] proximityUUID;

        /** The secure update's status (one per connection), IV and settings frames. */
        private byte[] status;

        private byte[] iv;

        private final Map<Integer, byte[]> frames = new TreeMap<>();

        /** The data request being received for the USB host port. */
        private final ByteArrayOutputStream request = new ByteArrayOutputStream();

        private Beacon beacon() {
            return IN_RANGE.get(gatt.getDevice().getAddress());
        }

        private void later(Runnable answer) {
            later(answer, 20);
        }

        /** An answer that comes after the write-ack, which comes after 20 ms. */
        private void later(Runnable answer, long milliseconds) {
            new Handler(Looper.getMainLooper()).postDelayed(answer, milliseconds);
        }

        /** The connection: a beacon in range accepts it; otherwise it fails as out of reach. */
        @Override
        public void setGattCallback(BluetoothGattCallback callback) {
            super.setGattCallback(callback);
            boolean reached = beacon() != null;
            later(() -> callback.onConnectionStateChange(gatt, reached ? BluetoothGatt.GATT_SUCCESS : 133,
                    reached ? BluetoothGatt.STATE_CONNECTED : BluetoothGatt.STATE_DISCONNECTED));
        }

        @Implementation
        @Override
        protected boolean discoverServices() {
            later(() -> {
                service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                service.addCharacteristic(new BluetoothGattCharacteristic(CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
                BluetoothGattCharacteristic indicator = new BluetoothGattCharacteristic(INDICATOR,
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
                indicator.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(indicator);
                service.addCharacteristic(new BluetoothGattCharacteristic(WATER, BluetoothGattCharacteristic.PROPERTY_READ, 0));
                service.addCharacteristic(new BluetoothGattCharacteristic(MILK, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
                getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
            });
            return true;
        }

        @Implementation
        @Override
        protected List<BluetoothGattService> getServices() {
            return service == null ? Collections.emptyList() : Collections.singletonList(service);
        }

        @Implementation
        @Override
        protected BluetoothGattService getService(UUID uuid) {
            return service != null && service.getUuid().equals(uuid) ? service : null;
        }

        @Implementation
        @Override
        protected boolean requestConnectionPriority(int priority) {
            // The priority is ignored: this stub always reports success and changes nothing about
            // the connection.
            return true;
        }

        @Implementation
        @Override
        protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
            // The characteristic and the flag are ignored. In Android, a characteristic's changes
            // reach the callback only after this is enabled. Here, indications are delivered
            // whether or not it was called; only the login answer also waits for the descriptor
            // write.
            return true;
        }

        @Implementation
        @Override
        protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
            indicating = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            later(() -> getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
            return true;
        }

        @Implementation
        @Override
        protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getUuid().equals(WATER) ? challenge()
                    : characteristic.getUuid().equals(INDICATOR) ? new byte[]{0, 0} : null;
            if (value == null) {
                return false;
            }
            later(() -> {
                characteristic.setValue(value);
                getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            });
            return true;
        }

        private byte[] challenge() {
            water = new byte[4];
            new Random().nextBytes(water);
            return water;
        }

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (characteristic.getUuid().equals(MILK)) {
                // The login: the right answer to the challenge opens the settings, as the indication tells.
                loggedIn = value != null && water != null && value.length == water.length;
                for (int i = 0; loggedIn && i < value.length; i++) {
                    loggedIn = value[i] == (byte) (water[i] ^ LOGIN_KEY[i % LOGIN_KEY.length]);
                }
                if (indicating) {
                    later(() -> indicate(new byte[]{0, (byte) (loggedIn ? 1 : 2)}));
                }
            } else if (characteristic.getUuid().equals(CONTROL) && value != null && value.length > 3 && value[0] == 0x13) {
                request(value);
            } else if (characteristic.getUuid().equals(CONTROL) && loggedIn && value != null && value.length > 0) {
                control(value);
            }
            later(() -> getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS));
            return true;
        }

        @Implementation
        @Override
        protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
            characteristic.setValue(value);
            return writeCharacteristic(characteristic) ? BluetoothStatusCodes.SUCCESS : BluetoothStatusCodes.ERROR_UNKNOWN;
        }

        /**
         * Legacy settings: 0x0D with the settings frame (loudness, target speed (2), measured power,
         * mode, major (2), minor (2), privacy minutes (2), station (4)), 0x0E with the proximity UUID,
         * then 0x0F with the version, which makes the beacon advertise them.
         * Secure settings: 0x1D asks for the beacon's status, indicated as 16 new bytes; then 0x15
         * with the IV, 0x16 frames (index, 16 bytes) and 0x17 with the MAC, in the API stand-in's
         * form (see ApiStandIn.secureSettings): a MAC that checks out applies the settings and is
         * answered with a 16-byte status, any other with a failure.
         */
        private void control(byte[] value) {
            byte[] data = Arrays.copyOfRange(value, 1, value.length);
            switch (value[0]) {
                case 0x0D:
                    settings = data;
                    break;
                case 0x0E:
                    proximityUUID = data;
                    break;
                case 0x0F:
                    if (settings != null && settings.length >= 9 && proximityUUID != null && data.length > 0) {
                        apply(settings, proximityUUID, data[0]);
                    }
                    break;
                case 0x1D:
                    if (status == null) {
                        status = new byte[16];
                        new Random().nextBytes(status);
                    }
                    later(() -> indicate(status));
                    break;
                case 0x15:
                    iv = data;
                    frames.clear();
                    break;
                case 0x16:
                    frames.put(data[0] & 0xFF, Arrays.copyOfRange(data, 1, data.length));
                    break;
                case 0x17:
                    ByteBuffer bulk = ByteBuffer.allocate(frames.size() * 16);
                    frames.values().forEach(bulk::put);
                    byte[] plain = bulk.array();
                    boolean valid = iv != null && Arrays.equals(iv, status) && plain.length >= 28
                            && Arrays.equals(Arrays.copyOf(sha256(iv, plain), 16), data);
                    if (valid) {
                        for (int i = 0; i < plain.length; i++) {
                            plain[i] ^= iv[i % 16];
                        }
                        apply(plain, Arrays.copyOfRange(plain, 11, 27), plain[27]);
                    }
                    byte[] answer = valid ? Arrays.copyOf(sha256(data, status), 16) : new byte[]{0, 2};
                    later(() -> indicate(answer), 60);
                    break;
                default:
                    break;
            }
        }

        /**
         * A data request for the USB host port: 0x13, 0xF0, the request's length and up to 17 of
         * its bytes per write. The whole request goes to the device there, and its response comes
         * back in indications of its length and up to 19 of its bytes each.
         */
        private void request(byte[] value) {
            request.write(value, 3, value.length - 3);
            Beacon beacon = beacon();
            if (request.size() < (value[2] & 0xFF) || beacon == null || beacon.usbHost == null) {
                return;
            }
            byte[] response = beacon.usbHost.apply(request.toByteArray());
            request.reset();
            for (int offset = 0; offset < response.length; offset += 19) {
                ByteBuffer part = ByteBuffer.allocate(1 + Math.min(19, response.length - offset));
                part.put((byte) response.length).put(response, offset, part.remaining());
                later(() -> indicate(part.array()), 60);
            }
        }

        private void apply(byte[] settings, byte[] uuid, byte version) {
            Beacon beacon = beacon();
            if (beacon == null) {
                return;
            }
            ByteBuffer frame = ByteBuffer.wrap(settings);
            beacon.loudnessLevel = frame.get(0);
            beacon.targetSpeedMilliseconds = frame.getShort(1) & 0xFFFF;
            beacon.measuredPower = frame.get(3);
            beacon.modeID = frame.get(4);
            beacon.major = frame.getShort(5) & 0xFFFF;
            beacon.minor = frame.getShort(7) & 0xFFFF;
            ByteBuffer proximity = ByteBuffer.wrap(uuid);
            beacon.proximityUUID = new UUID(proximity.getLong(), proximity.getLong());
            beacon.version = version & 0xFF;
        }

        private static byte[] sha256(byte[] first, byte[] second) {
            try {
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                sha.update(first);
                return sha.digest(second);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        private void indicate(byte[] value) {
            BluetoothGattCharacteristic indicator = service.getCharacteristic(INDICATOR);
            indicator.setValue(value);
            getGattCallback().onCharacteristicChanged(gatt, indicator);
        }

        /** The SDK closes the connection itself; the beacon sends no disconnection after that. */
        @Implementation
        @Override
        protected void disconnect() {
        }

        /**
         * Unlike Android, where close releases the client and no callbacks follow, this stub does
         * nothing here, so answers already scheduled with later still reach the callback after
         * close.
         */
        @Implementation
        @Override
        protected void close() {
        }
    }
}
