package com.valtenor.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

/**
 * The GATT connection a beacon command runs on: finds and connects the device, gives the open
 * GATT and the beacon's service, and hears when the command finishes or fails.
 */
interface BCBeaconConnectionHandler {
    /**
     * Package-private, so only classes in com.valtenor.sdk implement or call it.
     */
    BluetoothDevice getDevice(String identifier);

    BluetoothGatt getGatt();

    BluetoothGattService getGattService();

    void connect(BluetoothDevice device);

    void disconnect(BluetoothDevice device);

    void onCommandFinished(BCBeaconCommand command);

    void onCommandFailed(BCBeaconCommand command, BCError error);
}
