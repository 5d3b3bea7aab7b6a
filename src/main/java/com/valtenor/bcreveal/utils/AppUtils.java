/*
 * Static helpers for formatting dates, describing how many days ago a date was, null and blank
 * checks, testing whether a beacon is synced, and asking the user to turn on Bluetooth, location
 * or network access. Each prompt shows a non-cancelable dialog only when its feature is off, and
 * keeps that dialog in one of three static fields so that dismissDialogs can close whichever
 * prompts are open. Each prompt's Yes handler opens a system screen and clears its own field; the
 * No button leaves the field set.
 */
package com.valtenor.bcreveal.utils;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.valtenor.sdk.BCBeacon;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

/**
 * <p/>
 * Use this utility to perform easy helpers
 */
public class AppUtils {

    /**
     * Tag for the error logs written when a system service or adapter is missing.
     */
    private static String logTag = "Utils";
    /**
     * Each dialog field holds the latest prompt of its kind, is assigned before the dialog is
     * shown, and is set back to null only by its Yes handler.
     */
    private static AlertDialog bluetoothDialog = null;
    private static android.app.AlertDialog locationDialog = null;
    private static android.app.AlertDialog networkDialog = null;

    /**
     * We should use this utility to have a date formatted, regardless of the context
     *
     * @param date date to be formatted
     * @return a new formatted date
     */
    public static String formatDate(Date date) {
        // A new formatter is built on each call, using the default locale and time zone:
        // abbreviated month, day, 24-hour time, zone, then year.
        SimpleDateFormat format = new SimpleDateFormat("MMM dd HH:mm:ss zzz yyyy");
        return format.format(date);
    }

    /**
     * Counts whole days between now and the date by integer division of the millisecond difference
     * by 86,400,000 (one day). For example, 36 hours ago is 129,600,000 ms, giving 1 and "1 day
     * ago"; 50 hours ago gives 2 and "2 days ago". Any difference under one day, including a date
     * in the future, gives "Today". If anything in the try block throws, the stack trace is
     * printed and null is returned.
     */
    public static String describeAge(Date date) {

        String descriptionText = null;

        SimpleDateFormat formatter =
                new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");

        long now = System.currentTimeMillis();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d hh:mm:ss");
        Calendar c = Calendar.getInstance();

        try {
            c.setTime(date);

            long difference = now - c.getTimeInMillis();
            if (difference >= 86400000L) {
                int daysAgo = (int) (difference / 86400000L);
                // Exactly one day takes the singular wording.
                String dayDescription = (daysAgo == 1 ? "day ago" : "days ago");
                descriptionText = String.format("%d " + dayDescription, daysAgo);
            } else {
                descriptionText = "Today";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        return descriptionText;
    }

    public static boolean isBlank(String string) {
        // A string of only whitespace counts as blank.
        return string == null || string.trim().length() == 0;
    }

    public static boolean isEmpty(Collection collection){
        return collection == null || collection.size() == 0;
    }

    public static boolean isNull(Object object) {
        return object == null;
    }

    /**
     * Dismiss all alert dialogs
     */
    public static void dismissDialogs() {
        // Each null check skips a prompt that was never shown or whose Yes handler already cleared
        // it.
        if (bluetoothDialog != null) {
            bluetoothDialog.dismiss();
        }

        if (locationDialog != null) {
            locationDialog.dismiss();
        }

        if (networkDialog != null) {
            networkDialog.dismiss();
        }
    }

    public static void promptEnableBluetooth(final Context context) {

        final BluetoothAdapter bluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();

        // A device with no Bluetooth adapter gets only a log entry, not a dialog.
        if (bluetoothAdapter == null) {
            Log.e(logTag, "BluetoothAdapter is null");
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setMessage("This app requires Bluetooth to be enabled. Would you like to enable Bluetooth now?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            context.startActivity(enableBluetooth);

                            // Cleared so that a later dismissDialogs call does not reach this
                            // dialog.
                            bluetoothDialog = null;
                        }
                    }).setNegativeButton("No", null).setCancelable(false);

            // Stored before show so that dismissDialogs can close it while it is open.
            bluetoothDialog = dialogBuilder.create();

            bluetoothDialog.show();
        }
    }

    public static void promptEnableLocation(final Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (manager == null) {
            Log.e(logTag, "LocationManager is null");
            return;
        }

        // The prompt appears only when both the GPS and the network providers are off; either one
        // alone is enough to skip it.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setMessage("This app requires Location Services to be enabled. Would you like to enable Location Services now?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            Intent enableLocations = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            context.startActivity(enableLocations);

                            locationDialog = null;
                        }
                    }).setNegativeButton("No", null).setCancelable(false);

            locationDialog = dialogBuilder.create();

            locationDialog.show();
        }
    }

    /**
     * Makes two separate checks. When the device reports neither a Wi-Fi nor a mobile network, a
     * plain message dialog appears. That dialog is not stored in networkDialog. The second check
     * also passes, because a null entry counts as not connected, so the Yes/No prompt appears as
     * well.
     */
    public static void promptEnableNetwork(final Context context) {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (wifi == null && mobile == null) {
            new android.app.AlertDialog.Builder(context)
                    .setMessage("This app requires Wifi or Mobile data access to be enabled. ")
                    .show();
        }

        // The prompt appears only while neither mobile data nor Wi-Fi is connected.
        if ((mobile == null || !mobile.isConnected()) && (wifi == null || !wifi.isConnected())) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setMessage("This app requires Wifi or Mobile data access to be enabled. Would you like to enable either one now?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            Intent enableNetwork = new Intent(Settings.ACTION_SETTINGS);
                            // This flag lets startActivity work from a context that is not an
                            // Activity; the Bluetooth and location prompts do not add it.
                            enableNetwork.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(enableNetwork);

                            networkDialog = null;
                        }
                    }).setNegativeButton("No", null).setCancelable(false);

            networkDialog = dialogBuilder.create();

            networkDialog.show();
        }
    }

    public static boolean isSynced(BCBeacon beacon) {
        // A null beacon is not synced. Otherwise both a non-empty local name and the SYNCED status
        // are needed. The non-short-circuit & calls getSyncStatus even when the name is empty.
        return beacon!=null? !TextUtils.isEmpty(beacon.getLocalName()) & (beacon.getSyncStatus()== BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED):false;
    }
}
