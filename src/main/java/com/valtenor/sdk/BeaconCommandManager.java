/*
 * Runs Bluetooth LE commands against beacons one at a time. enqueue adds commands to a queue, and
 * a low-priority background loop wakes every 3 seconds; it starts the next command when none is
 * current, and it cancels or times out the current one. A started command receives
 * peripheralHandler and uses it to ask this manager to connect and disconnect, and to report
 * success or failure. The GATT callbacks pass each connection, discovery, read, write and
 * notification event back to the current command through invokeCallback. currentCommand, gatt and
 * gattService are shared between the loop thread and the Bluetooth callbacks, and finishCommand
 * clears the current command and closes the connection so the loop can start the next one.
 */
package com.valtenor.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Requires API 18, the level at which the Android GATT classes used here appear.
 */
@TargetApi(18)
class BeaconCommandManager {

    /**
     * Static, so all manager instances share one loop thread; start creates it only when the field
     * is null, and stop interrupts it and clears the field.
     */
    private static Thread           commandThread;
    /**
     * One tick is one processQueue call followed by a 3000 ms sleep, so timeouts are noticed up to
     * about 3 s late; for example, a 30 s connecting timeout fires between 30 and 33 s after the
     * last state change.
     */
    private final Runnable          commandLoop = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        BCLog.Log.d("BCBeaconCommandManager","started mBeaconCommandThread");
                                                        while (isRunning() && !Thread.currentThread().isInterrupted()) {
                                                            processQueue();
                                                            try {
                                                                Thread.sleep(3000);
                                                            } catch (InterruptedException e) {
                                                                BCLog.Log.d("BCBeaconCommandManager","mBeaconCommandThread interrupted");
                                                                // Sets the interrupt flag again, because the
                                                                // exception cleared it, and then leaves the loop;
                                                                // stop relies on this interrupt to end the thread
                                                                // even while it sleeps.
                                                                Thread.currentThread().interrupt();
                                                                return;
                                                            }
                                                        }

