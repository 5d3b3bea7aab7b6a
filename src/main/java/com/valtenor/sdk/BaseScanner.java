/*
 * Holds the scanner state shared by the BLE scanners: a scan state code from 0 to 4, an active
 * flag, a screen-off flag, the current scan id, a power-saving flag and a count of sites the
 * device is inside. Site-count changes, screen broadcasts and explicit refreshes pass through
 * refreshApplicationState, selectScanState and applyScanState into setApplicationState, which
 * stores the new state and may call the subclass's notifyStateChanged. States 1 and 3 are timed:
 * applyScanState posts a timeout on the main-looper handler, and when it fires the scanner moves
 * on to another state. The class also keeps the last scan time in default shared preferences and
 * registers screen and Bluetooth receivers. It schedules a wake-up alarm that sends an intent to
 * ValteNorSDKService, and it turns little-endian UUID bytes into UUIDs.
 */
package com.valtenor.sdk;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

//the current state of the ble scanner
// scan states: 0 background not in site, 1 foregrounded, 2 foreground in site,
// 3 foreground not in site, 4 background in site
abstract class BaseScanner {

    /**
     * Extra key set to true on the intent that the wake-up alarm sends to ValteNorSDKService.
     */
    public static String extraAlarmWakeup = "EXTRA_ALARM_WAKEUP";
    /**
     * Preference key under which setLastScanTime stores the last scan time as a long.
     */
    public static String prefLastScanTime = "PREF_LAST_SCAN_TIME";

    // Bluetooth base UUID, used to expand 16 and 32 bit UUIDs
    public static final ParcelUuid baseUuid = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");

    // objects used in scanning and state transitions
    protected BluetoothAdapter bluetoothAdapter;
    /**
     * May be null; each call site in these scanners checks it before calling.
     */
    protected ScannerCallback scanListener;
    protected HandlerThread handlerThread;
    /**
     * Bound to the main looper, so the state timeout runs on the main thread.
     */
    protected Handler handler;
    /**
     * Fires when a timed state's delay runs out. From state 1 it lets selectScanState pick the
     * real sub-state, and from state 3 it drops to 0. If the state has since become anything else,
     * for example 0 after the screen turned off, it does nothing.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (getScanState() == 1) {
                selectScanState();
            } else if (getScanState() == 3) {
                applyScanState(0);
            }
        }
    };
    /**
     * Starts at 1 in the constructor; every write goes through setScanState.
     */
    protected volatile Integer scanState;
    private volatile Boolean active;
    private volatile Boolean screenOff;
    // the unique identifier for the current beacon scan, regenerated on every start
    private volatile UUID scanId;
    private volatile Boolean powerSavingEnabled;
    /**
     * A change from 0 to a positive count, or from positive back to 0, triggers a state refresh;
     * all other changes only store the value.
     */
    private volatile Integer sitesInsideCount;

    /**
     * Returns the current scanning application state
     */
    protected int getScanState() {
        synchronized (scanState) {
            return this.scanState;
        }
    }

    /**
     * string representation of the current scanning application state
     */
    protected String stateToString(Integer scanState) {
        String scanStateString;
        switch (scanState) {
            case 1:
                scanStateString = "BC_SCAN_STATE_APP_FOREGROUNDED";
                break;
            case 2:
                scanStateString = "BC_SCAN_STATE_APP_IN_FOREGROUND_IN_SITE";
                break;
            case 3:
                scanStateString = "BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE";
                break;
            case 4:
                scanStateString = "BC_SCAN_STATE_APP_IN_BACKGROUND_IN_SITE";
                break;
            case 0:
            // Any value outside 1 to 4 gets the background-not-in-site name, not only 0.
            default:
                scanStateString = "BC_SCAN_STATE_APP_IN_BACKGROUND_NOT_IN_SITE";
        }
        return scanStateString;
    }

    /**
     * Sets the current scanning application state
     */
    private void setScanState(int scanState) {
        synchronized (this.scanState) {
            this.scanState = scanState;
        }
    }

    protected boolean isActive() {
        synchronized (this.active) {
            return this.active;
        }
    }

    protected void setActive(boolean active) {
        synchronized (this.active) {
            this.active = active;
        }
    }

    protected boolean isScreenOff() {
        synchronized (this.screenOff) {
            return this.screenOff;
        }
    }

    protected void setScreenOff(boolean screenOff) {
        synchronized (this.screenOff) {
            this.screenOff = screenOff;
        }
    }

    protected UUID getScanId() {
        synchronized (this.scanId) {
            return this.scanId;
        }
    }

