/*
 * Sends a list of request parts to a beacon over GATT one part at a time and collects one response
 * for each part. After service discovery, indications are enabled on the indicator characteristic.
 * The descriptor-write result starts sending the current part in chunks, each write confirmation
 * sends the next chunk, and indications fill a response buffer sized by their first byte. When a
 * response is complete it goes to the callback and is stored, and the next part is sent. When the
 * number of responses equals the number of parts, the command disconnects and finishes.
 * setRequestData must run before connecting, since it fills the queue and creates
 * responseDataArray.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class RequestDataCommand extends BCBeaconCommand {

    /**
     * Responses from the beacon arrive as indications on this characteristic.
     */
    private static final UUID INDICATOR_CHAR_UUID = UUID.fromString("EB459771-C9D6-4841-8748-DF477740AC0B");
    /**
     * Request chunks are written to this characteristic, and its write confirmations pace the
     * chunking.
     */
    private static final UUID WRITE_CHAR_UUID = UUID.fromString("67A29537-CA4A-4536-ABEC-8B5C0A5B425B");
    /**
     * Holds every part so its size can drive progress and completion; requestQueue holds the parts
     * not yet started.
     */
    private List<ByteBuffer> requestParts;
    private BluetoothGatt gatt;
    private BluetoothGattService gattService;
    private BCBeaconConnectionHandler gattHandle;
    /**
     * Bytes of the part now being sent; partOffset counts how many of them have been written.
     */
    private byte[] requestBytes;
    private Queue<ByteBuffer> requestQueue;
    private int partOffset;
    /**
     * Reset to the number of parts whenever a part is dequeued.
     */
    private int rediscoverRetries;
    /**
     * Null between responses; allocated when the first indication of a response arrives.
     */
    private byte[] responseBuffer;
    private int receivedLength;

    public List<Object> responseDataArray;

    public RequestDataCommand(BCBeaconInternal beacon, String appToken) {
        super(beacon, appToken);
        this.requestParts = new ArrayList<ByteBuffer>();
        this.requestQueue = new ConcurrentLinkedQueue<ByteBuffer>();

        // setPriority writes this same field.
        commandFlags = 5;
    }

    /**
     * Each buffer must be array-backed: dequeueNextPart sends the whole backing array from
     * array(), ignoring position and limit.
     */
    public void setRequestData(List<ByteBuffer> parts) {
        this.requestParts.clear();
        this.requestParts.addAll(parts);
        this.requestQueue.addAll(this.requestParts);
        this.responseDataArray = new ArrayList<Object>();
    }

    public void setPriority(int priority) {
        this.commandFlags = priority;
    }

    BCBeaconCommand.ValueCallback discoverServiceCallback = new BCBeaconCommand.ValueCallback() {
        @Override
        public void onResult(Object object) {
            BCLog.Log.d("BCBeaconRequestDataCommand", "discoverService finished.");
            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);

            notifyProgress(20, "Connected");

            // A part already loaded (after a rediscovery) is kept; otherwise the next one is
            // dequeued. If the queue is empty, dequeueNextPart has already finished the command,
            // so nothing more happens here.
            if (requestBytes != null || dequeueNextPart()) {

                if (loadGattHandles()) {
                    BluetoothGattCharacteristic indicatorCharacteristic = gattService.getCharacteristic(INDICATOR_CHAR_UUID);
                    BluetoothGattCharacteristic writeCharacteristic = gattService.getCharacteristic(WRITE_CHAR_UUID);
                    if (indicatorCharacteristic == null || writeCharacteristic == null) {
                        // With 3 parts, up to 3 rediscoveries are tried before the command fails.
                        if (rediscoverRetries > 0) {
                            BCLog.Log.d("BCBeaconRequestDataCommand", "readChar and writeChar are null, re-discover service again");
                            // A rediscovery keeps the current part, so the same part is sent
                            // once the characteristics are found.
                            gatt.discoverServices();
                            setCurrentCallback(discoverServiceCallback);
                            rediscoverRetries--;
                        } else {
                            failWithMessage("missing read or write char in gatt service");
                        }
                    } else {
                        // Indications need both local notification enabling and a write of
                        // ENABLE_INDICATION_VALUE to the standard Client Characteristic
                        // Configuration descriptor. The first chunk is sent only when that write's
                        // result reaches characteristicCallback.
                        gatt.setCharacteristicNotification(indicatorCharacteristic, true);
                        // 设置监听
                        BluetoothGattDescriptor descriptor = indicatorCharacteristic.getDescriptor(
                                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                        setCurrentCallback(characteristicCallback);

                        BCLog.Log.d("BCBeaconRequestDataCommand", "set char notification and write control data");
                    }
                } else {
                    failWithMessage("getBeaconCommandManagerCallback is null");
                }
            }
        }
    };

    protected BCBeaconCommand.ValueCallback characteristicCallback = new BCBeaconCommand.ValueCallback() {
        @Override
        public void onResult(Object object) {
            // A descriptor result means indications are now enabled, so the first chunk of the
            // current part is sent.
            if(object instanceof BluetoothGattDescriptor){
                //如果是descriptor返回的结果,不处理,直接发送.
                BCLog.Log.d("BCBeaconRequestDataCommand", "ondescriptorwrite called back");
                BluetoothGattCharacteristic writeChar = gattService.getCharacteristic(WRITE_CHAR_UUID);
                writeNextPart(writeChar);
                notifyProgress(25, "Sending");
            }
            else {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) object;
                if (characteristic == null) {
                    failWithMessage("BluetoothGattCharacteristic from callbackReadIndicatorCharacteristic is null");
                } else {
                    BCLog.Log.d("BCBeaconRequestDataCommand", "callbackReadIndicatorCharacteristic is called with char uuid:" + characteristic.getUuid().toString());
                    if (characteristic.getUuid().compareTo(INDICATOR_CHAR_UUID) == 0) {
                        BCLog.Log.d("BCBeaconRequestDataCommand", "indicator read ");
                        byte[] readBuffer = characteristic.getValue();
                        if (readBuffer != null && readBuffer.length > 0) {
                            // The first byte of every indication is read as an unsigned length
                            // from 0 to 255; it sizes the buffer only on a response's first
                            // indication.
                            int responseLength = readBuffer[0] & 0xFF;
                            if (responseBuffer == null) {
                                responseBuffer = new byte[responseLength];
                                receivedLength=0;
                            }
                            // Payload is capped at 19 bytes and at the space left, so extra bytes
                            // are dropped. Example: length 40 arrives as 19, 19 and 2 bytes, so
                            // receivedLength goes 19, 38, 40.
                            int indicatorPayloadLen = Math.min(19, readBuffer.length - 1);
                            indicatorPayloadLen = Math.max(0, Math.min(indicatorPayloadLen, responseBuffer.length - receivedLength));
                            System.arraycopy(readBuffer, 1, responseBuffer, receivedLength, indicatorPayloadLen);
                            receivedLength += indicatorPayloadLen;

                            // progress runs from 25 to 95 over all request parts
                            int progress = (int) (25.0f + responseDataArray.size() * 70.0f / requestParts.size()
                                    + receivedLength * 70.0f / responseLength / requestParts.size());
                            notifyProgress(progress, "Sending");
                            if (receivedLength >= responseLength) {
                                // finished receiving
                                String responseString = new String(responseBuffer);
                                BCLog.Log.d("BCBeaconRequestDataCommand", receivedLength + " of " + responseLength + " received. current part: " + responseString);

                                if (getCallback() != null) {
                                    // The callback gets its own copy because responseBuffer is set
                                    // to null right after.
                                    byte[] responseCopy = new byte[responseBuffer.length];
                                    System.arraycopy(responseBuffer, 0,
                                            responseCopy, 0, responseBuffer.length);
                                    ByteBuffer byteBuffer=ByteBuffer.wrap(responseCopy);
                                    getCallback().onDidResponseData(Arrays.asList(byteBuffer));
                                }

                                responseBuffer = null;
                                receivedLength = 0;

                                responseDataArray.add(responseString);
                                // Completion is counted by responses, not by queue state.
                                if (responseDataArray.size() == requestParts.size()) {
                                    // 如果全部发送完,则断开连接
                                    BCLog.Log.d("BCBeaconRequestDataCommand", "receive finished, responseDataArray.size: " + responseDataArray.size());
                                    disconnect();
                                    beacon.needsToRediscoverPeripheral();
                                    notifyProgress(100, "Finished");
                                    finish();
                                } else {
                                    // 如果没发送完,继续
                                    dequeueNextPart();
                                    writeNextPart(gattService.getCharacteristic(WRITE_CHAR_UUID));
                                }
                            }
                        }
                    } else if (characteristic.getUuid().compareTo(WRITE_CHAR_UUID) == 0) {
                        // Each confirmed write sends the next chunk while bytes remain; after the
                        // last chunk the command waits for indications.
                        if (partOffset < requestBytes.length) {
                            BCLog.Log.d("BCBeaconRequestDataCommand", partOffset + " of " + requestBytes.length + " is sent, sending next part.");
                            writeNextPart(characteristic);
                        }
                    } else {
                        BCLog.Log.d("BCBeaconRequestDataCommand", "unknown uuid:" + characteristic.getUuid().toString());
                    }
                }
            }
        }
    };

    /**
     * The discovery handler is registered as the current callback right after connect.
     */
    @Override
    public void prepareForConnection() {
        this.setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
        this.connect();
        this.setCurrentCallback(discoverServiceCallback);
    }

    /**
     * True only when the connection, its GATT and its service are all non-null; the later
     * callbacks use these cached fields.
     */
    private boolean loadGattHandles() {
        boolean loadHandlesSuccess = false;
        gattHandle = getConnection();
        if (gattHandle != null) {
            gatt = gattHandle.getGatt();
            if (gatt != null) {
                gattService = gattHandle.getGattService();
                if (gattService != null) loadHandlesSuccess = true;
            }
        }
        return loadHandlesSuccess;
    }


    /**
     * Resets the rediscovery budget for each part. An empty queue disconnects, finishes the
     * command and returns false.
     */
    private boolean dequeueNextPart() {
        boolean success = true;
        this.rediscoverRetries = requestParts.size();
        if (requestQueue.peek() == null) {
            BCLog.Log.d("BCBeaconRequestDataCommand", "reqQueue is empty");
            this.disconnect();
            this.beacon.needsToRediscoverPeripheral();
            notifyProgress(100, "Finished");
            this.finish();
            success = false;
        } else {
            ByteBuffer currentPartBuffer = requestQueue.poll();
            requestBytes = currentPartBuffer.array();
            partOffset = 0;
        }
        return success;
    }

    /**
     * Each write is a 3-byte header (opcode, 0xF0, total part length as one byte) plus up to 17
     * payload bytes, so at most 20 bytes. Example: a 40-byte part goes out as 17, 17 and 6 bytes
     * at offsets 0, 17 and 34.
     */
    protected void writeNextPart(BluetoothGattCharacteristic writeCharacteristic) {
        int partLength = Math.min(17, requestBytes.length - partOffset);
        byte[] txBuffer = new byte[partLength + 3];
        txBuffer[0] = (byte) BCBeaconOpcode.BC_BEACON_OPCODE_REQUEST_DATA.getValue();
        txBuffer[1] = (byte) 0xF0;
        txBuffer[2] = (byte) requestBytes.length;
        System.arraycopy(requestBytes, partOffset, txBuffer, 3, partLength);
        BCLog.Log.d("BCBeaconRequestDataCommand", "total " + requestBytes.length + ",offset " + partOffset + ",len " + partLength + ",real len " + txBuffer.length);
        writeCharacteristic.setValue(txBuffer);
        gatt.writeCharacteristic(writeCharacteristic);
        // The offset moves forward after the write is queued; the write-confirmation branch
        // compares against it.
        partOffset += partLength;
    }
}
