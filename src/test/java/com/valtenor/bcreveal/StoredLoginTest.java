/*
 * Checks that credentials saved in the app's shared preferences under StartActivity's keys skip
 * the login form, open MainActivity and set the current person. This holds both on a first launch
 * and after the host stops every activity and service.
 */
package com.valtenor.bcreveal;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.valtenor.stubs.AndroidHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * A start with stored credentials, in a process of its own (each test class runs in a new JVM).
 */
public class StoredLoginTest extends AppTestBase {

    @Test
    public void storedCredentialsGoStraightToTheMainScreen() {
        // commit() writes synchronously, so the preferences are already in place when
        // StartActivity reads them at launch.
        app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(StartActivity.userKey, "demo").putString(StartActivity.passKey, "demo-password").commit();
        host.launch(StartActivity.class);
        host.waitForActivity(MainActivity.class, WAIT);
        assertEquals("demo", BCRevealApp.currentPerson.getUserName());
    }

    @Test
    public void afterEverythingStoppedTheStoredLoginReachesTheMainScreenAgain() {
        logInToMain();
        // A new host and a cleared static current person leave only the stored preferences to log
        // the person in again.
        host.shutDown();
        host = new AndroidHost();
        BCRevealApp.currentPerson = null;
        host.launch(StartActivity.class);
        host.waitForActivity(MainActivity.class, WAIT);
        assertEquals("demo", BCRevealApp.currentPerson.getUserName());
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