    protected void setScanId(UUID scanId) {
        synchronized (this.scanId) {
            this.scanId = scanId;
        }
    }

    /**
     * Starts true. When it is true, selectScanState chooses between the background states 0 and 4;
     * when it is false, it chooses between the foreground states 2 and 3.
     */
    public boolean isPowerSavingEnabled() {
        synchronized (this.powerSavingEnabled) {
            return this.powerSavingEnabled;
        }
    }

    public void setPowerSavingEnabled(boolean powerSavingEnabled) {
        synchronized (this.powerSavingEnabled) {
            this.powerSavingEnabled = powerSavingEnabled;
        }
    }

    // used to determine when to enter the in-site states
    private int getSitesInsideCount() {
        synchronized (this.sitesInsideCount) {
            return this.sitesInsideCount;
        }
    }

    private void setSitesInsideCount(int sitesInsideCount) {
        synchronized (this.sitesInsideCount) {
            this.sitesInsideCount = sitesInsideCount;
        }
    }

    public abstract void initScanner();

    public abstract void releaseScanner();

    public abstract void resetScanner();

    /**
     * Uses the context set in the constructor; returns 0 when no time has been stored yet.
     */
    public Long getLastScanTime() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.contains(prefLastScanTime)) {
            return prefs.getLong(prefLastScanTime, 0);
        } else {
            return 0L;
        }
    }

    protected void setLastScanTime(Long lastScanTime) {
        // write the last scan time value to persistent storage
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        prefs.edit().putLong(prefLastScanTime, lastScanTime).commit();
    }

    // objects used during service creation
    private Context context;
    private AlarmManager alarmManager;
    /**
     * Built once in the constructor; scheduleAlarm and cancelAlarm both use this same instance, so
     * a cancel matches the alarm that was set.
     */
    private PendingIntent alarmIntent;
    protected PowerManager powerManager;


    /**
     * ValteNorSDKService.getServiceContext() must return a context at this point, because the
     * constructor asks it for system services right away.
     */
    public BaseScanner(ScannerCallback scanListener) {
        BCLog.Log.d("ValteNorBLEScanner", "ValteNorBLEScanner created");
        this.scanListener = scanListener;
        handlerThread = new HandlerThread("ValtenorBLEScannerHandlerThread");


        // Starts in foregrounded state 1, but no timeout is posted until applyScanState runs.
        scanState = 1;
        handler = new Handler(Looper.getMainLooper());
        active = false;
        screenOff = false;
        scanId = UUID.randomUUID();
        powerSavingEnabled = true;
        sitesInsideCount = 0;

        // system services and the wake-up alarm intent
        context = ValteNorSDKService.getServiceContext();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, ValteNorSDKService.class);
        i.putExtra(extraAlarmWakeup, true);
        // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before creating this
        // one.
        alarmIntent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // Seeds the screen flag from the current display state, so setApplicationState's
        // screen-off guard is correct before the first broadcast arrives.
        screenOff = !powerManager.isScreenOn();
    }

    public void incrementSitesInsideCount() {
        int sitesInsideCount = getSitesInsideCount();
        setSitesInsideCount(sitesInsideCount + 1);
        // Refreshes only on the change from 0 to 1. For example, a count of 0 becomes 1 and calls
        // refreshScanState, while a count of 1 becomes 2 and is only stored.
        if ((sitesInsideCount == 0) && (getSitesInsideCount() > 0)) {
            BCLog.Log.d("ValteNorBLEScanner", "incrementSitesInsideCount -> refreshApplicationState");
            refreshScanState();
        }
    }

    public void decrementSitesInsideCount() {
        int sitesInsideCount = getSitesInsideCount();
        // A call made when the count is 0 is ignored, so the count never goes negative.
        if (sitesInsideCount > 0) {
            sitesInsideCount--;
            setSitesInsideCount(sitesInsideCount);
            // When the last site is left, it calls refreshApplicationState(true). Unless the state
            // is 1, that forces state 3 instead of going through selectScanState.
            if (getSitesInsideCount() == 0) {
                BCLog.Log.d("ValteNorBLEScanner", "decrementSitesInsideCount -> refreshApplicationState");
                refreshApplicationState(true);
            }
        }
    }

    /**
     * State Change events
     */
    public void refreshScanState() {
        refreshApplicationState(false);
    }

    public void refreshApplicationState(boolean shouldRefreshLocation) {
        // The log reports background or foreground from the power-saving flag alone, not from the
        // scan state.
        BCLog.Log.d("ValteNorBLEScanner", "refreshApplicationState in " + (isPowerSavingEnabled() ? "background" : "foreground"));
        if (getScanState() == 1) {
            // still foregrounded: re-apply the state so its timer restarts
            applyScanState(1);
        } else {
            // Passing true forces state 3 no matter what power saving or the site count say; its
            // 39.2 s timer later drops the state to 0. Passing false lets selectScanState choose.
            if (shouldRefreshLocation) {
                applyScanState(3);
            } else {
                selectScanState();
            }
        }
    }

    /**
     * Scan Start and Stop Control
     */
    protected void applyScanState(int scanState) {

        // Clears any pending timeout first, so at most one timer is ever pending, and moving to a
        // state other than 1 or 3 leaves none.
        handler.removeCallbacks(timeoutRunnable);

        // The timer is posted again even when the requested state equals the current one, so
        // repeated requests for 1 or 3 push the deadline out: 19600 ms for state 1 and 39200 ms
        // for state 3.
        if (scanState == 1) {
            BCLog.Log.d("ValteNorBLEScanner", "add timer for BC_SCAN_STATE_APP_FOREGROUNDED");
            handler.postDelayed(timeoutRunnable, 19600L);
        } else if (scanState == 3) {
            BCLog.Log.d("ValteNorBLEScanner", "add timer for BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE");
            handler.postDelayed(timeoutRunnable, 39200L);
        }

        // On this path, a request for the current state ends here, so notifyStateChanged runs only
        // on a real change.
        if (getScanState() == scanState) {
            BCLog.Log.d("ValteNorBLEScanner", "Application state request is the same. Do nothing");
            return;
        }

        setApplicationState(scanState);

    }


    /**
     * The screen receiver calls this directly to enter state 0, which skips applyScanState's timer
     * reset and its equality check.
     */
    protected void setApplicationState(int applicationState) {

        // while the screen is off, a state change is applied only from the foregrounded state
        if (isScreenOff() && getScanState() != 1) {
            BCLog.Log.d("ValteNorBLEScanner", "Screen is off. Application state change ignored. " + stateToString(applicationState));
            return;
        }
        BCLog.Log.d("ValteNorBLEScanner", "application state SET to " + stateToString(applicationState));
        setScanState(applicationState);
        // The subclass is notified only when the SDK runs without its API or the app token is
        // verified; otherwise the new state is stored without a notification.
        if (ServiceLocator.getInstance().getSdkConfiguration().isUseApi() == false ||
                (ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED)) {
            notifyStateChanged();
        }
    }

    /**
     * Select a sub state from: background in site, foreground in site,
     * background not in site, foreground not in site
     */
    private void selectScanState() {

        // The two inputs give four outcomes: power saving with sites gives 4, power saving without
        // sites gives 0, no power saving with sites gives 2, and no power saving without sites
        // gives 3.
        if (isPowerSavingEnabled()) {
            if (getSitesInsideCount() > 0) {
                applyScanState(4);
            } else {
                applyScanState(0);
            }
        } else {
            if (getSitesInsideCount() > 0) {
                applyScanState(2);
            } else {
                applyScanState(3);
            }
        }
    }

    /**
     * Receives screen on/off broadcasts
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                BCLog.Log.d("ValteNorBLEScanner", "Screen turned off. Application going in to background");
                // Applies state 0 before setting the screen flag. Once the flag is set,
                // setApplicationState rejects changes unless the current state is 1.
                setApplicationState(0);
                setScreenOff(true);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                BCLog.Log.d("ValteNorBLEScanner", "Screen turned on");
                // Clears the flag before applyScanState(1), so the guard does not block the return
                // to the foregrounded state.
                setScreenOff(false);
                applyScanState(1);
            }
        }
    };

    /**
     * Runs on every adapter state change, including the turning-on and turning-off steps, and
     * checks isEnabled rather than reading the broadcast's extras. An enabled adapter reports a
     * start and notifies the subclass; any other state reports a stop.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                BCLog.Log.d("ValteNorBLEScanner", "Bluetooth enabled");
                if (scanListener != null) {
                    scanListener.onScanStarted();
                }
                notifyStateChanged();
            } else {
                BCLog.Log.d("ValteNorBLEScanner", "Bluetooth disabled");
                if (scanListener != null) {
                    scanListener.onScanStopped();
                }
            }
        }
    };

    protected abstract void notifyStateChanged();

    protected void registerReceivers() {
        // Unregisters first so that calling this twice does not leave duplicate registrations;
        // then it takes the service context again.
        unregisterReceivers();
        context = ValteNorSDKService.getServiceContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(screenReceiver, filter);

        context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        BCLog.Log.d("ValteNorBLEScanner", "screen-onoff revr is registered");
    }

    protected void unregisterReceivers() {
        if (context != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the exception is logged and swallowed, so this works before the first
            // registration.
            try {
                context.unregisterReceiver(screenReceiver);
            } catch (IllegalArgumentException e) {
                BCLog.Log.d("ValteNorBLEScanner", e.toString());
            }
            try {
                context.unregisterReceiver(bluetoothReceiver);
            } catch (IllegalArgumentException e) {
                BCLog.Log.d("ValteNorBLEScanner", e.toString());
            }
        }
    }

    @SuppressLint("NewApi")
    protected void scheduleAlarm() {
        // Cancels first, so only one wake-up alarm is ever pending.
        cancelAlarm();
        if (context != null) {
            SdkConfiguration sdkConfiguration = ServiceLocator.getInstance().getSdkConfiguration();
            // The 60L keeps the arithmetic in long, so large intervals do not overflow int. For
            // example, 15 minutes gives 15 × 60 × 1000 = 900000 ms after the current elapsed
            // realtime.
            long elapsedTime = SystemClock.elapsedRealtime() + sdkConfiguration.getDeepSleepWakeupTimeIntervalInMinutes() * 60L * 1000L;
            BCLog.Log.d("ValteNorBLEScanner", "setAlarmManager for " + sdkConfiguration.getDeepSleepWakeupTimeIntervalInMinutes() * 60L * 1000L + " ms");
            // From API 23, setAndAllowWhileIdle lets the alarm fire while the device is in Doze
            // idle mode; older versions use plain set.
            if (Build.VERSION.SDK_INT >= 23) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedTime, alarmIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedTime, alarmIntent);
            }
        }
    }

    protected void cancelAlarm() {
        BCLog.Log.d("ValteNorBLEScanner", "cancelAlarmManager");
        // Cancels through the same PendingIntent instance that scheduleAlarm used.
        alarmManager.cancel(alarmIntent);
    }

    /**
     * Builds a UUID from a 16, 32 or 128 bit UUID given in little-endian byte order.
     * 16 and 32 bit values are expanded with the Bluetooth base UUID.
     *
     * @param data the UUID bytes
     * @return the UUID, or null for null data or any other length
     */
    public static UUID uuidFromBytes(byte[] data) {

        UUID uuid = null;

        if (data == null) {
            return null;
        }

        ByteBuffer bb;
        int dataLength = data.length;
        if (dataLength == 2 || dataLength == 4 || dataLength == 16) {
            if (dataLength == 16) {
                // In little-endian order, getLong(8) reads bytes 8–15 as the high half and
                // getLong(0) reads bytes 0–7 as the low half, which reverses all 16 bytes into the
                // UUID's big-endian order.
                bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                long high = bb.getLong(8);
                long low = bb.getLong(0);
                uuid = new UUID(high, low);
            } else {
                // build a 32 bit value from the byte array
                long uuidValue = 0;
                if (dataLength == 2) {
                    uuidValue += (data[0] & 0xFF);
                    // Little-endian assembly: for example, bytes {0x0D, 0x18} give 0x180D.
                    uuidValue += (data[1] & 0xFF) << 8;
                } else {
                    uuidValue += (data[0] & 0xFF);
                    uuidValue += (data[1] & 0xFF) << 8;
                    uuidValue += (data[2] & 0xFF) << 16;
                    // This shift is int arithmetic, so a top byte of 0x80 or more makes the term
                    // negative and sign-extends into the long; the later shift by 32 discards
                    // those upper bits.
                    uuidValue += (data[3] & 0xFF) << 24;
                }
                // the short value goes into the upper 32 bits of the base UUID
                long uuidHigh = baseUuid.getUuid().getMostSignificantBits() + (uuidValue << 32);
                long uuidLow = baseUuid.getUuid().getLeastSignificantBits();
                uuid = new UUID(uuidHigh, uuidLow);
            }
        }

        return uuid;
    }

    public static ParcelUuid parcelUuidFromBytes(byte[] data) {
        // Returns null in the same cases uuidFromBytes does: null data, or a length other than 2,
        // 4 or 16.
        UUID uuid = uuidFromBytes(data);
        ParcelUuid parcelUuid = null;

        if (uuid != null) {
            parcelUuid = new ParcelUuid(uuid);
        }

        return parcelUuid;
    }
}
