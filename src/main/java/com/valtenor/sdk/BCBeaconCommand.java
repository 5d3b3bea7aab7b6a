package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * One command run against a beacon over its GATT connection. Login is a chain of steps. Each step
 * swaps currentCallback, and every GATT result passed to invokeCallback goes to whichever step is
 * current. Failures end in failWithMessage, which reports to the connection handler.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BCBeaconCommand {
    /**
     * These characteristics are looked up in the connection's GATT service. CLIENT_CONFIG_UUID
     * names the descriptor on the indicator characteristic that setIndicatorNotification writes to
     * turn indications on or off.
     */
    public static final UUID INDICATOR_UUID = UUID.fromString("EB459771-C9D6-4841-8748-DF477740AC0B");
    public static final UUID WATER_UUID = UUID.fromString("9993F233-AC1E-4139-84C2-62DB29EA081C");
    public static final UUID MILK_UUID = UUID.fromString("233E302C-8BD5-42C7-9868-2F8D67555051");
    public static final UUID CONTROL_UUID = UUID.fromString("67A29537-CA4A-4536-ABEC-8B5C0A5B425B");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The constructor makes this the default current callback. It sets the state directly, so
     * there is no timestamp update or log.
     */
    ValueCallback onFinished = new ValueCallback() {
        @Override
        public void onResult(Object result) {
            BCBeaconCommand.this.state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED;
        }
    };
    protected BCBeaconInternal beacon;
    protected BCBeaconCommandState state;
    protected Date lastStateChange;
    protected BluetoothDevice device;
    protected int bulkOffset;
    protected int bulkLength;
    protected int bulkChunkSize;
    protected byte[] bulkData;
    public int commandFlags;
    protected byte[] passcode;
    protected BCBeaconIndicatorResponse indicatorResponse;
    protected ValueCallback currentCallback;
    protected String identifier;
    private BCBeaconConnectionHandler connection;
    private byte[] milk = null;
    /**
     * write milk to the beacon.
     */
    ValueCallback onReadWater = new ValueCallback() {
        @Override
        public void onResult(final Object result) {
            // Handles the result of the water read started by loginLegacy. The result is cast
            // unchecked, so it must be a characteristic.
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) result;
            if (ch.getUuid().compareTo(WATER_UUID) == 0) { // read water
                final byte[] waterData = ch.getValue();
                BCLog.Log.d("BCBeaconCommand", "water :" + GsonHolder.getGson().toJson(waterData));
                // The length of the water value picks the login path. Exactly 4 bytes goes
                // straight to computeMilk and exactly 8 goes to the passcode path. Other lengths
                // from 5 to 18 carry a two-byte header, and anything else (0 to 3, or over 18)
                // falls back to four zero bytes. Because 8 is tested first, an 8-byte value is
                // never parsed as a header.
                if (waterData.length == 4) {
                    computeMilk(waterData);
                } else if (waterData.length == 8) {
                    writeMilkForPasscode(waterData);
                } else if (waterData.length > 4 && waterData.length <= 18) {
                    byte secType = waterData[0];
                    byte secLength = waterData[1];
                    // In the header form, byte 0 is the security type and byte 1 is the payload
                    // length, which must equal the remaining byte count. For example, 10 bytes
                    // with byte 1 = 8 puts the payload at offsets 2 to 9. Passing this check also
                    // bounds secLength to 3..16, so the allocation and copy below stay in range.
                    if (waterData.length - 2 != secLength) {
                        BCBeaconCommand.this.setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
                        failWithMessage("Water length does not match length in header");
                    } else {
                        byte[] waterDataByte = new byte[secLength];
                        System.arraycopy(waterData, 2, waterDataByte, 0, secLength);
                        BCLog.Log.d("BCBeaconCommand", "secType:" + secType + ", waterData: " + GsonHolder.getGson().toJson(waterDataByte));
                        if (secType == BCBeaconUpdates.BCBeaconSecurityType.NONE.getValue()) { //no security
                            computeMilk(waterDataByte);
                        } else if (secType == BCBeaconUpdates.BCBeaconSecurityType.PASSCODE.getValue()) {//passcode
                            writeMilkForPasscode(waterDataByte);
                        } else if (secType == BCBeaconUpdates.BCBeaconSecurityType.TRIPLE_KEY.getValue() && indicatorStatus != null) { //fetch milk from api
                            BCBeaconCommand.this.setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_GET_MILK_FROM_API);
                            requestMilkFromApi(waterDataByte, indicatorStatus);
                        } else if (secType == BCBeaconUpdates.BCBeaconSecurityType.TWO_KEY.getValue() ||
                                secType == BCBeaconUpdates.BCBeaconSecurityType.LEGACY.getValue()) {//2key legacy
                            computeMilk(waterDataByte);
                        } else {
                            BCLog.Log.d("BCBeaconCommand", "Security type not recognized or not valid");
                            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
                            failWithMessage("Security type not recognized or not valid");
                        }
                    }
                } else {
                    BCLog.Log.d("BCBeaconCommand", "auth is probably disabled");
                    computeMilk(new byte[]{0, 0, 0, 0});
                }
            } else if (ch.getUuid().compareTo(INDICATOR_UUID) == 0) {
                // Indicator changes during this step are only logged.
                BCLog.Log.d("BCBeaconCommand", "indicator data druing writing milk: " + GsonHolder.getGson().toJson(ch.getValue()));
            }
        }
    };
    /**
     * wait for the indicator status change response.
     */
    ValueCallback onMilkDescriptorWritten = new ValueCallback() {
        @Override
        public void onResult(Object result) {
            // Anything that is not a descriptor is ignored. This relies on milk having been
            // computed already.
            BluetoothGattDescriptor cd = result instanceof BluetoothGattDescriptor ? (BluetoothGattDescriptor) result : null;
            if (cd != null) {
                final boolean success = writeCharacteristic(milk, MILK_UUID);
                if (!success) {
                    failWithMessage("Write milk fail");
                } else {
                    setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_LOGIN_WRITE_MILK);
                    setCurrentCallback(onLoginStatusNotified);
                    BCLog.Log.d("BCBeaconCommand", "write milk");
                }
            }
        }
    };
    /**
     * The callback that takes over once login ends. It is cleared after the handover, so it runs
     * at most once per login.
     */
    private ValueCallback pendingCallback = null;
    /**
     * The status read from the indicator; only the triple-key path uses it.
     */
    private byte[] indicatorStatus = null;
    ValueCallback onLoginStatusNotified = new ValueCallback() {
        @Override
        public void onResult(Object result) {
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) result;
            // Needs at least two bytes from the indicator; shorter or missing values fail the
            // login.
            if (ch == null || ch.getValue() == null || ch.getValue().length < 2) {
                failWithMessage("error data from indicator output.");
                return;
            }
            byte[] bytes = ch.getValue();
            int value = bytes[0] << 8 | bytes[1];
            if (connection != null) {
                BluetoothGatt gatt = connection.getGatt();
                BluetoothGattService svc = connection.getGattService();
                if (gatt != null && svc != null) {
                    BluetoothGattCharacteristic ch3 = svc.getCharacteristic(INDICATOR_UUID);
                    // This only re-enables local delivery of indicator changes. No descriptor is
                    // written here, so the beacon-side setting is left as it is.
                    gatt.setCharacteristicNotification(ch3, true);
                }
            }
            // Unlike onMilkResponse, this hands over by invoking the pending callback at once with
            // a null result, then clears it.
            pendingCallback.onResult(null);
            pendingCallback = null;
            BCLog.Log.d("BCBeaconCommand", "mLoginStatusNotifiedCallback read indicator");
        }
    };
    ValueCallback onReadStatusIndicator = new ValueCallback() {
        @Override
        public void onResult(final Object result) {
            // First call: the descriptor write from setIndicatorNotification has completed, so the
            // indicator is read next. This callback stays current to receive the value.
            if (result instanceof BluetoothGattDescriptor) {
                BluetoothGattDescriptor cd = result instanceof BluetoothGattDescriptor ? (BluetoothGattDescriptor) result : null;
                boolean success = readCharacteristic(INDICATOR_UUID);
                if (success) {
                    setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_LOGIN_READ_STATUS);
                    BCLog.Log.d("BCBeaconCommand", "reading status");
                    return;
                }
            } else if (result instanceof BluetoothGattCharacteristic) {
                BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) result;
                // Second call: the value is kept in indicatorStatus, which the triple-key path
                // later sends to the API, and login continues by reading water.
                if (ch.getUuid().compareTo(INDICATOR_UUID) == 0) {
                    indicatorStatus = ch.getValue();
                    BCLog.Log.d("BCBeaconCommand", "read status: " + GsonHolder.getGson().toJson(indicatorStatus));
                    loginLegacy(pendingCallback);
                    return;
                }
            }
            // Anything else, including a read that could not be issued, ends the command.
            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
            failWithMessage("callbackLoginReadStatusIndicator fail");
        }
    };
    ValueCallback onMilkResponse = new ValueCallback() {
        @Override
        public void onResult(Object result) {
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) result;
            if (ch != null && ch.getUuid().compareTo(MILK_UUID) == 0) {
                // The milk write acknowledgement is only logged. The login result arrives later as
                // an indicator value.
                BCLog.Log.d("BCBeaconCommand", "milk write done. waiting for indicator");
            } else if (ch != null && ch.getUuid().compareTo(INDICATOR_UUID) == 0) {
                byte[] bytes = ch.getValue();
                BCLog.Log.d("BCBeaconCommand", "milk response from indicator." + GsonHolder.getGson().toJson(bytes));
                if (bytes.length >= 2) {
                    // The indicator reply is a two-byte big-endian code. For example, {0x00, 0x02}
                    // gives 2, which getType maps to LOGIN_RESULT_FAILED.
                    int temp = bytes[0] << 8;
                    int value = temp + bytes[1];
                    BCLog.Log.d("BCBeaconCommand", "milk response:" + bytes.toString() + ", result:" + value);
                    indicatorResponse = BCBeaconIndicatorResponse.getType(value);
                    // Success and disabled both end the login. The pending callback is not invoked
                    // here; it becomes current and receives the next GATT event.
                    if (indicatorResponse == BCBeaconIndicatorResponse.LOGIN_RESULT_SUCCESS || indicatorResponse == BCBeaconIndicatorResponse.LOGIN_RESULT_DISABLED) {
                        /**
                         * done
                         */
                        setCurrentCallback(pendingCallback);
                        pendingCallback = null;
                    } else if (indicatorResponse == BCBeaconIndicatorResponse.LOGIN_RESULT_FAILED) {
                        failWithMessage("LOGIN_RESULT_FAILED Command Failed Login");
                    } else {
                        failWithMessage("Unrecognized milk Response");
                    }
                } else {
                    failWithMessage("Unrecognized milk Response 2");
                }
            }
        }
    };

    public String getIdentifier() {
        return identifier;
    }

    public BCBeaconCommandState getState() {
        return state;
    }

    /**
     * Only a real change refreshes lastStateChange, but the transition is logged either way. The
     * argument must not be null, since its display name is logged.
     */
    public void setState(BCBeaconCommandState state) {
        BCBeaconCommandState prevState = this.state;
        if (state != prevState) {
            this.state = state;
            this.lastStateChange = new Date();
        }

        BCLog.Log.d("BCBeaconCommand", "Beacon command state changed from " + (prevState != null ? prevState.getDisplayName() : "null") + " to " + state.getDisplayName());
    }

    public Date getLastStateChange() {
        return this.lastStateChange;
    }

    public BCBeaconCommandCallback getCallback() {
        return callback;
    }

    public void setCallback(BCBeaconCommandCallback callback) {
        this.callback = callback;
    }

    /**
     * adding delegate to invoke callback
     */
    private BCBeaconCommandCallback callback;

    public BCBeaconCommand(BCBeaconInternal beacon, String identifier) {
        this.beacon = beacon;
        this.identifier = identifier;
        this.currentCallback = onFinished;
    }

    public void setConnection(BCBeaconConnectionHandler connection) {
        this.connection = connection;
    }

    public BCBeaconConnectionHandler getConnection() {
        return connection;
    }

    protected void notifyProgress(int progress, String message) {
        if (getCallback() != null) {
            getCallback().onDidUpdateProgress(progress, message);
        }
    }

    public void prepareForConnection() {
        // This assigns state directly, so unlike setState it neither refreshes lastStateChange nor
        // logs. The same holds in disconnect, finish, fail and the GATT helpers.
        this.state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION;
    }

    /**
     * Does nothing without a connection handler. The device is looked up by the beacon's
     * peripheral identifier, and a missing device fails the command.
     */
    public void connect() {
        if (connection != null) {
            this.device = connection.getDevice(this.beacon.getPeripheralIdentifier());
            if (this.device != null) {
                setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING);
                connection.connect(this.device);
            } else {
                failWithMessage("Peripheral is null");
            }
        }
    }

    public void disconnect() {
        this.state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_DISCONNECTING;
        if (connection != null) {
            connection.disconnect(device);
        }
    }

    public void finish() {
        this.state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED;
        if (connection != null) {
            connection.onCommandFinished(this);
        }
    }

    public void fail(BCError error) {
        this.state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
        if (connection != null) {
            connection.onCommandFailed(this, error);
        }
    }

    /**
     * Every failure that passes through here also makes the beacon rediscover its peripheral. The
     * error code is always -1.
     */
    public void failWithMessage(String message) {
        this.setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
        BCError error = new BCError(-1, message);
        this.fail(error);
        this.beacon.needsToRediscoverPeripheral();
    }

    protected boolean setIndicatorNotification(boolean enabled) {
        boolean success = false;
        if (connection != null) {
            BluetoothGatt gatt = connection.getGatt();
            if (gatt == null) {
                // A missing GATT or service only marks the state failed and returns false;
                // reporting the failure is left to the caller.
                state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
            } else {
                BluetoothGattService svc = connection.getGattService();
                if (svc == null) {
                    state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
                } else {
                    BluetoothGattCharacteristic c = svc.getCharacteristic(INDICATOR_UUID);
                    gatt.setCharacteristicNotification(c, enabled);
                    BluetoothGattDescriptor cd = c.getDescriptor(CLIENT_CONFIG_UUID);
                    // Enabling requests indications, not notifications. A true result means the
                    // descriptor write was issued. Its completion is expected back through
                    // invokeCallback as a BluetoothGattDescriptor, which is what
                    // onReadStatusIndicator assumes.
                    cd.setValue(enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(cd);
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * Returns true once the write is issued on the GATT. The acknowledgement arrives later through
     * invokeCallback.
     */
    public boolean writeCharacteristic(byte[] value, UUID id) {
        boolean success = false;
        if (connection != null) {
            BluetoothGatt gatt = connection.getGatt();
            if (gatt == null) {
                this.state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
            } else {
                BluetoothGattService svc = connection.getGattService();
                if (svc == null) {
                    this.state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
                } else {
                    BluetoothGattCharacteristic c = svc.getCharacteristic(id);
                    c.setValue(value);
                    gatt.writeCharacteristic(c);
                    success = true;
                }
            }
        }
        return success;
    }

    public boolean readCharacteristic(UUID id) {
        boolean success = false;
        if (connection != null) {
            BluetoothGatt gatt = connection.getGatt();
            // Unlike the write helpers, a missing GATT here returns false without marking the
            // state failed.
            if (gatt != null) {
                BluetoothGattService svc = connection.getGattService();
                if (svc == null) {
                    this.state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
                } else {
                    BluetoothGattCharacteristic c = svc.getCharacteristic(id);
                    gatt.readCharacteristic(c);
                    success = true;
                }
            }
        }
        return success;
    }

    public void writeSettingsData(byte loudness, int targetSpeedMs, byte measuredPowerAt1Meter, byte beaconMode, int major, int minor, int mDefaultStationId) {
        BCLog.Log.d("BCBeaconCommand", "loudness:" + loudness + ",targetSpeedMs:" + targetSpeedMs + ",measuredPowerAt1Meter:" + measuredPowerAt1Meter + ",beaconMode:" + beaconMode + ",major:" + major + ",minor:" + minor);
        byte[] bytes = (byte[]) SecurityUtils.nativeCompositor(loudness, targetSpeedMs, measuredPowerAt1Meter, beaconMode, major, minor, mDefaultStationId, 10000);
        this.writeControlData(BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_1, bytes);
    }

    public void writeControlData(BCBeaconOpcode opcode, byte[] data) {
        // A control payload is the opcode byte followed by the data. For example,
        // WRITE_VERSION_LINE_3 with {0x02} becomes {15, 2}.
        byte[] payload = new byte[data.length + 1];
        payload[0] = (byte) opcode.getValue();
        System.arraycopy(data, 0, payload, 1, data.length);
        boolean success = writeCharacteristic(payload, CONTROL_UUID);
        if (!success) {
            failWithMessage("Write control data fail");
        }
    }

    public void writeUuid(String uuid) {
        // A string that is not 32 hex digits after removing dashes yields an empty array, so only
        // the opcode byte is sent.
        byte[] uuidBytes = uuidToBytes(uuid);
        this.writeControlData(BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_2, uuidBytes);
    }

    public void writeVersionLine3(byte version) {
        byte[] versionBytes = new byte[]{version};
        this.writeControlData(BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_3, versionBytes);
    }

    public void setCurrentCallback(ValueCallback callback) {
        this.currentCallback = callback;
    }

    /**
     * This is the single entry point for GATT events, and it is how the login steps chain.
     * Whichever callback is current receives the result; with none set, the event is dropped.
     */
    public void invokeCallback(Object result) {
        if (currentCallback != null) {
            currentCallback.onResult(result);
        }
    }

    public void loginWithIndicator(final ValueCallback callback) {
        if ((connection != null) && (connection.getGatt() != null)) {
            BluetoothGattService svc = connection.getGattService();
            if (svc == null) {
                setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
                failWithMessage("Read water fail");
                return;
            }
            BluetoothGattCharacteristic ch = svc.getCharacteristic(INDICATOR_UUID);
            BCLog.Log.d("BCBeaconCommand", "CH_UUID_INDICATOR is " + (ch == null ? "null" : ch.getUuid().toString()) + ", mPasscode:" + (passcode == null ? "null" : "[hidden]"));
            // Stored before branching, so both the indicator path and the legacy path hand over to
            // the same callback when login ends.
            pendingCallback = callback;
            // With an indicator characteristic, login first enables indications and reads the
            // status through onReadStatusIndicator. Without one, it reads water directly.
            if (ch != null) {
                setIndicatorNotification(true);
                setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_ENABLE_INDICATOR);
                setCurrentCallback(onReadStatusIndicator);
            } else {
                BCLog.Log.d("BCBeaconCommand", "call legacy login 2.");
                loginLegacy(callback);
            }
        } else {
            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
            failWithMessage("Read water fail");
        }
    }

    public void loginLegacy(final ValueCallback callback) {
        // The water value is handled by onReadWater. pendingCallback is only replaced when the
        // read was issued.
        final boolean success = readCharacteristic(WATER_UUID);
        if (!success) {
            failWithMessage("Read water fail");
        } else {
            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_LOGIN_READ_WATER);
            setCurrentCallback(onReadWater);
            pendingCallback = callback;
            BCLog.Log.d("BCBeaconCommand", "read water");
        }
    }

    private void computeMilk(byte[] waterData) {
        // The result is also kept in the milk field, where onMilkDescriptorWritten reads it.
        this.milk = (byte[]) SecurityUtils.nativeConverter(waterData, null);
        if (milk == null) {
            failWithMessage("milk is null");
        } else {
            writeMilk(milk);
        }
    }

    private void writeMilk(byte[] milkData) {
        boolean success = writeCharacteristic(milkData, MILK_UUID);
        if (!success) {
            failWithMessage("milk mixed passcode fail");
        } else {
            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_LOGIN_WRITE_MILK);
            // connection is non-null here, because writeCharacteristic only succeeds with a
            // connection.
            final BluetoothGattService svc = connection.getGattService();
            if (svc == null || svc.getCharacteristic(INDICATOR_UUID) == null) {
                // No indicator, so no response is expected.
                setCurrentCallback(pendingCallback);
                pendingCallback = null;
                BCLog.Log.d("BCBeaconCommand", "write milk.");
            } else {
                // Wait for response to the milk write
                setCurrentCallback(onMilkResponse);
                BCLog.Log.d("BCBeaconCommand", "waiting for milk response.");
            }
        }
    }

    private void writeMilkForPasscode(byte[] waterData) {
        byte[] waterbytes = new byte[16];
        byte[] iv = new byte[16];
        byte[] passcodebytes = new byte[16];
        byte[] dataTowWite = new byte[8];
        // Both inputs go into 16-byte buffers. Water contributes at most its first 8 bytes. The
        // passcode is cut to 16 bytes, or left as default zero bytes when absent.
        System.arraycopy(waterData, 0, waterbytes, 0, Math.min(8, waterData.length));
        if (passcode != null) {
            System.arraycopy(passcode, 0, passcodebytes, 0, Math.min(16, passcode.length));
        }
        BCLog.Log.d("BCBeaconCommand", "waterbytes:" + GsonHolder.getGson().toJson(waterbytes) + ",iv:" + GsonHolder.getGson().toJson(iv));
        byte[] milkWithPasscode = (byte[]) SecurityUtils.nativeTransform(waterbytes, passcodebytes, iv);
        BCLog.Log.d("BCBeaconCommand", "milk with passcode:" + GsonHolder.getGson().toJson(milkWithPasscode));
        // Only the first 8 bytes of the transform result are written as milk. A shorter or null
        // result fails the command.
        if (milkWithPasscode == null || milkWithPasscode.length < 8) {
            failWithMessage("writeMilkForPasscodeWaterData fail");
        } else {
            System.arraycopy(milkWithPasscode, 0, dataTowWite, 0, 8);
            BCLog.Log.d("BCBeaconCommand", "dataToWrite with milk:" + GsonHolder.getGson().toJson(dataTowWite));
            writeMilk(dataTowWite);
        }
    }

    private void requestMilkFromApi(byte[] water, byte[] status) {
        String url = String.format("beacons/%s/milk", beacon.getBeaconID());
        // NO_WRAP keeps each encoded value on a single line for the request parameters.
        String waterStr = new String(Base64.encode(water, Base64.NO_WRAP));
        String statusStr = new String(Base64.encode(status, Base64.NO_WRAP));
        GetObjectsOperation op = new GetObjectsOperation();
        op.setUrl(url);
        op.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_MILK);
        Map<String, String> params = new HashMap<String, String>();
        params.put("water", waterStr);
        params.put("status", statusStr);
        op.setParams(params);
        BCLog.Log.d("BCBeaconCommand", "get milk api:" + GsonHolder.getGson().toJson(params) + ",path:" + op.getUrl());
        op.start(new OperationListener() {
            @Override
            public void onOperationComplete(BCOperation operation, Bundle bundle) {
                byte[] milk = bundle.getByteArray("ValteNorSDK_EXTRA_BEACON_MILK_BYTES_ARRAY");
                BCLog.Log.d("BCBeaconCommand", "milk from api:" + GsonHolder.getGson().toJson(milk) + ", state:" + BCBeaconCommand.this.getState());
                // The response is used only while the command is still waiting for it. If the
                // state has moved on, for example after a failure, the late milk is not written
                // and the command is failed. The bundle holds Base64 bytes, which are decoded
                // before writing.
                if (milk != null && BCBeaconCommand.this.getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_GET_MILK_FROM_API) {
                    byte[] milkByte = Base64.decode(milk, Base64.DEFAULT);
                    writeMilk(milkByte);
                } else {
                    BCBeaconCommand.this.setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
                    failWithMessage("fail to get milk from api");
                }
            }

            @Override
            public void onOperationProgress(BCOperation operation, Bundle bundle) {
            }

            @Override
            public void onOperationFailed(BCOperation operation, BCError error) {
                BCBeaconCommand.this.setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
                failWithMessage("fail to get milk from api(request fail)");
            }
        });
    }

    /**
     * This only records the data and enables indications. Chunks are sent one at a time by
     * writeNextBulkChunk.
     */
    protected void startBulkWrite(byte[] data, int chunkSize) {
        this.bulkOffset = 0;
        this.bulkLength = data.length;
        this.bulkChunkSize = chunkSize;
        this.bulkData = data;
        BCLog.Log.d("BCBeaconCommand", "bulk data to write: " + GsonHolder.getGson().toJson(data));
        setIndicatorNotification(true);
    }

    protected void writeNextBulkChunk() {
        // The last chunk may be shorter: 45 bytes in chunks of 20 go out as 20, 20 and 5. Callers
        // must stop once bulkOffset reaches bulkLength, since a further call would send a
        // zero-length write.
        int chunkLen = Math.min(this.bulkChunkSize, this.bulkLength - this.bulkOffset);
        byte[] chunkData = new byte[chunkLen];
        System.arraycopy(this.bulkData, this.bulkOffset, chunkData, 0, chunkLen);
        BCLog.Log.d("BCBeaconCommand", "writing bulk data: " + GsonHolder.getGson().toJson(chunkData));
        boolean success = writeCharacteristic(chunkData, CONTROL_UUID);
        if (!success) {
            failWithMessage("write bulk data fail.");
        } else {
            // The offset advances only when the write was issued, so a chunk that failed is not
            // counted as sent.
            this.bulkOffset += chunkLen;
        }
    }

    protected void writeInitializationVector(byte[] iv) {
        // The layout is the opcode byte plus exactly 16 bytes. iv must hold at least 16 bytes, and
        // anything beyond that is ignored.
        byte[] data = new byte[17];
        data[0] = (byte) BCBeaconOpcode.BC_BEACON_OPCODE_SECURE_SETTINGS_INITIALIZATION_VECTOR.getValue();
        System.arraycopy(iv, 0, data, 1, 16);
        writeCharacteristic(data, CONTROL_UUID);
        BCLog.Log.d("BCBeaconCommand", "writing iv...");
    }

    protected void writeMac(byte[] mac) {
        // This uses the same 17-byte layout as writeInitializationVector: the opcode byte, then
        // the first 16 bytes of mac.
        byte[] data = new byte[17];
        data[0] = (byte) BCBeaconOpcode.BC_BEACON_OPCODE_SECURE_SETTINGS_MAC.getValue();
        System.arraycopy(mac, 0, data, 1, 16);
        writeCharacteristic(data, CONTROL_UUID);
        BCLog.Log.d("BCBeaconCommand", "writing mac data...");
    }

    /**
     * Expects upper case, which uuidToBytes ensures. Any other character counts as 0; for example,
     * 'B' gives 11.
     */
    private static byte hexNibble(final char c) {
        if ('0' <= c && c <= '9') {
            return (byte) (c - '0');
        }
        if ('A' <= c && c <= 'F') {
            return (byte) (c - 'A' + 10);
        }
        return (byte) 0;
    }

    private byte[] uuidToBytes(String uuidStr) {
        uuidStr = uuidStr.replace("-", "");
        if (uuidStr.length() != 32) {
            return new byte[0];
        }
        uuidStr = uuidStr.toUpperCase(Locale.US);
        byte[] byteArrays = new byte[16];
        for (int i = 0; i < byteArrays.length; i++) {
            // Two hex digits make one byte, high nibble first, so "A7" gives 0xA7.
            byteArrays[i] = (byte) (hexNibble(uuidStr.charAt(2 * i)) << 4);
            byteArrays[i] |= hexNibble(uuidStr.charAt(2 * i + 1));
        }

        return byteArrays;
    }

    public enum BCBeaconCommandState {
        BC_BEACON_COMMAND_STATE_UNKNOWN("Unknown", 0),
        BC_BEACON_COMMAND_STATE_READY("Ready", 1),
        BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION("Preparing For Connection", 2),

        BC_BEACON_COMMAND_STATE_CONNECTING("Connecting", 3),
        BC_BEACON_COMMAND_STATE_CONNECTED("Connected", 4),
        BC_BEACON_COMMAND_STATE_DISCONNECTING("Disconnected", 5),

        BC_BEACON_COMMAND_STATE_FINISHED("Finished", 6),
        BC_BEACON_COMMAND_STATE_FAILED("Failed", 7),
        BC_BEACON_COMMAND_STATE_LOGIN_READ_WATER("login read water", 8),

        BC_BEACON_COMMAND_STATE_LOGIN_WRITE_MILK("login write milk", 9),
        BC_BEACON_COMMAND_STATE_WRITE_CONTROL_DATA("write control data", 10),
        BC_BEACON_COMMAND_STATE_WRITE_UUID("write uuid", 11),
        BC_BEACON_COMMAND_STATE_WRITE_VERSION("write version", 12),
        BC_BEACON_COMMAND_STATE_CONFIRM_VERSION("confirm version", 13),
        BC_BEACON_COMMAND_STATE_REFRESH_BEACON("refresh beacon", 14),
        BC_BEACON_COMMAND_STATE_CONTINUE_BLOCK_DATA("continue block data", 15),
        BC_BEACON_COMMAND_STATE_ENABLE_INDICATOR("enable indicator", 16),
        BC_BEACON_COMMAND_STATE_LOGIN_READ_STATUS("login read status", 17),
        BC_BEACON_COMMAND_STATE_LOGIN_READ_STATUS_INDICATOR("login read status indicator", 18),
        BC_BEACON_COMMAND_STATE_GET_MILK_FROM_API("get milk from api", 19),
        BC_BEACON_COMMAND_STATE_KEEP_ALIVE("keep alive", 20);
        private String mDisplayName;
        private int mValue;

        BCBeaconCommandState(String displayName, int value) {
            mDisplayName = displayName;
            mValue = value;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Values are sent as the first byte of a control write, so they must fit in a byte. They are
     * not consecutive (4 is followed by 11), so use getValue rather than ordinal.
     */
    public enum BCBeaconOpcode {
        BC_BEACON_OPCODE_ERASE_BLOCK_0("Erase Block 0", 0),
        BC_BEACON_OPCODE_ERASE_BLOCK_1("Erase Block 1", 1),
        BC_BEACON_OPCODE_ERASE_POINTER("Erase Pointer", 2),
        BC_BEACON_OPCODE_GO_DFU("Go DFU", 3),
        BC_BEACON_OPCODE_POWER_ON("Power On", 4),
        BC_BEACON_OPCODE_RESTART("Restart", 11),
        BC_BEACON_OPCODE_RESET("Reset", 12),
        BC_BEACON_OPCODE_WRITE_VERSION_LINE_1("Write Version Line 1", 13),
        BC_BEACON_OPCODE_WRITE_VERSION_LINE_2("Write Version Line 2", 14),
        BC_BEACON_OPCODE_WRITE_VERSION_LINE_3("Write Version Line 3", 15),
        BC_BEACON_OPCODE_GO_SECURE_MODE("Go Secure Mode", 16),
        BC_BEACON_OPCODE_GO_IBEACON_MODE("Go iBeacon Mode", 17),
        BC_BEACON_OPCODE_GO_IBEACON_PLUS_SECURE_MODE("Go iBeacon+Secure Mode", 18),
        BC_BEACON_OPCODE_REQUEST_DATA("Request Data", 19),
        BC_BEACON_OPCODE_RESPONSE_DATA("Response Data", 20),
        BC_BEACON_OPCODE_SECURE_SETTINGS_INITIALIZATION_VECTOR("Secure Settings Initialization Vector", 21),
        BC_BEACON_OPCODE_SECURE_SETTINGS_BULK_DATA("Secure Settings Bulk Data", 22),
        BC_BEACON_OPCODE_SECURE_SETTINGS_MAC("Secure Settings MAC", 23),
        BC_BEACON_OPCODE_SETTINGS_BULK("Settings Bulk", 24),
        BC_BEACON_OPCODE_SETTINGS_BULK_END("Settings Bulk End", 25),
        BC_BEACON_OPCODE_PREPARE_FUTURE_SETTINGS_UPDATE("Prepare Future Settings Update", 26),
        BC_BEACON_OPCODE_PREPARE_OTA("Prepare OTA", 27),
        BC_BEACON_OPCODE_GET_UNENCRYPTED_STATUS("Get Unencrypted Status", 28),
        BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS("Get encrypted Status", 29);

        private String mDisplayName;
        private int mValue;

        BCBeaconOpcode(String displayName, int value) {
            mDisplayName = displayName;
            mValue = value;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getValue() {
            return mValue;
        }
    }

    interface ValueCallback {
        void onResult(Object result);
    }

    public enum BCBeaconIndicatorResponse {
        LOGIN_RESULT_UNKNOWN(0),
        LOGIN_RESULT_SUCCESS(1),
        LOGIN_RESULT_FAILED(2),
        LOGIN_RESULT_DISABLED(3),
        SETTINGS_FORMAT_ERROR(4);

        private int mValue;

        public int getValue() {
            return mValue;
        }

        BCBeaconIndicatorResponse(int value) {
            mValue = value;
        }

        /**
         * Any code other than 1 to 4, including 0 and negative values, maps to
         * LOGIN_RESULT_UNKNOWN.
         */
        public static BCBeaconIndicatorResponse getType(int temp) {
            BCBeaconIndicatorResponse result;
            switch (temp) {
                case 1:
                    result = LOGIN_RESULT_SUCCESS;
                    break;
                case 2:
                    result = LOGIN_RESULT_FAILED;
                    break;
                case 3:
                    result = LOGIN_RESULT_DISABLED;
                    break;
                case 4:
                    result = SETTINGS_FORMAT_ERROR;
                    break;
                default:
                    result = LOGIN_RESULT_UNKNOWN;
                    break;
            }
            return result;
        }
    }

    public enum BCBeaconLoginResult {
        UNKNOWN(0),
        SUCCESS(1),
        FAILED(2),
        DISABLED(3);

        public int value;

        BCBeaconLoginResult(int value) {
            this.value = value;
        }

        /**
         * Same mapping for codes 1 to 3; everything else is UNKNOWN.
         */
        public static BCBeaconLoginResult getType(int temp) {
            BCBeaconLoginResult result;
            switch (temp) {
                case 1:
                    result = SUCCESS;
                    break;
                case 2:
                    result = FAILED;
                    break;
                case 3:
                    result = DISABLED;
                    break;
                default:
                    result = UNKNOWN;
                    break;
            }
            return result;
        }
    }
}