                                                        BCLog.Log.d("BCBeaconCommandManager","stopped mBeaconCommandThread");
                                                    }
                                                };

    private BluetoothGatt           gatt;
    private BluetoothGattService    gattService;
    /**
     * queueLock guards adding to and clearing the queue; stateLock guards setting currentCommand
     * and reading it for the duplicate check.
     */
    private Object queueLock = new Object();
    private Object stateLock = new Object();

    /**
     * Sends every GATT event to the current command. After a failed link or a failed discovery,
     * the command is retried while its commandFlags counter is above zero, and fails otherwise.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // discover Valtenor GATT service
                    BeaconCommandManager.this.gatt.discoverServices();
                    // Progress values rise from 5 Retrieving in startCommand to 15 Connecting in
                    // connect and 18 Discovering here.
                    notifyProgress(currentCommand, 18, "Discovering");
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    BCLog.Log.d("BCBeaconCommandManager","Command disconnected");
                    if (currentCommand != null) {
                        // A command in block-data continuation is re-queued with forceQueue but
                        // not finished, so this code leaves its state unchanged and it stays
                        // current.
                        if (currentCommand.getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONTINUE_BLOCK_DATA) {
                        	BCLog.Log.d("BCBeaconCommandManager", "commond continue ... ");
                        	enqueue(currentCommand, true);
                        	
                        } else if (currentCommand.getState() != BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED) {
                            // commandFlags counts the retries left; a value of 2 allows two
                            // re-queues after dropped links before failWithMessage. Enqueue comes
                            // before finishCommand and uses forceQueue because isDuplicate would
                            // otherwise reject a command whose beacon matches the still-current
                            // one.
                            if (currentCommand.commandFlags > 0) {
                                currentCommand.commandFlags--;
                                BCLog.Log.d("BCBeaconCommandManager","commond retry: " + currentCommand.commandFlags + " " +
                                        "disconnected when status is " + currentCommand.getState().getDisplayName());
                                enqueue(currentCommand, true);
                                finishCommand(currentCommand);
                            } else {
                                currentCommand.failWithMessage("Disconnected when status is " + currentCommand.getState().getDisplayName());
                            }
                        } else {
                            BCLog.Log.d("BCBeaconCommandManager","onConnectionStateChange: gatt conn is closed with success");
                        }
                    }
                }
            } else {
                BCLog.Log.d("BCBeaconCommandManager","Connection fail");
                if (currentCommand != null) {
                    if (currentCommand.commandFlags > 0) {
                        currentCommand.commandFlags--;
                        BCLog.Log.d("BCBeaconCommandManager","commond retry: " + currentCommand.commandFlags + " due to conn err no:" + status);
                        enqueue(currentCommand, true);
                        finishCommand(currentCommand);
                    } else {
                        currentCommand.failWithMessage("onConnectionStateChange with fail status code " + status);
                    }
                } else {
                    // With no current command, finishCommand(null) still closes any open gatt and,
                    // on API 18 to 20, restarts scanning.
                    finishCommand(null);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Keeps the first service whose UUID equals the full 128-bit value, or whose
                // characters at indices 4 to 7 read FEC4, as in
                // 0000FEC4-0000-1000-8000-00805F9B34FB. A null service or UUID stops the scan and
                // leaves gattService as it was.
                for (BluetoothGattService service : gatt.getServices()) {
                    if (service == null || service.getUuid() == null || service.getUuid().toString() == null) {
                        break;
                    }
                    String uuidString = service.getUuid().toString().toUpperCase(Locale.getDefault());
                    if (uuidString.equals("DDBFBA71-9C58-4B5F-BE23-E5FDEEF11EF4")) {
                        gattService = service;
                        break;
                    } else if (uuidString.startsWith("FEC4", 4)) {
                        gattService = service;
                        break;
                    }
                }
                // The command is advanced with a null argument even when no service matched, so
                // gattService may still be null when it continues.
                if (currentCommand != null) {
                    currentCommand.invokeCallback((Object) null);
                }
            } else {
                BCLog.Log.d("BCBeaconCommandManager","onServicesDiscovered fail");
                if (currentCommand != null) {
                    if (currentCommand.commandFlags > 0) {
                        currentCommand.commandFlags--;
                        BCLog.Log.d("BCBeaconCommandManager","commond retry: " + currentCommand.commandFlags + " due to conn err no:" + status);
                        enqueue(currentCommand, true);
                        finishCommand(currentCommand);
                    } else {
                        currentCommand.failWithMessage("onServicesDiscovered with fail status code " + status);
                    }
                } else {
                    finishCommand(null);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (currentCommand != null) {
                    currentCommand.invokeCallback(characteristic);
                }
            } else {
                // Unlike connection and discovery errors, read and write errors are not retried;
                // the command fails at once.
                if (currentCommand != null) {
                    currentCommand.failWithMessage("onCharacteristicRead with fail status code " + status);
                } else {
                    finishCommand(null);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (currentCommand != null) {
                    currentCommand.invokeCallback(characteristic);
                }
            } else {
                if (currentCommand != null) {
                    currentCommand.failWithMessage("onCharacteristicWrite with fail status code " + status);
                } else {
                    finishCommand(null);
                }
            }
        }

        // Notifications carry no status, so each one goes to the current command; when no command
        // is current, the leftover connection is closed instead.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            BCLog.Log.d("BCBeaconCommandManager","onCharacteristicChanged is called "+ characteristic.getUuid().toString());
            if (currentCommand != null) {
                currentCommand.invokeCallback(characteristic);
            } else {
                finishCommand(null);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BCLog.Log.d("BCBeaconCommandManager","onDescriptorWrite success " + descriptor.getUuid());
                if (currentCommand != null) {
                    currentCommand.invokeCallback(descriptor);
                }
            } else {
                // A failed descriptor write only logs; the command gets no callback and stays in
                // its state for processQueue's timeout checks.
                BCLog.Log.d("BCBeaconCommandManager","onDescriptorWrite fail");
            }
        }
    };

    /**
     * Given to each started command through setConnection. The command drives the link with
     * connect and disconnect and reports its end through onCommandFinished or onCommandFailed.
     */
    private BCBeaconConnectionHandler peripheralHandler = new BCBeaconConnectionHandler() {
    	
        @Override
        public BluetoothDevice getDevice(String identifier) {
            BluetoothDevice foundDevice = null;
            if (identifier != null) {
                BCLog.Log.d("BCBeaconCommandManager", "BeaconCommandM retrieving peripheral " + identifier);

                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

                // The identifier is used as a Bluetooth hardware address; getRemoteDevice throws
                // IllegalArgumentException for a malformed one.
                foundDevice = adapter.getRemoteDevice(identifier);
            }
            return foundDevice;
        }

        @Override
        public BluetoothGatt getGatt() {
            return gatt;
        }

        @Override
        public BluetoothGattService getGattService() {
            return gattService;
        }

        @SuppressLint("NewApi")
        @Override
        public void connect(BluetoothDevice device) {
            if (device != null) {
                BCLog.Log.d("BCBeaconCommandManager","BeaconCommandM connecting peripheral "+ device.getAddress());
                // autoConnect false asks for a direct connection attempt, and its outcome arrives
                // in gattCallback.onConnectionStateChange, which uses this gatt field.
                gatt = device.connectGatt(ValteNorSDKService.getServiceContext(), false, gattCallback);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // On API 21 and later, high priority requests a shorter connection interval
                    // while the command runs; disconnect sets it back to balanced.
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
                notifyProgress(currentCommand, 15, "Connecting");
                BCLog.Log.d("BCBeaconCommandManager", "start to connect " + device.getAddress());
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void disconnect(BluetoothDevice device) {
            if (device != null) {
                BCLog.Log.d("BCBeaconCommandManager", "BeaconCommandM disconnecting peripheral " + device.getAddress());
            }
            if (gatt != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                }

                // Clearing gattService and closing gatt means the next connect starts with a new
                // BluetoothGatt and a new service discovery.
                gattService = null;
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
        }

        @Override
        public void onCommandFinished(BCBeaconCommand command) {
            if (command != null) {
                BCLog.Log.d("BCBeaconCommandManager","BeaconCommandM command for peripheral " + command.getIdentifier() + " did finish");
                // finishCommand runs before the user callback, so currentCommand is already null
                // and a command enqueued from onDidComplete is not rejected as a duplicate of this
                // one.
                finishCommand(command);
                // Code 0 marks success; the loop reports -5 for cancel, -4 for the ready timeout
                // and -1 for the other timeouts.
                BCError noError = new BCError(0, "no error.");
                if (command.getCallback() != null) {
                    command.getCallback().onDidComplete(noError);
                }
            }
        }

        @Override
        public void onCommandFailed(BCBeaconCommand command, BCError error) {
            if (command != null) {
                BCLog.Log.d("BCBeaconCommandManager", "BeaconCommandManager command for peripheral " + command.getIdentifier() + " did fail to finish with error " + error.getMessage());
                finishCommand(command);
                if (command.getCallback() != null) {
                    command.getCallback().onDidComplete(error);
                }
            }
        }
    };

    /**
     * ConcurrentLinkedQueue lets isDuplicate iterate and processQueue peek without holding
     * queueLock and without ConcurrentModificationException.
     */
    private Queue<BCBeaconCommand> commandQueue = new ConcurrentLinkedQueue<BCBeaconCommand>();
    /**
     * Set by startCommand and cleared by finishCommand and stop; while it is non-null, the loop
     * starts no other command.
     */
    private BCBeaconCommand currentCommand = null;
    private volatile Boolean running = false;
    private volatile Boolean cancelRequested = false;

    public BeaconCommandManager() {}

    private boolean isRunning() {
        boolean result = false;
        synchronized (running) {
            result = running;
        }

        return result;
    }

    private void setRunning(boolean run) {
        synchronized (running) {
            running = run;
        }
    }

    /**
     * Does nothing if the manager is already running; otherwise it sets the flag and creates the
     * thread only when the static field is null.
     */
    public void start() {
        if (!isRunning()) {
            setRunning(true);
            if (commandThread == null) {
                commandThread = new Thread(commandLoop, "BeaconCommandThread");
                commandThread.setPriority(Thread.MIN_PRIORITY);
                commandThread.start();
            }
        }

        BCLog.Log.d("BCBeaconCommandManager","mBeaconCommandThread started timer with time interval " + 3000 + " milliseconds");
    }

    public void stop() {

        // Finishes and disconnects the current command first without calling its callback, then
        // stops the loop and empties the queue, so queued commands get no completion.
        finishCommand(currentCommand);

        if (isRunning()) {
            setRunning(false);
            if (commandThread != null) {
                commandThread.interrupt();
                commandThread = null;
            }
        }

        synchronized (queueLock) {
            commandQueue.clear();
        }
        currentCommand = null;
        // Clears any pending cancel so it cannot hit the first command after a restart.
        clearCancel();
    }

    public void enqueue(BCBeaconCommand command) {
        this.enqueue(command, false);
    }

    /**
     * Adds a command unless it is null or already in the queue by equals. Without forceQueue, it
     * is also refused when isDuplicate finds its beacon ID on the current command or a queued one.
     */
    public void enqueue(BCBeaconCommand command, boolean forceQueue) {
        synchronized (queueLock) {
            if (command != null && !commandQueue.contains(command)) {
                if (forceQueue || !isDuplicate(command)) {
                    commandQueue.add(command);
                }
            }
        }
    }

    /**
     * Returns true when the command or its beacon is null, so such commands are queued only with
     * forceQueue. For example, with a current command for beacon A and a queue holding B, a new
     * command for A or B is a duplicate and one for C is not.
     */
    private boolean isDuplicate(BCBeaconCommand command) {
        boolean duplicate = true;
        if (command != null && command.beacon != null) {
            synchronized (stateLock) {
                if (currentCommand != null && currentCommand.beacon != null && currentCommand.beacon.getBeaconID().equals(command.beacon.getBeaconID())) {
                    duplicate = true;
                    return duplicate;
                }
            }
            duplicate = false;
            Iterator<BCBeaconCommand> queueIterator = commandQueue.iterator();
            while (queueIterator.hasNext()) {
                BCBeaconCommand commandInQueue = queueIterator.next();
                if (commandInQueue != null && commandInQueue.beacon != null && commandInQueue.beacon.getBeaconID().equals(command.beacon.getBeaconID())) {
                    duplicate = true;
                    break;
                } else {
                    duplicate = false;
                }
            }
        }
        return duplicate;
    }

    /**
     * Makes the command current and prepares it. It returns false and does nothing for null, or
     * when the command's identifier matches the current command's address, ignoring case.
     */
    private boolean startCommand(BCBeaconCommand command) {

        boolean result = false;
        if (command != null && !isCurrentAddress(command.getIdentifier())) {
            command.setConnection(peripheralHandler);
            synchronized (stateLock) {
                currentCommand = command;
            }
            // On API 18 to 20, scanning is released and the loop thread sleeps 1 s before the
            // command proceeds; finishCommand restarts the scanner after the same wait.
            if (Build.VERSION.SDK_INT >= 18 && Build.VERSION.SDK_INT < 21) {
                if (ValteNorSDKService.getValteNorBLEScanner() != null) {
                    ValteNorSDKService.getValteNorBLEScanner().releaseScanner();
                }
                BCLog.Log.d("BCBeaconCommandManager", "stop BLEScanner");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    BCLog.Log.e("BCBeaconCommandManager", e.toString());
                }
            }

            notifyProgress(command, 5, "Retrieving");
            command.prepareForConnection();
            BCLog.Log.d("BCBeaconCommandManager", "status btaddress : " + command.beacon.getBluetoothAddress() + "," + command.beacon.getBluetoothAddressFromValteNorAdData());
            result = true;
        }
        return result;
    }

    private void notifyProgress(BCBeaconCommand command, int statusValue, String statusMsg) {
        if (command != null && command.getCallback() != null) {
            command.getCallback().onDidUpdateProgress(statusValue, statusMsg);
        }
    }

    /**
     * Compares ignoring case, so AA:BB… and aa:bb… match; it assumes the current command's
     * identifier is non-null.
     */
    private boolean isCurrentAddress(String address) {
        boolean result = false;
        if (currentCommand != null) {
            result = currentCommand.getIdentifier().equalsIgnoreCase(address);
        }
        return result;
    }

    public boolean hasCurrentCommand() {
        boolean result = false;
        synchronized (stateLock) {
            result = (currentCommand != null) ? true : false;
        }
        return result;
    }

    /**
     * Only sets a flag; the loop acts on it at its next tick, up to 3 s later, by completing the
     * current command with error -5 and finishing it.
     */
    public void requestCancel() {
        synchronized (cancelRequested) {
            cancelRequested = true;
        }
    }

    private void clearCancel() {
        synchronized (cancelRequested) {
            cancelRequested = false;
        }
    }

    private boolean isCancelRequested() {
        boolean result = false;
        synchronized (cancelRequested) {
            result = cancelRequested;
        }
        return result;
    }

    /**
     * One loop tick: if nothing is current, poll and start the next command; then check the
     * current command for a cancel request or a timeout measured from getLastStateChange.
     */
    private void processQueue() {
        if (!hasCurrentCommand()) {
            BCBeaconCommand nextCommand = null;
            if (commandQueue.peek() != null) {
                synchronized (commandQueue) {
                    nextCommand = commandQueue.poll();
                }
                // The command has already been polled, so a command that startCommand refuses is
                // dropped.
                startCommand(nextCommand);
            }
        }
        // Read once into a local so the checks below act on one command even if a GATT callback
        // clears currentCommand during the tick.
        BCBeaconCommand beaconCommand = currentCommand;
        if (beaconCommand != null) {
            if (isCancelRequested()) {
                if (beaconCommand.getCallback() != null) {
                    BCError cancelError = new BCError(-5, "Operation is cancelled by user.");
                    beaconCommand.getCallback().onDidComplete(cancelError);
                }
                finishCommand(beaconCommand);
                // Cleared after use so the request cancels only this command.
                clearCancel();
            } else if (beaconCommand.getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_READY) {
                Date currentDate = new Date();
                long timeDiff = currentDate.getTime() - beaconCommand.getLastStateChange().getTime();
                // The limit is 30000 ms: a command whose last state change was 31000 ms ago gets
                // error -4 and is finished.
                if ( timeDiff > 30000) {
                    BCLog.Log.d("BCBeaconCommandManager","BeaconCommandM did canceling command with Ready timeout");

                    if (beaconCommand != null && beaconCommand.getCallback() != null) {
                        BCError readyTimeoutError = new BCError(-4, "command ready timeout(30s), check bluetooth.");
                        beaconCommand.getCallback().onDidComplete(readyTimeoutError);
                    }
                    finishCommand(beaconCommand);
                }
            } else if (beaconCommand.getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION) {
                Date currentDate = new Date();
                long timeDiff = currentDate.getTime() - beaconCommand.getLastStateChange().getTime();
                if (timeDiff > 30000) {
                    if (beaconCommand.getCallback() != null) {
                        beaconCommand.getCallback().onDidComplete(new BCError(-1, "preparing timeout(30s)"));
                    }
                    finishCommand(beaconCommand);
                }
            } else if (beaconCommand.getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED) {
                Date currentDate = new Date();
                long timeDiff = currentDate.getTime() - beaconCommand.getLastStateChange().getTime();
                // In CONNECTED, only FirmwareUpdateCommand is limited, to 360000 ms (6 minutes);
                // other commands get no limit here. It fails through the command's own
                // failWithMessage rather than a direct callback.
                if (timeDiff > 360000 && beaconCommand instanceof FirmwareUpdateCommand) {
                    BCLog.Log.d("BCBeaconCommandManager","BeaconCommandM did canceling command with connected timeout");
                    beaconCommand.failWithMessage("connected timeout(360s)");
                }
            } else if (beaconCommand.getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING) {
                Date currentDate = new Date();
                long timeDiff = currentDate.getTime() - beaconCommand.getLastStateChange().getTime();
                if (timeDiff > 30000) {
                    BCLog.Log.d("BCBeaconCommandManager","BeaconCommandM did canceling command with connecting timeout");
                    if (beaconCommand != null && beaconCommand.getCallback() != null) {
                        BCError connectError = new BCError(-1, "connecting timeout(30s)");
                        beaconCommand.getCallback().onDidComplete(connectError);
                    }
                    finishCommand(beaconCommand);
                }
            } else {
                Date currentDate = new Date();
                long timeDiff = currentDate.getTime() - beaconCommand.getLastStateChange().getTime();
                if (timeDiff > 30000) {
                    BCLog.Log.d("BCBeaconCommandManager","BeaconCommandM did cancelling command with command state timeout");
                    if (beaconCommand.getCallback() != null) {
                        beaconCommand.getCallback().onDidComplete(new BCError(-1, "command state timeout(30s)"));
                    }
                    finishCommand(beaconCommand);
                }
            }
        } else {
            // With no command running, a cancel request is discarded, so it cannot hit a command
            // started later.
            clearCancel();
        }
    }

    @SuppressLint("NewApi")
    private void finishCommand(BCBeaconCommand beaconCommand) {
        synchronized (stateLock) {
            if (currentCommand != null) {
                currentCommand.setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED);
                currentCommand = null;
                if (beaconCommand != null && beaconCommand != currentCommand) {
                    beaconCommand.setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED);
                }
            }
        }

        if (gatt != null) {
            gattService = null;
            if (gatt != null) {
                gatt.disconnect();
            }
            if (gatt != null) {
                gatt.close();
            }
            gatt = null;
        }
        
        // On API 18 to 20, waits 1 s after closing and then restarts scanning; this runs in
        // finally, so the scanner comes back even if the sleep is interrupted.
        if (Build.VERSION.SDK_INT >= 18 && Build.VERSION.SDK_INT < 21) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                BCLog.Log.e("BCBeaconCommandManager", e.toString());
            }finally {
                if (ValteNorSDKService.getValteNorBLEScanner() != null) {
                    ValteNorSDKService.getValteNorBLEScanner().initScanner();
                }
                BCLog.Log.d("BCBeaconCommandManager", "start BLEScanner");
            }
        }
    }

}
