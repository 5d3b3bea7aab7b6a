/*
 * Runs BLE scanning as a repeating cycle on a low-priority background thread: wait for location
 * services, start a scan, let it run for the scan time, stop it, record the scan time, then sleep
 * for an interval that depends on the scan state. A second thread polls every 100 ms for a restart
 * request raised by notifyStateChanged and swaps in a fresh schedule thread. Both thread
 * references are static, so all instances share them, while the run flags belong to each instance.
 * releaseScanner interrupts both threads and waits for them to die before it stops the scan and
 * clears state. Subclasses supply startScanning and stopScanning.
 */
package com.valtenor.sdk;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.PowerManager;

import java.util.Date;

abstract class ScheduledBleScanner extends BaseScanner {

    /**
     * Shared by every instance of every subclass. initScanner creates it only when it is null, and
     * restartScheduleThread and releaseScanner replace it or clear it.
     */
    protected static volatile Thread scheduleThread = null;

    protected static volatile Thread restartThread = null;

    /**
     * Created in initScanner on handlerThread's looper, and null until then.
     */
    protected Handler handler2;

    /**
     * Created on first use by acquireWakeLock. If powerManager is null it stays null, and both
     * wake-lock methods do nothing.
     */
    private PowerManager.WakeLock wakeLock = null;

    boolean adaptiveScan = true;
    /**
     * Milliseconds slept between scans in scan states 1 and 2, or in every state when adaptiveScan
     * is false. The constructor overwrites this default.
     */
    long shortDelay = 700L;
    /**
     * Milliseconds used both as the length of each scan and as the wait after a failed attempt.
     * The constructor overwrites this default.
     */
    long retryDelay = 3000L;

