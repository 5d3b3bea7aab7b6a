/*
 * Decides at launch whether to log in automatically or send the user to LoginActivity. onResume
 * prompts for Bluetooth, location and network, then takes credentials from an ACTION_FROM_LOGIN
 * intent or from the app's private SharedPreferences. When both username and password are present,
 * they go to the SDK and are stored, and a 100 ms poll waits for the SDK status to leave
 * BC_STATUS_NEVER_PURRED before asking BCAccountManager to verify them. accountCallback opens
 * MainActivity on success or LoginActivity with the error on failure, but only while resumed is
 * true. An intent with no action finishes the activity.
 */
package com.valtenor.bcreveal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.valtenor.bcreveal.utils.AppUtils;
import com.valtenor.sdk.BCAccountManager;
import com.valtenor.sdk.BCAccountManagerCallback;
import com.valtenor.sdk.BCApp;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCPerson;
import com.valtenor.sdk.ValteNorSDK;

public class StartActivity extends Activity {

    private static String logTag = StartActivity.class.getSimpleName();

    /**
     * These names serve both as intent extra keys from the login screen and as preference keys.
     */
    public static String userKey = "user";
    public static String passKey = "pass";
    ProgressBar progressBar;

    private String username;
    private String password;
    /**
     * Set true in onResume and false in onPause; results that arrive while paused still store
     * credentials but start no activity.
     */
    private boolean resumed;
    private Handler handler;

    // waits until the SDK has a status, then verifies the credentials
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (ValteNorSDK.getStatus() != ValteNorSDK.BCStatus.BC_STATUS_NEVER_PURRED) {
                BCAccountManager.getInstance().verifyCredentials(accountCallback);
            } else {
                // Re-posts itself every 100 ms; onDestroy removes any pending post, so polling
                // stops with the activity.
                handler.postDelayed(pollRunnable, 100);
            }
        }
    };

    private BCAccountManagerCallback accountCallback = new BCAccountManagerCallback() {
        @Override
        public void onDidLogInPerson(BCPerson user) {
            // Writes to the private preferences file named after the package, the same file
            // onResume reads on the next launch.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
            prefs.edit().putString(userKey, username).commit();
            prefs.edit().putString(passKey, password).commit();

            if (resumed) {
                // currentPerson is set only when MainActivity is actually started.
                BCRevealApp.currentPerson = user;
                Intent intent = new Intent(StartActivity.this, MainActivity.class);
                // With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
                // activities above it are closed.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }

        @Override
        public void onDidVerifyApp(BCApp app) { }

        @Override
        public void onDidFailWithError(final BCError error) {
            Log.d(logTag, "auth fail with error:" + error.getStatusCode());
            // The resumed check and the start of LoginActivity both run on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (resumed) {
                        Intent intent = new Intent(StartActivity.this, LoginActivity.class);
                        Bundle extras = new Bundle();
                        // LoginActivity receives the error text under the EXTRA_LOGIN_ERROR key.
                        extras.putString("EXTRA_LOGIN_ERROR", error.getMessage());
                        intent.putExtras(extras);
                        startActivity(intent);
                    }
                }
            });
        }

        @Override
        public void onDidLogOff() { }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        handler = new Handler();
        progressBar = (ProgressBar) findViewById(R.id.pb);
    }

    @Override
    public void onPause() {
        // Cleared first so that callbacks arriving from here on start no activity.
        resumed = false;
        super.onPause();
        AppUtils.dismissDialogs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.promptEnableBluetooth(this);
        AppUtils.promptEnableLocation(this);
        AppUtils.promptEnableNetwork(this);

        progressBar.setVisibility(View.VISIBLE);

        resumed = true;

        Intent intent = getIntent();

        // An intent with no action finishes the activity without trying to log in.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("ACTION_FROM_LOGIN")) {
                username = intent.getStringExtra(userKey);
                password = intent.getStringExtra(passKey);
                if (username != null && password != null) {
                    loginWithCredentials(username, password);
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
            } else {
                SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                Log.i(logTag, "prefs=" + prefs);
                if (prefs == null) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    username = prefs.getString(userKey, null);
                    password = prefs.getString(passKey, null);
                    if (username != null && password != null) {
                        loginWithCredentials(username, password);
                    } else {
                        startActivity(new Intent(this, LoginActivity.class));
                    }
                }
            }
        } else {
            finish();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(pollRunnable);
        }
    }

    /**
     * Passes the credentials to the ValteNor SDK, restarts it, stores the credentials
     * and starts polling until they can be verified.
     *
     * @param username
     * @param password
     */
    private void loginWithCredentials(String username, String password) {
        ValteNorSDK.setCredentialsWithUserName(username, password);
        BCRevealApp.startValteNor(getApplicationContext());
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        // These store this.username and this.password rather than the parameters; both callers
        // assign the fields just before, so they hold the same values.
        prefs.edit().putString(userKey, this.username).commit();
        prefs.edit().putString(passKey, this.password).commit();

        // The first poll runs after 100 ms, and pollRunnable keeps re-posting itself until the SDK
        // has a status.
        handler.postDelayed(pollRunnable, 100);
    }
}
