/*
 * Runs two request actions on the IntentService worker thread and reports back only through
 * LocalBroadcastManager, so only receivers registered with it in this process hear the results. A
 * FOO request broadcasts a started status, then the result built by createFooResultIntent, then a
 * success status. If building or sending the result throws, a failed status carrying the exception
 * goes out instead. A BAZ request broadcasts its result at once. Any other action, or a null
 * action, only gets logged.
 */
package com.valtenor.bcreveal.com.valtenor.bcreveal.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class SDKIntentService extends IntentService {

    /**
     * Log tag shared by every log call in this service.
     */
    private static String TAG = "SDKIntentService";

    /**
     * Public, static and non-final, so other code can reassign it; whatever value it holds when
     * the FOO result is built is what gets sent.
     */
    public static String fooMessage = "Returned FOO from IntentService";
    public static String bazMessage = "Returned BAZ from IntentService";

    public SDKIntentService() {
        // Names the worker thread; IntentService handles queued intents one at a time on it, so
        // the 2-second FOO delay holds back every later request.
        super("SimpleIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "intent.getAction()=" + intent.getAction());
        // The constant is on the left so a null action gives false here rather than a
        // NullPointerException.
        if ("com.valtenor.sdkservice.action.FOO".equals(intent.getAction())) {

            Intent startIntent = new Intent();
            startIntent.setAction("com.valtenor.sdkservice.STATUS_STARTED");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(startIntent);

            try {
                String param1 = intent.getStringExtra("com.valtenor.sdkservice.extra.PARAM1");
                Intent resultIntent = createFooResultIntent(param1);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(resultIntent);

                Intent statusIntent = new Intent();
                statusIntent.setAction("com.valtenor.sdkservice.STATUS_SUCCESS");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(statusIntent);

            } catch (Exception e) {
                //create a status failed intent
                Intent statusIntent = new Intent();
                statusIntent.setAction("com.valtenor.sdkservice.STATUS_FAILED");
                // Exception is Serializable, so it rides in the Intent under the EXCEPTION key for
                // the receiver to inspect.
                statusIntent.putExtra("com.valtenor.sdkservice.EXCEPTION", e);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(statusIntent);
            }
        } else if ("com.valtenor.sdkservice.action.BAZ".equals(intent.getAction())) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("com.valtenor.sdkservice.extra.PARAM1", bazMessage);
            resultIntent.setAction("com.valtenor.sdkservice.action.BAZ");
            // An IntentFilter matches only if it lists every category on the Intent, so receivers
            // must include CATEGORY_DEFAULT to get this result.
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(resultIntent);
        }
    }

    /**
     * Reuses the FOO action for the reply and puts fooMessage under PARAM2, whereas the BAZ reply
     * uses PARAM1.
     */
    private Intent createFooResultIntent(String param1) {
        // sleep 2 seconds
        SystemClock.sleep(2000);
        Intent resultIntent = new Intent();
        resultIntent.putExtra("com.valtenor.sdkservice.extra.PARAM2", fooMessage);
        resultIntent.setAction("com.valtenor.sdkservice.action.FOO");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return resultIntent;
    }
}
