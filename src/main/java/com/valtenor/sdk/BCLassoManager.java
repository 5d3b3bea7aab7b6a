/*
 * Tracks when the device comes within range of synced beacons and carries out a redemption
 * exchange with a beacon once the device gets close enough. Callers register custom-value keys and
 * enable the manager. An in-range trigger on the event manager then records each newly seen beacon
 * in a serial-number map, notifies the registered callback, and arms a tap trigger limited to that
 * beacon and its radius. When the tap trigger fires, the callback supplies a string mapping, which
 * is packed into a length-type-value packet with a SHA-256 digest and sent to the beacon's USB
 * host endpoint; the first response buffer is parsed back into a map and handed to the same
 * callback. The beacon exit monitor removes beacons that have left range from the map, and nothing
 * is monitored until initLassoManager has run after the SDK service context exists.
 */
package com.valtenor.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton reached through getInstance; the private constructor defers event-manager setup until
 * the SDK service context is available.
 */
public class BCLassoManager {

    private static final String TAG = "BCLassoManager";
    /**
     * Event identifier of the in-range trigger; the same string registers and removes that trigger
     * and is matched in onTriggeredEvent to tell an entry from a tap.
     */
    private static final String triggerInRangeLasso = "triggerInRangeLasso";
    /**
     * Event identifier of the tap trigger, used for registration, removal and dispatch in the same
     * way as the in-range identifier.
     */
    private static final String triggerTapLasso = "triggerTapLasso";
    /**
     * Its US-ASCII bytes are XORed over the message before hashing in BCKLassoPacketData.
     */
    private static final String SHARED_SECRET_KEY = "SHARED_SECRET_KEY";
    /**
     * Byte count of a SHA-256 digest; used both for the digest field length and when computing the
     * message length byte.
     */
    private static final byte CC_SHA256_DIGEST_LENGTH = 32;

    public enum LassoDataType {
        LASSO_DATA_TYPE_ASCII(1),
        LASSO_DATA_TYPE_INTEGER(2),
        LASSO_DATA_TYPE_DATA(3),
        LASSO_DATA_TYPE_DATE(4);

        private int mValue = 0;

        LassoDataType(int value) {
            mValue = value;
        }
    }

    /**
     * Assigned in initLassoManager and null before that, which is why setEnabled and
     * setupRegisterEventFilters check isInitialized before using it.
     */
    private BCEventManager mEventMgr;

    /**
     * Holds only a weak reference, so callers must keep their callback strongly referenced
     * elsewhere; once it is collected, get() returns null and every notification is skipped.
     */
    private WeakReference<BCLassoManagerCallback> mLassoManagerCallback = new WeakReference<BCLassoManagerCallback>(null);

    /**
     * Gates rebuilding the in-range trigger when keys are added or removed.
     */
    private boolean isEnabled;
    /**
     * True while a tap-triggered redemption is in flight, so further tap events are ignored until
     * the beacon answers or the attempt is abandoned.
     */
    private boolean isRedeeming;
    /**
     * Set to true once by initLassoManager; setupRegisterEventFilters and setEnabled use mEventMgr
     * only when it is true.
     */
    private volatile Boolean isInitialized = false;

    /**
     * Lassos currently in range, keyed by beacon serial number; while a serial is present, further
     * in-range events for it are ignored until the exit monitor removes it or the manager is
     * disabled.
     */
    private Map<String, BCLasso> mLassoMapForSerialNumber;

    /**
     * Custom-value keys a beacon must carry to fire the in-range event; the trigger is built from
     * a snapshot of this set, so each change needs a rebuild.
     */
    private Set<String> mLassoRegisterKeySet;

    /**
     * Receives the serial numbers of beacons that have left range.
     */
    private StringListCallback mExitMonitorCallback = new StringListCallback() {

        @Override
        public void onResult(List<String> stringList) {
            // Locks the same map as the enter handler so that entry and exit handling do not
            // interleave.
            synchronized (mLassoMapForSerialNumber) {
                List<String> serialNumberList = new ArrayList<>();
                for (BCLasso lasso : mLassoMapForSerialNumber.values()) {
                    // Only lassos whose beacon serial appears in the exited list are reported;
                    // exited serials that are not in the map are ignored.
                    if (stringList.contains(lasso.getBeacon().getSerialNumber())) {
                        serialNumberList.add(lasso.getBeacon().getSerialNumber());
                        BCLassoManagerCallback lassoCallback = BCLassoManager.this.mLassoManagerCallback.get();
                        if (lassoCallback != null) {
                            lassoCallback.didExitLasso(lasso);
                        }
                    }
                }

                //removing entries in the maps
                for (String serialNumber : serialNumberList) {
                    // Once a serial is removed, the next in-range event for it counts as a new
                    // entry and fires didEnterLasso again.
                    mLassoMapForSerialNumber.remove(serialNumber);
                }
            }
        }
    };

