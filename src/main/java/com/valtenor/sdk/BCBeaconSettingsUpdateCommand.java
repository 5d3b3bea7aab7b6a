/*
 * Runs a secure settings update on a beacon as a chain of GATT callbacks. After connecting and
 * logging in with indications, it writes a one-byte status request to the control characteristic
 * and reads the beacon's encrypted status from the indicator characteristic. That status goes,
 * base64-encoded, to a server settings request; the reply is split into a 16-byte IV, 18-byte
 * framed bulk chunks and a 16-byte MAC, which are written back in that order. Each step arms the
 * next handler through setCurrentCallback, and lastError carries the server result from the
 * network callback into the GATT keep-alive loop.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BCBeaconSettingsUpdateCommand extends BCBeaconSettingsUpdateLegacyCommand
{
    /**
     * One operation instance serves the settings request; settingsWriteCallback cancels it if the
     * command leaves the keep-alive state.
     */
    private GetObjectsOperation api = new GetObjectsOperation();
    /**
     * Status code Integer.MAX_VALUE means the server has not answered yet, 0 means the settings
     * were parsed, and any other code is a failure; settingsWriteCallback keeps polling only while
     * the code is MAX_VALUE.
     */
    private BCError lastError = new BCError(Integer.MAX_VALUE, "init");
    /**
     * A single opcode byte, written once to request the status and again on each keep-alive round
     * to draw another indication out of the beacon.
     */
    private static byte[] STATUS_REQUEST = new byte[]{(byte) BCBeaconOpcode.BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS.getValue()};
    /**
     * iv, mac and bulkData2 are filled only by the completion handler in computeMilk, so
     * writeSettings must not run before that handler has set lastError to 0.
     */
    private byte[] iv;
    private byte[] mac;
    private byte[] bulkData2;

    public BCBeaconSettingsUpdateCommand(BCBeaconInternal beacon, String commandIdentifier)
    {
        super(beacon, commandIdentifier);
        commandFlags = 5;
    }

    @Override
    public void prepareForConnection()
    {
        // Unlike the parent, this skips the latest-version request and connects right away;
        // connectCallback is armed to take the connection result.
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
        notifyProgress(1, "connecting");
        connect();
        BCLog.Log.d("BCBeaconSettingsUpdateCommand", "start connecting");
        setCurrentCallback(this.connectCallback);
    }

    BCBeaconCommand.ValueCallback connectCallback = new BCBeaconCommand.ValueCallback()
    {
        @Override
        public void onResult(Object object)
        {
            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);
            notifyProgress(5, "login...");
            BCLog.Log.d("BCBeaconSettingsUpdateCommand", "start logging in");
            // writeStatusCallback receives the login result and starts the status exchange.
            loginWithIndicator(writeStatusCallback);
        }
    };

    BCBeaconCommand.ValueCallback writeStatusCallback = new BCBeaconCommand.ValueCallback()
    {

        @Override
        public void onResult(Object object)
        {
            // A failed write aborts the command, and readStatusCallback is never armed.
            if (!writeCharacteristic(STATUS_REQUEST, CONTROL_UUID))
            {
                BCLog.Log.d("BCBeaconSettingsUpdateCommand", "write status op fail.");
                failWithMessage("write status op fail.");
            }
            else
                {
                setCurrentCallback(readStatusCallback);
                notifyProgress(30, "reading status.");
                BCLog.Log.d("BCBeaconSettingsUpdateCommand", "start reading connecting");
            }

        }
    };

    BCBeaconCommand.ValueCallback readStatusCallback = new BCBeaconCommand.ValueCallback()
    {
        // The control-write acknowledgment and the indicator notification can arrive in either
        // order, so each sets its own flag, and work continues only once both are set.
        boolean controlNotified = false;
        boolean statusRead = false;
        byte[] statusBytes = null;

        @Override
        public void onResult(Object object)
        {
            BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) object;

            if (c.getUuid().compareTo(CONTROL_UUID) == 0)
            {
                BCLog.Log.d("BCBeaconSettingsUpdateCommand", "callbackReadStatus - uuid control called back, waiting for indicator.");
                controlNotified = true;
            }
            else if (c.getUuid().compareTo(INDICATOR_UUID) == 0)
            {
                // KEEP_ALIVE is the state that settingsWriteCallback requires on every event it
                // handles.
                setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE);
                // Stores a copy so the status bytes do not depend on the characteristic's own
                // value array.
                statusBytes = c.getValue().clone();
                statusRead = true;
            }

            if (controlNotified && statusRead)
            {
                BCLog.Log.d("BCBeaconSettingsUpdateCommand", "read status data.");
                notifyProgress(40, "getting settings...");

                BCLog.Log.d("BCBeaconSettingsUpdateCommand", "callbackReadStatus - write status op to drive data out.");

                // Starts the server request asynchronously; its outcome lands in lastError later,
                // while the GATT exchange keeps running.
                BCBeaconSettingsUpdateCommand.this.computeMilk(statusBytes);

                // Armed before the write so the acknowledgment of this write reaches
                // settingsWriteCallback rather than this handler.
                setCurrentCallback(settingsWriteCallback);
                if (!writeCharacteristic(STATUS_REQUEST, CONTROL_UUID))
                {
                    BCLog.Log.d("BCBeaconSettingsUpdateCommand", "keep alive write status op fail.");
                    failWithMessage("write status op fail.");
                }
            }
        }
    };

    BCBeaconCommand.ValueCallback settingsWriteCallback = new BCBeaconCommand.ValueCallback()
    {

        boolean indicatorReceived = false;
        boolean controlWritten = false;
        boolean apiOk = false;

        @Override
        public void onResult(Object object)
        {
            BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) object;

            // Any state other than KEEP_ALIVE cancels the pending request and fails the command.
            if (getState() != BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE)
            {
                //fail

                api.cancel();
                failWithMessage( "incorrect state");
                notifyProgress(0, "fail: incorrect state.");
                BCLog.Log.d("BCBeaconSettingsUpdateCommand", "command state is " + getState());
                return;
            }

            if (c.getUuid().compareTo(INDICATOR_UUID) == 0)
            {
                indicatorReceived = true;
                // Checked on each indicator event: 0 marks the API as done, MAX_VALUE falls
                // through to another keep-alive round, and any other code fails the command.
                if (lastError.getStatusCode() == 0)
                {
                    BCLog.Log.d("BCBeaconSettingsUpdateCommand", "api returned with no error, go on writing settings sequence.");
                    apiOk = true;
                }
                else if (lastError.getStatusCode() != Integer.MAX_VALUE)
                {
                    BCLog.Log.d("BCBeaconSettingsUpdateCommand", "error: api returned with error code :" + lastError.getStatusCode() + " " + lastError.getMessage());
                    notifyProgress(0, "fail: api returned with error code.");
                   failWithMessage(
                            "api returned with error code :" + lastError.getStatusCode() + " " + lastError.getMessage());
                	return;
                }
            }
            else if (c.getUuid().compareTo(CONTROL_UUID) == 0)
            {
                BCLog.Log.d("BCBeaconSettingsUpdateCommand", "date write on control.");
                controlWritten = true;
            }

            // Acts only once a round has seen both the control acknowledgment and the indicator,
            // so every round takes exactly one status write.
            if (controlWritten && indicatorReceived)
            {
                if (apiOk)
                {
                    BCLog.Log.d("BCBeaconSettingsUpdateCommand", "writing settings.");
                    notifyProgress(70, "writing settings");
                    writeSettings();
                }
                else
                {
                // While the server is still pending, another status request is written and both
                // flags are cleared. The loop repeats until lastError changes, for example after
                // three rounds the code becomes 0 and the fourth round calls writeSettings.
                if (lastError.getStatusCode() == Integer.MAX_VALUE)
                {
                    if (!writeCharacteristic(STATUS_REQUEST, CONTROL_UUID))
                    {
                        BCLog.Log.d("BCBeaconSettingsUpdateCommand", "KAL write status op fail.");
                        failWithMessage("write status op fail.");
                    }
                    else
                        {
                        indicatorReceived = false;
                        controlWritten = false;
                        BCLog.Log.d("BCBeaconSettingsUpdateCommand", "callbackKeepAlive - write status op to drive data out 2. " + c.getUuid().toString());
                    }
                }
                }
            }
        }
    };

    protected void computeMilk(byte[] bytes)
    {
        // Base64 without line wrapping, then URI-encoded, so characters such as '+', '/' and '='
        // survive as a query parameter value.
        String status = Uri.encode(Base64.encodeToString(bytes, Base64.NO_WRAP));
        String path = String.format("beacons/%s/versions/latest/settings?status=%s", beacon.getBeaconID(), status);
        BCLog.Log.d("BCBeaconSettingsUpdateCommand", "api path:" +  path);
        api.setUrl(path);
        api.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SETTINGS_WITH_STATUS);

        api.start(new OperationCallback()


        {
            @Override
            public void onOperationComplete(BCOperation operation, Bundle results)
            {
                byte[] settingsData = results.getByteArray("ValteNorSDK_EXTRA_BEACON_SETTINGS_BYTES_ARRAY");
                // More than 32 bytes are needed: 16 for the IV, at least one bulk byte, and 16 for
                // the MAC. For example, 64 bytes give the IV from bytes 0 to 15, bulk data from 16
                // to 47 (32 bytes) and the MAC from 48 to 63.
                if (settingsData != null && settingsData.length > 32)
                {
                    storeIv(settingsData, 0, 16);
                    buildBulkData(settingsData, 16, settingsData.length - 32);
                    storeMac(settingsData, settingsData.length - 16, 16);
                    BCLog.Log.d("BCBeaconSettingsUpdateCommand", String.format("settings: %s, iv: %s, bulk: %s, mac: %s", HexUtils.toHexString(settingsData), HexUtils.toHexString(iv), HexUtils.toHexString(bulkData2), HexUtils.toHexString(mac)));
                    // A code of 0 lets the next indicator event in settingsWriteCallback move on
                    // to writing the settings.
                    lastError.setStatusCode(0);
                    lastError.setMessage("settings data:" + new String(settingsData));
                }
                else
                {
                    BCLog.Log.d("BCBeaconSettingsUpdateCommand", "settings data is wrong length: " + (settingsData == null ? "null" : new String(settingsData)));
                    // -1 is neither 0 nor MAX_VALUE, so the next indicator event fails the
                    // command.
                    lastError.setStatusCode(-1);
                    lastError.setMessage("settings data is wrong length.");
                }
            }

            @Override
            public void onOperationProgress(BCOperation operation, Bundle progress)
            {
            }

            @Override
            public void onOperationFailed(BCOperation operation, BCError error)
            {
                // The failure's own code then decides the outcome in settingsWriteCallback: it
                // fails the command unless the code is 0 or MAX_VALUE.
                lastError = error;
                BCLog.Log.d("BCBeaconSettingsUpdateCommand", "status api error: " + error.getMessage() + " " + error.getStatusCode());
            }
        });
    }

    private void storeIv(byte[] status, int offset, int ivLen)
    {
        iv = new byte[ivLen];
        System.arraycopy(status, offset, iv, 0, iv.length);
    }

    private void buildBulkData(byte[] status, int offset, int len)
    {
        // Computes the chunk count as the ceiling of len/16; each chunk is 18 bytes, an opcode, a
        // (byte) index, then 16 data bytes. For example, len 40 gives d = 3 and 54 bytes, and the
        // last chunk carries 8 data bytes followed by 8 zero bytes.
        int d = (len / 16) + ((len % 16 == 0) ? 0 : 1);
        int bulkLen = d * 18;

        bulkData2 = new byte[bulkLen];
        int s = 16;

        for (int i = 0; i < d; ++i)
        {
            // Takes 16 bytes per chunk, except the last, which takes only what remains.
            int l = Math.min(s, len - (i * 16));
            bulkData2[i * 18] = (byte)BCBeaconOpcode.BC_BEACON_OPCODE_SECURE_SETTINGS_BULK_DATA.getValue();
            bulkData2[i * 18 + 1] = (byte)i;
            System.arraycopy(status, offset + i * 16, bulkData2, i * 18 + 2, l);
        }
    }

    private void storeMac(byte[] status, int offset, int ivLen)
    {
        mac = new byte[ivLen];
        System.arraycopy(status, offset, mac, 0, mac.length);
    }


    /**
     * Writes the IV first; its callback starts the bulk write in 18-byte units, and each later
     * descriptor or control event advances one chunk. After the last chunk the MAC is written, and
     * a 16-byte indication then ends the GATT part.
     */
    protected void writeSettings()
    {
        BCLog.Log.d("BCBeaconSettingsUpdateCommand", "indicator notify disabled.");

        writeInitializationVector(iv);
        setCurrentCallback(new BCBeaconCommand.ValueCallback()

                           {
                               @Override
                               public void onResult(Object result)
                               {

                                   BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) result;

                                   // The chunk size of 18 must match the framing built in
                                   // buildBulkData.
                                   BCBeaconSettingsUpdateCommand.this.startBulkWrite(BCBeaconSettingsUpdateCommand.this.bulkData2, 18);
                                   setCurrentCallback(new BCBeaconCommand.ValueCallback()
                                   {

                                       @Override
                                       public void onResult(Object result)
                                       {
                                           // Descriptor callbacks and control acknowledgments both
                                           // move the transfer to the next chunk.
                                           if (result instanceof BluetoothGattDescriptor)
                                               writeNextBulkChunk();
                                           else
                                           {

                                               BluetoothGattCharacteristic cc = (BluetoothGattCharacteristic) result;
                                               if (cc.getUuid().compareTo(CONTROL_UUID) == 0)
                                               {
                                                   // Once the inherited bulkOffset reaches bulkLength,
                                                   // every chunk has been sent, and the MAC comes next.
                                                   if (bulkOffset >= bulkLength)
                                                   {
                                                       BCLog.Log.d("BCBeaconSettingsUpdateCommand", "write bulk data all done ...");
                                                       writeMac(mac);
                                                       setCurrentCallback(new BCBeaconCommand.ValueCallback()
                                                       {

                                                           @Override
                                                           public void onResult(Object result)
                                                           {
                                                               BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) result;
                                                               BCLog.Log.d("BCBeaconSettingsUpdateCommand", "writing mac back, uuid " + c.getUuid().toString());

                                                               if (c.getUuid().compareTo(INDICATOR_UUID) == 0)
                                                               {
                                                                   byte[] statusData = c.getValue();

                                                                   // status data (16 bytes)

                                                                   BCLog.Log.d("BCBeaconSettingsUpdateCommand", "final result: " + GsonHolder.getGson().toJson(statusData));
                                                                   // Only a status of exactly 16 bytes is accepted; the
                                                                   // beacon is then marked for rediscovery and
                                                                   // disconnected before the status is sent on for
                                                                   // confirmation.
                                                                   if (statusData.length == 16)
                                                                   {
                                                                       beacon.needsToRediscoverPeripheral();
                                                                       BCBeaconSettingsUpdateCommand.this.disconnect();
                                                                       writeMilk(statusData);
                                                                   }
                                                                   else
                                                                       failWithMessage("Notify data not 16 bytes.");
                                                               }

                                                           }
                                                       });
                                                   }
                                                   else
                                                   {
                                                       BCLog.Log.d("BCBeaconSettingsUpdateCommand", "write bulk next ...");
                                                       writeNextBulkChunk();
                                                   }
                                               }
                                               else
                                                   BCLog.Log.d("BCBeaconSettingsUpdateCommand", "char found: " + result.getClass().getSimpleName());
                                           }
                                       }
                                   });
                               }
                           }
        );
    }

    private void writeMilk(byte[] bytes)
    {
        notifyProgress(90, "Confirming");


        // The result arrives on the inherited versionCallback, whose handlers refresh the beacon
        // and then finish the command, or fail it on error.
        beacon.confirmBeaconUpdateWithStatusData(bytes, this.versionCallback);
    }

}