    /**
     * Runs one scan cycle per pass while scheduleRunning is true. If location services are off,
     * the scan cannot start, or the scan cannot stop, the loop releases the wake lock, waits
     * retryDelay and starts a new pass. An interrupt during any sleep clears scheduleRunning,
     * restores the thread's interrupt status and ends the thread.
     */
    private Runnable scheduleRunnable = new Runnable() {
        public void run() {
            while (isScheduleRunning()) {
                // Clears any alarm left from the previous cycle. A new alarm is set only if the
                // screen is off after this scan.
                cancelAlarm();
                if (!LocationProvider.isLocationServiceEnabled()) {
                    releaseWakeLock();
                    try {
                        Thread.sleep(getRetryDelay());
                    } catch (InterruptedException e) {
                        BCLog.Log.d("ValteNorBLEScheduledScanner", "location manager disabled sleep interrupted");
                        setScheduleRunning(false);
                        Thread.currentThread().interrupt();
                        return;
                    }
                    continue;
                } else if (!startScanning()) {
                    releaseWakeLock();
                    try {
                        Thread.sleep(getRetryDelay());
                    } catch (InterruptedException e) {
                        BCLog.Log.d("ValteNorBLEScheduledScanner", "did not start BLE scan sleep interrupted");
                        setScheduleRunning(false);
                        Thread.currentThread().interrupt();
                        return;
                    }
                    continue;
                }
                // The scan stays open for retryDelay ms. If the thread is interrupted here, the
                // scan is stopped and its time is recorded before the thread exits, so no scan is
                // left running.
                try {
                    Thread.sleep(getRetryDelay());
                } catch (InterruptedException e) {
                    BCLog.Log.d("ValteNorBLEScheduledScanner", "Scan sleep interrupted");
                    stopScanning();
                    setLastScanTime(new Date().getTime());
                    setScheduleRunning(false);
                    releaseWakeLock();
                    Thread.currentThread().interrupt();
                    return;
                }
                if (!stopScanning()) {
                    releaseWakeLock();
                    try {
                        Thread.sleep(getRetryDelay());
                    } catch (InterruptedException e) {
                        BCLog.Log.d("ValteNorBLEScheduledScanner", "did not stop BLE scan sleep interrupted");
                        setScheduleRunning(false);
                        Thread.currentThread().interrupt();
                        return;
                    }
                    continue;
                }
                // Reached only after a successful stop, so a failed stop records no scan time.
                setLastScanTime(new Date().getTime());
                // Location was turned off during the scan, so the loop goes round at once. The
                // next pass then waits retryDelay at its first check.
                if (!LocationProvider.isLocationServiceEnabled()) {
                    releaseWakeLock();
                    continue;
                }
                if (isScreenOff()) {
                    scheduleAlarm();
                }
                releaseWakeLock();
                try {
                    // Example with adaptive scanning on: scan state 0 sleeps 29400 ms and state 3
                    // sleeps 9800 ms before the next cycle.
                    Thread.sleep(getScanSleepInterval());
                } catch (InterruptedException e) {
                    BCLog.Log.d("ValteNorBLEScheduledScanner", "Time between scans sleep interrupted");
                    setScheduleRunning(false);
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            // Runs only when the loop ends because scheduleRunning became false. Every interrupt
            // exit returns earlier and skips this step.
            releaseWakeLock();
            cancelAlarm();
            BCLog.Log.d("ValteNorBLEScheduledScanner", "mScanScheduleProcessor finished");
        }
    };

    /**
     * Polls every 100 ms while restartRunning is true. When a restart is requested it clears
     * scheduleRunning, replaces the schedule thread on this thread, which blocks until the old one
     * dies, and then clears the request. An interrupt during the poll sleep ends the thread.
     */
    private Runnable restartRunnable = new Runnable() {
        public void run() {
            while (isRestartRunning()) {
                if (isRestartRequested()) {
                    setScheduleRunning(false);
                    restartScheduleThread();
                    setRestartRequested(false);
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    BCLog.Log.d("ValteNorBLEScheduledScanner", "mScanScheduleRestartProcessor interrupted");
                    setRestartRequested(false);
                    setRestartRunning(false);
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            BCLog.Log.d("ValteNorBLEScheduledScanner", "mScanScheduleRestartProcessor finished");
        }
    };

    /**
     * Run flags are set by the lifecycle methods and read by the two loop threads. They are
     * volatile so a change made on one thread is seen by the others.
     */
    private volatile Boolean restartRequested = false;
    private volatile Boolean scheduleRunning = false;
    private volatile Boolean restartRunning = false;

    protected boolean isRestartRequested() {
        synchronized (restartRequested) {
            return restartRequested;
        }
    }

    protected void setRestartRequested(boolean restartRequested) {
        synchronized (this.restartRequested) {
            this.restartRequested = restartRequested;
        }
    }

    protected boolean isScheduleRunning() {
        synchronized (scheduleRunning) {
            return scheduleRunning;
        }
    }

    protected void setScheduleRunning(boolean scheduleRunning) {
        synchronized (this.scheduleRunning) {
            this.scheduleRunning = scheduleRunning;
        }
    }

    protected boolean isRestartRunning() {
        synchronized (restartRunning) {
            return restartRunning;
        }
    }

    protected void setRestartRunning(boolean restartRunning) {
        synchronized (this.restartRunning) {
            this.restartRunning = restartRunning;
        }
    }

    /**
     * Overwrites the three field defaults with values read from the SDK configuration.
     */
    public ScheduledBleScanner(ScannerCallback scanListener) {
        super(scanListener);
        adaptiveScan = ServiceLocator.getInstance().getSdkConfiguration().isEnergySaverScanStrategy();
        shortDelay = ServiceLocator.getInstance().getSdkConfiguration().getTimeBetweenScansHighFrequency(700L);
        retryDelay = ServiceLocator.getInstance().getSdkConfiguration().getScanTime(3000L);
    }

    @Override
    public void initScanner() {
        // When the API is in use, nothing starts until the app token is verified. Such a call
        // returns without marking the scanner active, so a later call can try again.
        if (ServiceLocator.getInstance().getSdkConfiguration().isUseApi() && ValteNorSDK.getAppTokenVerificationStatus() != ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED) {
            return;
        }

        // A second call while the scanner is active does nothing, so receivers and threads are set
        // up once per active period.
        if (isActive()) {
            return;
        }

        BCLog.Log.d("ValteNorBLEScheduledScanner", "startScanning");
        registerReceivers();
        // The thread must be started before getLooper is called, because getLooper returns null
        // for a thread that is not alive.
        handlerThread.start();
        handler2 = new Handler(handlerThread.getLooper());

        // A schedule thread already started by another instance is kept, and this instance does
        // not start a second one. The same holds for the restart thread below.
        if (scheduleThread == null) {
            setScheduleRunning(true);
            BCLog.Log.d("ValteNorBLEScheduledScanner", "Starting new scan schedule thread");
            scheduleThread = new Thread(scheduleRunnable, "ScanScheduleQueueProcessor");
            scheduleThread.setPriority(Thread.MIN_PRIORITY);
            scheduleThread.start();
        }
        if (restartThread == null) {
            setRestartRunning(true);
            BCLog.Log.d("ValteNorBLEScheduledScanner", "Starting new scan restart schedule thread");
            restartThread = new Thread(restartRunnable, "ScanScheduleRestartProcessor");
            restartThread.setPriority(Thread.MIN_PRIORITY);
            restartThread.start();
        }
        setActive(true);
    }



    @SuppressLint("NewApi")
    @Override
    public void releaseScanner() {

        // Does nothing unless initScanner has marked the scanner active.
        if (!isActive()) {
            return;
        }

        BCLog.Log.d("ValteNorBLEScheduledScanner", "stopScanning");
        unregisterReceivers();
        // quitSafely lets messages that are already due run before the looper ends, and the
        // interrupt wakes the thread if it is blocked.
        handlerThread.quitSafely();
        handlerThread.interrupt();
        // The flags are cleared before the interrupts, so a loop that is between sleeps when the
        // interrupt arrives still stops at its while check.
        setScheduleRunning(false);
        setRestartRunning(false);
        setRestartRequested(false);
        if (scheduleThread != null) {
            scheduleThread.interrupt();
        }
        if (restartThread != null) {
            restartThread.interrupt();
        }
        // Waits for both threads to die before the static references are cleared, so a later
        // initScanner cannot start a second loop beside a live one. Each loop ends when it is
        // interrupted, whatever its scanner's flags say. A restart that was under way may have
        // swallowed the interrupt above or started a new schedule thread after it, so both are
        // interrupted again on each pass.
        while ((scheduleThread != null && scheduleThread.isAlive()) || (restartThread != null && restartThread.isAlive())) {
            if (scheduleThread != null) {
                scheduleThread.interrupt();
            }
            if (restartThread != null) {
                restartThread.interrupt();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // If the caller is interrupted, the interrupt is logged and the wait goes on.
                BCLog.Log.e("ValteNorBLEScheduledScanner", "stopScanning interrupted");
            }
        }
        scheduleThread = null;
        restartThread = null;
        // By this point both loops are dead, so no loop can start a new scan after this stop. The
        // recorded scan time is reset to 0.
        stopScanning();
        setLastScanTime(0L);
        cancelAlarm();
        setActive(false);
    }

    /**
     * Acquires a wake lock, then replaces the schedule thread on the caller's thread, blocking
     * until the old thread dies. Clearing the pending request first keeps the restart thread from
     * replacing the thread a second time. The new loop releases the lock after its next scan or
     * failed attempt.
     */
    @Override
    public void resetScanner() {
        BCLog.Log.d("ValteNorBLEScheduledScanner", "forceRestartScanning");
        acquireWakeLock();
        setRestartRequested(false);
        restartScheduleThread();
    }

    /**
     * Creates a partial wake lock on first use and acquires it only when it is not already held,
     * so repeated calls never stack acquisitions.
     */
    protected void acquireWakeLock() {
        if (wakeLock == null && powerManager != null) {
            BCLog.Log.d("ValteNorBLEScheduledScanner", "mPowerManager is not null");
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ValteNorBLEScheduledScanner");
        }
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
            BCLog.Log.d("ValteNorBLEScheduledScanner", "wake lock acquired!");
        }
    }

    /**
     * Releases in a loop until isHeld is false, so a reference-counted lock that was acquired
     * several times is fully let go.
     */
    protected void releaseWakeLock() {
        if (wakeLock != null) {
            while (wakeLock.isHeld()) {
                wakeLock.release();
                BCLog.Log.d("ValteNorBLEScheduledScanner", "wake lock released.");
            }
        }
    }

    /**
     * Returns retryDelay in every scan state, so the scan length and the retry wait never change
     * with the state.
     */
    protected long getRetryDelay() {
        synchronized (scanState) {
            switch (scanState) {
                case 1:
                    return retryDelay;
                case 2:
                    return retryDelay;
                case 3:
                case 4:
                    return retryDelay;
                case 0:
                default:
                    return retryDelay;
            }
        }
    }

    /**
     * Without adaptive scanning the gap is always shortDelay. With it, states 1 and 2 use
     * shortDelay, states 3 and 4 use 9800 ms, and state 0 or any other state uses 29400 ms.
     * Example: state 4 with a 3000 ms scan time gives a cycle of about 12800 ms.
     */
    protected long getScanSleepInterval() {
        synchronized (scanState) {

            if (!adaptiveScan)
                return shortDelay;

            long scanSleepInterval = 0;
            switch (scanState) {
                case 1:
                    scanSleepInterval = shortDelay;
                    break;
                case 2:
                    scanSleepInterval = shortDelay;
                    break;
                case 3:
                    scanSleepInterval = 9800L;
                    break;
                case 4:
                    scanSleepInterval = 9800L;
                    break;
                case 0:
                default:
                    scanSleepInterval = 29400L;
                    break;
            }
            return scanSleepInterval;
        }
    }

    /**
     * Returning false makes the schedule loop wait retryDelay and begin a new cycle without
     * recording a scan time.
     */
    protected abstract boolean stopScanning();

    /**
     * Returning false makes the schedule loop wait retryDelay and try a new cycle.
     */
    protected abstract boolean startScanning();

    /**
     * Only sets the flag and returns at once. The restart thread acts on it within about 100 ms.
     */
    @Override
    protected void notifyStateChanged() {
        BCLog.Log.d("ValteNorBLEScheduledScanner", "restartScanning");
        setRestartRequested(true);
    }

    /**
     * The class lock stops the restart thread and resetScanner from replacing the thread at the
     * same time. The old thread is interrupted and waited for before the new one starts, so the
     * old and new loops never run side by side.
     */
    private void restartScheduleThread()
    {
        synchronized (ScheduledBleScanner.class) {
            if (scheduleThread != null) {
                BCLog.Log.d("ValteNorBLEScheduledScanner", "Interrupt scan schedule thread");
                scheduleThread.interrupt();
                while (scheduleThread.isAlive()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        BCLog.Log.e("ValteNorBLEScheduledScanner", "mScanScheduleRestartProcessor interrupted");
                    }
                }
                scheduleThread = null;
            }

            if (scheduleThread == null) {
                setScheduleRunning(true);
                BCLog.Log.d("ValteNorBLEScheduledScanner", "Restart new scan schedule thread");
                scheduleThread = new Thread(scheduleRunnable, "ScanScheduleQueueProcessor");
                scheduleThread.setPriority(Thread.MIN_PRIORITY);
                scheduleThread.start();
            } else {
                releaseWakeLock();
            }
        }
    }
}