    /**
     * Serves both triggers; the event identifier decides whether the event is an entry or a tap.
     */
    private BCEventManagerCallback mEventManagerCallback = new BCEventManagerCallback() {
        @Override
        public void onTriggeredEvent(BCTriggeredEvent triggeredEvent) {

            List<BCBeacon> beaconList = triggeredEvent.getFilteredMicroLocation().getBeacons();
            // Only the first beacon of the filtered micro-location is used, cast to the internal
            // beacon type.
            final BCBeaconInternal beaconInternal = (BCBeaconInternal) beaconList.get(0);

            if (beaconInternal != null) {

                // A new BCLasso wraps the beacon for each event, so the object passed to the tap
                // callbacks is not the one stored in the map.
                final BCLasso lasso = new BCLasso(beaconInternal);

                if (triggerInRangeLasso.equals(triggeredEvent.getEvent().getEventIdentifier())) {
                    synchronized (mLassoMapForSerialNumber) {
                        // Only the first sighting of a serial stores it, calls didEnterLasso and
                        // arms the tap trigger for that lasso; repeated in-range events for the
                        // same serial do nothing.
                        if (!mLassoMapForSerialNumber.containsKey(beaconInternal.getSerialNumber())) {
                            mLassoMapForSerialNumber.put(beaconInternal.getSerialNumber(), lasso);
                            BCLassoManagerCallback lassoCallback = BCLassoManager.this.mLassoManagerCallback.get();
                            if (lassoCallback != null) {
                                lassoCallback.didEnterLasso(lasso);
                            }
                            //Setup redemption trigger for the lasso
                            setupRedemptionEventFilterForLasso(lasso);
                        }
                    }
                } else if (!isRedeeming && triggerTapLasso.equals(triggeredEvent.getEvent().getEventIdentifier())) {

                    // Set before the callback is consulted, so any tap arriving during the
                    // exchange fails the isRedeeming check and is dropped.
                    isRedeeming = true;

                    BCLassoManagerCallback lassoCallback = BCLassoManager.this.mLassoManagerCallback.get();
                    // With no callback registered, redemption defaults to true, but the mapping
                    // below is then null, so nothing is sent and the flag is cleared again.
                    boolean shouldBegingRedemption = (lassoCallback != null) ? lassoCallback.shouldBeginRedemptionRequest(lasso) : true;

                    if (shouldBegingRedemption) {
                        Map<String, String> mapping = (lassoCallback != null) ? lassoCallback.getMappingForLasso(lasso) : null;

                        // A null or empty mapping abandons the attempt; for example, a mapping of
                        // just Amount "250" is enough to build a packet.
                        if (mapping != null && mapping.size() >= 1) {

                            ByteBuffer post = BCKLassoPacketData(mapping);

                            List<ByteBuffer> data = Arrays.asList(post);

                            // The packet goes to the USB host endpoint as a one-element list; the
                            // callbacks below end the exchange.
                            beaconInternal.requestDataArrayFromBeaconEndpoint(
                                    BCBeaconUpdates.BCBeaconEndpoint.BC_BEACON_ENDPOINT_USB_HOST,
                                    data,
                                    new BCBeaconCommandCallback() {

                                        @Override
                                        public void onDidComplete(BCError error) {
                                            // Reports only if no response has already cleared the
                                            // flag, so a completion after onDidResponseData does
                                            // not produce a second didLassoResponse; here the
                                            // response map is null and the error is passed
                                            // through.
                                            if (isRedeeming) {
                                                isRedeeming = false;
                                                BCLassoManagerCallback lassoCallback = BCLassoManager.this.mLassoManagerCallback.get();
                                                if (lassoCallback != null) {
                                                    lassoCallback.didLassoResponse(lasso, null, error);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onDidUpdateProgress(int percentage, String phase) {
                                            BCLog.Log.d(TAG, "progress: " + percentage + " " + phase);
                                        }

                                        @Override
                                        public void onDidResponseData(List<ByteBuffer> responseData) {
                                            // Clearing the flag lets the next tap start a new
                                            // exchange and keeps onDidComplete from reporting this
                                            // one again.
                                            isRedeeming = false;
                                            Map<String, Object> responseDictionary = null;
                                            responseDictionary = new HashMap<>();
                                            // With no response buffers the callback still receives
                                            // an empty map; otherwise only the first buffer is
                                            // parsed.
                                            if (responseData != null && responseData.size() > 0) {
                                                ByteBuffer first = responseData.get(0);
                                                responseDictionary = BCKLassoParseData(first);
                                            }

                                            //success
                                            BCLassoManagerCallback lassoCallback = BCLassoManager.this.mLassoManagerCallback.get();
                                            if (lassoCallback != null) {
                                                lassoCallback.didLassoResponse(lasso, responseDictionary, null);
                                            }
                                        }

                                        @Override
                                        public void onDidUpdateStatus() {

                                        }
                                    });
                        } else {
                            // No usable mapping: the flag is reset so a later tap can try again.
                            isRedeeming = false;
                        }

                    } else {
                        // The callback declined the redemption, so the flag is reset without
                        // sending anything.
                        isRedeeming = false;
                    }
                }
            }
        }
    };

    /**
     * Monitor when ValteNorSDK starts, and init lasso context
     */
    private IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onDidStartService() {

            BCLog.Log.d(TAG, "onDidStartService");

            // Completes initialisation and builds the in-range trigger, in case setEnabled and
            // addLassoKeys ran before the service started; the rebuild does nothing unless the
            // manager is enabled.
            initLassoManager();
            setupRegisterEventFilters();
        }

        @Override
        public void onDidFailWithError(BCError error) {

        }

        @Override
        public void onScanResult(String serialNumber) {

        }

        @Override
        public void onScanStart(String major, long beaconType) {

        }

        @Override
        public void onScanStop(String major, long beaconType) {

        }

        @Override
        public void onDidStopService() {

        }


    };

    private BCLassoManager() {

        // setEnabled clears this map without holding its lock, while the enter and exit handlers
        // synchronize on it.
        mLassoMapForSerialNumber = new ConcurrentHashMap<>();
        mLassoRegisterKeySet = Collections.synchronizedSet(new HashSet<String>());

        // If the service context already exists, initialisation happens at once; otherwise it
        // waits for onDidStartService from the registered service callback.
        if (ValteNorSDKService.getServiceContext() != null) {
            initLassoManager();

        } else {
            ValteNorSDKService.registerValteNorSDKServiceCallback(getClass().getName(), mValteNorSDKServiceCallback);
        }
    }

    // Lazily initialised singleton holder
    private static class SingletonHolder {
        /**
         * The holder class is initialised on the first getInstance call, and JVM class
         * initialisation ensures only one instance is created even when first calls are
         * concurrent.
         */
        static final BCLassoManager INSTANCE = new BCLassoManager();
    }

    public static BCLassoManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private void initLassoManager() {

        mEventMgr = BCEventManager.getInstance();

        ServiceLocator serviceLocator = ServiceLocator.getInstance();
        // Registers the exit callback under this class's name so that beacon exits reach
        // mExitMonitorCallback.
        serviceLocator.getBeaconExitMonitor().addCallback(getClass().getName(), mExitMonitorCallback);

        synchronized (isInitialized) {
            isInitialized = true;
        }
    }

    /**
     * Replaces any earlier callback rather than adding to it.
     */
    public void registerLassoManagerCallback(BCLassoManagerCallback callback) {
        mLassoManagerCallback = new WeakReference<>(callback);
    }

    /**
     * Duplicate keys collapse in the set; when the manager is enabled, the in-range trigger is
     * rebuilt so the new keys take effect immediately.
     */
    public void addLassoKeys(List<String> keyList) {
        synchronized (mLassoRegisterKeySet) {
            mLassoRegisterKeySet.addAll(keyList);
        }

        if (isEnabled) {
            setupRegisterEventFilters();
        }
    }

    /**
     * When the manager is enabled, removal also rebuilds the trigger; if the set becomes empty,
     * the rebuild only removes the existing in-range trigger, which ends entry detection.
     */
    public void removeLassoKeys(List<String> keyList) {

        synchronized (mLassoRegisterKeySet) {
            for (String key : keyList) {
                mLassoRegisterKeySet.remove(key);
            }
        }

        if (isEnabled) {
            setupRegisterEventFilters();
        }
    }

    /**
     * Enabling arms the in-range trigger only when moving from disabled to enabled with at least
     * one key, and disabling forgets all current lassos and removes both triggers. In every case
     * isEnabled ends up equal to the argument, so enabling with no keys still marks the manager
     * enabled, and a later addLassoKeys builds the trigger.
     */
    public void setEnabled(boolean enabled) {

        int keyListSize;

        synchronized (mLassoRegisterKeySet) {
            keyListSize = mLassoRegisterKeySet.size();
        }

        if (enabled && !this.isEnabled && keyListSize > 0) {
            this.isEnabled = true;
            setupRegisterEventFilters(); //This will start monitoring listener for the lasso
        } else if (!enabled) {
            // Lassos dropped here get no didExitLasso callback.
            mLassoMapForSerialNumber.clear();
            synchronized (isInitialized) {
                if (isInitialized) {
                    mEventMgr.removeMonitoredEvent(triggerTapLasso);
                    mEventMgr.removeMonitoredEvent(triggerInRangeLasso);
                }
            }
        }

        this.isEnabled = enabled;
    }

    /**
     * Rebuilds the in-range trigger from a snapshot of the key set and needs the manager to be
     * both enabled and initialised; the old trigger is removed first so the rebuilt one replaces
     * it.
     */
    private void setupRegisterEventFilters() {
        if (isEnabled && isInitialized) {
            mEventMgr.removeMonitoredEvent(triggerInRangeLasso);

            List<String> registerKeys;
            synchronized (mLassoRegisterKeySet) {
                registerKeys = new ArrayList<>(mLassoRegisterKeySet);
            }

            // Returns after the removal, so an empty key set leaves no in-range trigger
            // registered.
            if (registerKeys.size() == 0) {
                BCLog.Log.d(TAG, "mLassoRegisterKeySet is empty.");
                return;
            }
            List<IBCEventFilter> eventFilterList = new ArrayList<>();

            //Append the beacon filter
            IBCEventFilter syncedBeaconFilter = BCEventFilter.filterByPredicate(new BCPredicate() {

                @Override
                public boolean apply(Object object) {
                    return isSyncedBeacon((BCBeacon) object);
                }

                // Accepts only beacons whose sync status is SYNCED or RESTORED; a null status
                // counts as not synced.
                boolean isSyncedBeacon(BCBeacon beacon) {

                    BCBeaconInternal beaconInternal = (BCBeaconInternal) beacon;

                    if (beaconInternal.getSyncStatus() == null) {
                        //Must not be synced
                        return false;
                    } else if ((beaconInternal.getSyncStatus().getValue() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED.getValue())
                            || (beaconInternal.getSyncStatus().getValue() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED.getValue())) {
                        return true;
                    }

                    return false;
                }
            });
            eventFilterList.add(syncedBeaconFilter);

            //Append the custom value key filter
            IBCEventFilter registerKeyFilter = BCEventFilter.filterByCustomValuesWithKeys(registerKeys);
            // Beacons must also carry the registered custom-value keys; how several keys combine
            // is decided by BCEventFilter.
            eventFilterList.add(registerKeyFilter);

            BCTrigger trigger = new BCTrigger(triggerInRangeLasso, eventFilterList);
            // A repeat count of Integer.MAX_VALUE keeps the trigger firing on every match; repeat
            // entries are filtered out by the serial-number map.
            trigger.setRepeatCount(Integer.MAX_VALUE);
            mEventMgr.monitorEventWithTrigger(trigger, mEventManagerCallback);

            BCLog.Log.d(TAG, "triggerInRangeLasso is setup");
        }
    }

    /**
     * Arms the tap trigger for one lasso. The previous tap trigger is removed first, so only the
     * most recently entered lasso can be tapped.
     */
    private void setupRedemptionEventFilterForLasso(BCLasso lasso) {
        if (lasso != null) {

            mEventMgr.removeMonitoredEvent(triggerTapLasso);

            List<IBCEventFilter> eventFilterList = new ArrayList<>();

            //Append the beacon filter
            IBCEventFilter beaconFilter = BCEventFilter.filterByPredicate(new BCPredicate() {

                @Override
                public boolean apply(Object object) {
                    return matchesLassoSerial((BCBeacon) object);
                }

                // Matches on serial number; a beacon without a serial number never matches.
                boolean matchesLassoSerial(BCBeacon beacon) {

                    String serialNumber = beacon.getSerialNumber();

                    if (serialNumber == null) {
                        return false;
                    } else if (serialNumber.equals(lasso.getBeacon().getSerialNumber())) {
                        return true;
                    }

                    return false;
                }
            });
            eventFilterList.add(beaconFilter);

            // Add proximity filter
            double accuracy = 0.1d;
            // The accuracy bound comes from the lasso's radius; 0.1 remains only if the lasso has
            // no beacon.
            if (lasso != null && lasso.getBeacon() != null) {
                accuracy = lasso.getRadius();
            }
            // Fires when the beacon's accuracy estimate is between 0 and the radius; for example,
            // a radius of 0.5 admits readings from 0 to 0.5.
            IBCEventFilter proximityFilter = BCEventFilter.filterByAccuracyRangeFrom(0.0d, accuracy);
            eventFilterList.add(proximityFilter);

            BCTrigger trigger = new BCTrigger(triggerTapLasso, eventFilterList);
            trigger.setRepeatCount(Integer.MAX_VALUE);
            mEventMgr.monitorEventWithTrigger(trigger, mEventManagerCallback);

            BCLog.Log.d(TAG, "triggerTapLasso is setup");
        }
    }

    /**
     * Parses a response packet. Byte 0 is the length of everything after it and byte 1 the message
     * type, stored as "DataType"; then come fields, each a length byte counting the type byte plus
     * the value, a type byte, and the value. Reading starts at index 0 of the backing array,
     * whatever the buffer's position.
     */
    private Map<String, Object> BCKLassoParseData(ByteBuffer byteBuf) {
        Map<String, Object> parsedData = new HashMap<>();
        byte[] data = byteBuf.array();
        int available = Math.min(data.length, byteBuf.limit());
        // Fewer than two bytes cannot hold the header, so an empty map is returned.
        if (available < 2) {
            return parsedData;
        }

        int index = 0;
        byte len = data[index++];
        byte type = data[index++];
        parsedData.put("DataType", type);

        //while we have more data in the packet, compile a map of key / values
        while (index < len && index + 1 < available) {
            // The loop runs while index is inside the declared length and at least two bytes
            // remain for a field header.
            byte vlen = data[index++];
            byte vtype = data[index++];
            // A zero or negative length, or a value that would run past the available bytes, stops
            // parsing and keeps the fields read so far. Example: at index 4 with vlen 5, the value
            // uses indices 4 to 7, so available must be at least 8.
            if (vlen < 1 || index + (vlen - 1) > available) {
                BCLog.Log.d(TAG, "Invalid Lasso value length(len:" + vlen + ")");
                break;
            }
            // Unknown types give a null key; the value is decoded and skipped but not stored.
            String key = BCKLassoValueTypeKeyForEnum(vtype);
            Object value = BCKDecodeDataForValueType(vtype, byteBuf, index, (vlen - 1));

            //we need to create map of (key = val)
            if (!TextUtils2.isBlank(key)) {
                parsedData.put(key, value);
            }

            //vlen counts the type byte as well, so the value data itself is vlen - 1 bytes long
            index += vlen - 1;
        }

        return parsedData;
    }

    /**
     * Decodes one field value; datalen is the index where the value starts and len its byte count.
     * AMOUNT and DEVICE_TIME need at least four bytes and are read with getInt in the buffer's own
     * byte order; the listed text types become US-ASCII strings; all other types, including
     * shorter AMOUNT or DEVICE_TIME values, are copied into a new buffer.
     */
    private Object BCKDecodeDataForValueType(byte type, ByteBuffer buffer, int datalen, int len) {
        Object value;
        if (type == BCLasso.LassoValueType.LASSO_VALUE_TYPE_AMOUNT.getByteValue() && len >= 4) {
            value = buffer.getInt(datalen);
        } else if (type == BCLasso.LassoValueType.LASSO_VALUE_TYPE_DEVICE_TIME.getByteValue() && len >= 4) {
            long timestamp = buffer.getInt(datalen);
            // Example: 1000 seconds becomes a Date at 1,000,000 milliseconds.
            timestamp *= 1000; //we get the epoch value in seconds while Java uses it in milliseconds
            value = new Date(timestamp);
        } else if (type == BCLasso.LassoValueType.LASSO_VALUE_TYPE_OFFER_ID.getByteValue() ||
                type == BCLasso.LassoValueType.LASSO_VALUE_TYPE_REFERENCE_ID.getByteValue() ||
                type == BCLasso.LassoValueType.LASSO_VALUE_TYPE_CODE.getByteValue() ||
                type == BCLasso.LassoValueType.LASSO_VALUE_TYPE_RESPONSE_CODE.getByteValue() ||
                type == BCLasso.LassoValueType.LASSO_VALUE_TYPE_MESSAGE.getByteValue()) {

            //Grab the original byte array and read len bytes from the value's start index as ASCII
            byte[] original = buffer.array();
            value = new String(original, datalen, len, Charset.forName("US-ASCII"));
        } else {
            byte[] orig = buffer.array();
            byte[] finalWithData = new byte[len];
            System.arraycopy(orig, datalen, finalWithData, 0, len);
            value = ByteBuffer.wrap(finalWithData);
        }
        return value;
    }

    /**
     * Maps a wire type code to the key name used in the parsed map; codes not listed return null
     * and are logged.
     */
    private String BCKLassoValueTypeKeyForEnum(byte type) {
        String key;
        switch (type) {
            case 0x20:
                key = BCLasso.LassoValueType.LASSO_VALUE_TYPE_DEVICE_ID.getName();
                break;
            case 0x21:
                key = BCLasso.LassoValueType.LASSO_VALUE_TYPE_TRANSACTION.getName();
                break;
            case 0x22:
                key = BCLasso.LassoValueType.LASSO_VALUE_TYPE_AMOUNT.getName();
                break;
            case 0x23:
                key = BCLasso.LassoValueType.LASSO_VALUE_TYPE_CODE.getName();
                break;
            case 0x24:
                key = BCLasso.LassoValueType.LASSO_VALUE_TYPE_OFFER_ID.getName();
                break;
            case 0x25:
                key = BCLasso.LassoValueType.LASSO_VALUE_TYPE_DEVICE_TIME.getName();
                break;
            case 0x26:
                key = BCLasso.LassoValueType.LASSO_VALUE_TYPE_REFERENCE_ID.getName();
                break;
            case 0x27:
                key = BCLasso.LassoValueType.LASSO_VALUE_TYPE_AUX_DATA.getName();
                break;
            case 0x28:
                key = BCLasso.LassoValueType.LASSO_VALUE_TYPE_ACCOUNT_HOLDER_UID.getName();
                break;
            case 0x29:
                key = BCLasso.LassoValueType.LASSO_VALUE_TYPE_DIGEST.getName();
                break;
            case 0x2A:
                key = BCLasso.LassoValueType.LASSO_VALUE_TYPE_RESPONSE_CODE.getName();
                break;
            case 0x2B:
                key = BCLasso.LassoValueType.LASSO_VALUE_TYPE_MESSAGE.getName();
                break;
            case 0x04:
                key = BCLasso.LassoValueType.LASSO_VALUE_TYPE_FUNCTION.getName();
                break;
            default:
                key = null;
                BCLog.Log.d(TAG, "Unknown Lasso Value Type(id:" + type + ")");
                break;
        }
        return key;
    }

    /**
     * Builds the request packet: a length byte, type byte 0x01, then fields in a fixed order
     * (Amount, Transaction, Code, OfferId, ReferenceId, Function, DeviceTime) and finally the
     * digest field. Entries that are missing or blank are left out, while Function and DeviceTime
     * are always written. Returns null only when the mapping is null.
     */
    private ByteBuffer BCKLassoPacketData(Map<String, String> mapping) {
        ByteBuffer wrappedBuffer = null;
        if (mapping == null) {
            wrappedBuffer = null;
        } else {
            //Package Data
            //We have to construct the packet out of individual data streams that we iteratively write on

            ByteArrayOutputStream packetDataStream = new ByteArrayOutputStream();

            //for the below logic, it is a variable that is assigned the appropriate value, as long as the value is not blank
            String keyValue = null;

            keyValue = mapping.get("Amount");
            if (!TextUtils2.isBlank(keyValue)) {
                try {
                    // A non-numeric Amount throws before anything is written, so the whole field
                    // is skipped.
                    int amount = Integer.parseInt(keyValue);
                    //construct length and type first
                    byte[] byteArray = new byte[2];
                    // 5 is the type byte plus four value bytes; for example, "250" is written as
                    // 5, the type byte, then FA 00 00 00.
                    byteArray[0] = 5;
                    byteArray[1] = BCLasso.LassoValueType.LASSO_VALUE_TYPE_AMOUNT.getByteValue();

                    ByteBuffer amountBuffer = ByteBuffer.allocate(4);
                    //The amount is written little endian
                    amountBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    amountBuffer.putInt(amount);

                    packetDataStream.write(byteArray);
                    packetDataStream.write(amountBuffer.array());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            keyValue = mapping.get("Transaction");
            if (!TextUtils2.isBlank(keyValue)) {
                // Unrecognised transaction names are sent as the UNKNOWN type rather than dropped.
                BCLasso.LassoTransactionType transaction = BCKLassoTransactionTypeForKey(keyValue);
                byte[] byteArray = new byte[3];
                // 2 is the type byte plus one transaction byte.
                byteArray[0] = 2;
                byteArray[1] = BCLasso.LassoValueType.LASSO_VALUE_TYPE_TRANSACTION.getByteValue();
                byteArray[2] = (byte) transaction.getValue();

                try {
                    packetDataStream.write(byteArray);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // keyValue still holds the Transaction text here, so the Code field is written only
            // when the transaction is "Code".
            if (!TextUtils2.isBlank(keyValue) && keyValue.equals("Code")) {
                keyValue = mapping.get("Code");
                if (!TextUtils2.isBlank(keyValue)) {
                    byte[] asciiData = keyValue.getBytes(Charset.forName("US-ASCII"));
                    byte length = (byte) (asciiData.length + 1); //this number includes the type byte + data bytes
                    byte[] byteArray = new byte[2];
                    byteArray[0] = length;
                    byteArray[1] = BCLasso.LassoValueType.LASSO_VALUE_TYPE_CODE.getByteValue();

                    try {
                        packetDataStream.write(byteArray);
                        packetDataStream.write(asciiData);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            keyValue = mapping.get("OfferId");
            if (!TextUtils2.isBlank(keyValue)) {
                byte asciiData[] = keyValue.getBytes(Charset.forName("US-ASCII"));
                byte length = (byte) (asciiData.length + 1); //type byte + data byte length
                byte[] byteArray = new byte[2];
                byteArray[0] = length;
                byteArray[1] = BCLasso.LassoValueType.LASSO_VALUE_TYPE_OFFER_ID.getByteValue();

                try {
                    packetDataStream.write(byteArray);
                    packetDataStream.write(asciiData);
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }

            keyValue = mapping.get("ReferenceId");
            if (!TextUtils2.isBlank(keyValue)) {
                byte asciiData[] = keyValue.getBytes(Charset.forName("US-ASCII"));
                byte length = (byte) (asciiData.length + 1); //type byte + data byte length
                byte[] byteArray = new byte[2];
                byteArray[0] = length;
                byteArray[1] = BCLasso.LassoValueType.LASSO_VALUE_TYPE_REFERENCE_ID.getByteValue();

                try {
                    packetDataStream.write(byteArray);
                    packetDataStream.write(asciiData);
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }

            //Append the Function to the packet
            final byte[] functionType = new byte[3];
            // The length 2 covers the type byte and one function byte; the function field always
            // requests a redemption.
            functionType[0] = 2;
            functionType[1] = BCLasso.LassoValueType.LASSO_VALUE_TYPE_FUNCTION.getByteValue();
            functionType[2] = BCLasso.LassoFunctionType.LASSO_FUNCTION_TYPE_REDEEM.getByteValue();

            try {
                packetDataStream.write(functionType);
            } catch (IOException e) {
                e.printStackTrace();
            }

            //Append the device time to the packet
            byte deviceTimePreamble[] = new byte[2];
            deviceTimePreamble[0] = 5;
            deviceTimePreamble[1] = BCLasso.LassoValueType.LASSO_VALUE_TYPE_DEVICE_TIME.getByteValue();

            // Device time is whole seconds since the epoch, written as a little-endian 32-bit int;
            // a value above Integer.MAX_VALUE throws instead of wrapping.
            long second = (System.currentTimeMillis() / 1000L);
            if (second > Integer.MAX_VALUE) {
                throw new RuntimeException("second value is greater than 32 bits");
            }
            try {
                ByteBuffer secondBuffer = ByteBuffer.allocate(4);
                secondBuffer.order(ByteOrder.LITTLE_ENDIAN);
                secondBuffer.putInt((int) second);

                packetDataStream.write(deviceTimePreamble);
                packetDataStream.write(secondBuffer.array());
            } catch (IOException e) {
                e.printStackTrace();
            }

            //build message buffer
            ByteArrayOutputStream msgMessage = new ByteArrayOutputStream();

            //Have to add in the length of the digest that follows, which is CC-SHA256 32 bytes + 2 bytes for type / length
            byte msgLen = (byte) (packetDataStream.size() + (CC_SHA256_DIGEST_LENGTH) + 2 + 1);
            // msgLen counts every byte after itself, including the 34-byte digest field appended
            // later. Example: Amount, Transaction, Function and DeviceTime make an 18-byte body
            // (6+3+3+6), so msgLen is 18+32+2+1 = 53 and the final message is 54 bytes.
            byte msgType = 0x01;
            byte[] msgLenAndType = new byte[2];
            msgLenAndType[0] = (byte) msgLen;
            msgLenAndType[1] = msgType;

            try {
                msgMessage.write(msgLenAndType);
                msgMessage.write(packetDataStream.toByteArray());
                BCLog.Log.d(TAG, "data body size:" + packetDataStream.size() + ", len:" + packetDataStream.toByteArray().length + ", retdata size:" + msgMessage.size());
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }

            // The key is combined with the data only in the copy that gets hashed; it is never
            // written into the packet itself.
            final byte[] sharedSecretData = SHARED_SECRET_KEY.getBytes(Charset.forName("US-ASCII"));

            byte[] preSHAData = msgMessage.toByteArray();
            int secretDataLen = sharedSecretData.length;

            ByteArrayOutputStream XORData = new ByteArrayOutputStream();

            //XOR everything together
            int datalen = msgMessage.size();
            // Byte i is XORed with key byte i modulo the key length, so the key repeats across the
            // whole header and body.
            for (int i = 0; i < datalen; i++) {
                XORData.write(preSHAData[i] ^ sharedSecretData[i % secretDataLen]);
            }
            try {
                MessageDigest SHA256Digest = MessageDigest.getInstance("SHA-256");
                // The digest covers the length byte, which already counts the digest field, so the
                // length has to be final before hashing.
                byte[] SHA256 = SHA256Digest.digest(XORData.toByteArray());

                String shaString = new String(SHA256);
                BCLog.Log.d(TAG, "SHA-256: " + shaString);

                //append the 'type' of data: Digest, as well as the digest data itself
                byte typeData[] = new byte[2];
                // 33 is the 32 digest bytes plus the type byte.
                byte totalByteLen = CC_SHA256_DIGEST_LENGTH + 1 /* byte for type */;
                typeData[0] = totalByteLen;
                typeData[1] = BCLasso.LassoValueType.LASSO_VALUE_TYPE_DIGEST.getByteValue();

                //append SHA and type info
                msgMessage.write(typeData);
                msgMessage.write(SHA256);
            } catch (NoSuchAlgorithmException noSuchAlg) {
                noSuchAlg.printStackTrace();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
            BCLog.Log.d(TAG, "return data len:" + msgMessage.toByteArray().length);
            // toByteArray returns a fresh array, which the returned buffer wraps.
            wrappedBuffer = ByteBuffer.wrap(msgMessage.toByteArray());

        }
        return wrappedBuffer;
    }

    /**
     * Matches the transaction name exactly and case-sensitively; blank or any other text gives
     * UNKNOWN.
     */
    private BCLasso.LassoTransactionType BCKLassoTransactionTypeForKey(String keyValue) {
        BCLasso.LassoTransactionType type;

        if (TextUtils2.isBlank(keyValue)) {
            type = BCLasso.LassoTransactionType.LASSO_TRANSACTION_TYPE_UNKNOWN;
        } else if (keyValue.equals("Discount")) {
            type = BCLasso.LassoTransactionType.LASSO_TRANSACTION_TYPE_DISCOUNT;
        } else if (keyValue.equals("Value")) {
            type = BCLasso.LassoTransactionType.LASSO_TRANSACTION_TYPE_VALUE;
        } else if (keyValue.equals("Code")) {
            type = BCLasso.LassoTransactionType.LASSO_TRANSACTION_TYPE_CODE;
        } else {
            type = BCLasso.LassoTransactionType.LASSO_TRANSACTION_TYPE_UNKNOWN;
        }

        return type;
    }
}
