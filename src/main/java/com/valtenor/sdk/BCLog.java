/*
 * Provides a nested Log holder for logging entry points and a private helper that writes one
 * tab-separated line per call to a text file in external storage, filtered by the tag list below.
 */
package com.valtenor.sdk;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

@SuppressWarnings("unused")
class BCLog {

    /**
     * When empty, every tag is written. When it holds entries, only messages whose tag exactly
     * equals one of them reach the file.
     */
    private static String[] enabledTags = new String[] { };

    public static class Log {

        public static void i(String tag, String message) {
        }

        public static void d(String tag, String message) {
        }

        public static void e(String tag, String message) {
        }

        /**
         * Filters by tag, then picks the file name, then builds the timestamp, then appends a
         * single line.
         */
        private static void logToFile(String logLevel, String tag, String message) {

            if (enabledTags.length == 0) {
                // No tag filter: every tag is logged
            } else {
                if (!Arrays.asList(enabledTags).contains(tag)) return;
            }

            String filename = String.format("bc_log.txt");
            // With an application context the package name goes into the file name, so
            // "com.example.app" yields bc_log_com.example.app.txt.
            if (ValteNorSDK.getApplicationContext() != null) {
                filename = String.format("bc_log_%s.txt", ValteNorSDK.getApplicationContext().getPackageName());
            }

            // Line format: [pid-tid-uid]\t[logLevel]\t[MM-dd hh:mm:ss.SSS]\t[tag]\t[message]
            Locale locale = Locale.US;
            // Zero-pads each field, so a month value of 3, day 7 and 9:05:02 with 41 ms give
            // "03-07 09:05:02.041".
            String MMddhhmmss = String.format(locale, "%02d-%02d %02d:%02d:%02d.%03d",
                    Calendar.getInstance().get(Calendar.MONTH),
                    Calendar.getInstance().get(Calendar.DAY_OF_MONTH),
                    Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                    Calendar.getInstance().get(Calendar.MINUTE),
                    Calendar.getInstance().get(Calendar.SECOND),
                    Calendar.getInstance().get(Calendar.MILLISECOND));

            File log = new File(Environment.getExternalStorageDirectory(), filename);
            try {
                // Opens in append mode so earlier lines are kept. Each message opens and closes
                // the file once.
                FileWriter fw = new FileWriter(log, true);
                fw.write(String.format("[%d-%d-%d]\t%s\t%s\t%s\t%s\n", android.os.Process.myPid(), android.os.Process.myTid(), android.os.Process.myUid(), logLevel, MMddhhmmss, tag, message));
                fw.close();
            } catch (IOException e) {
                // A failed write is reported to the Android log under the caller's tag and is not
                // retried.
                android.util.Log.e(tag, e.toString());
            }
        }
    }
}
