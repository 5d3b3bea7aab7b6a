/*
 * Covers logging in and out through the login activity. It checks the signed-in user name, that
 * logging out clears the stored user key from the app's private preferences, and that wrong or
 * blank passwords keep the user on the login screen with an error.
 */
package com.valtenor.bcreveal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    @Test
    public void logInThenLogOutThenAWrongPasswordShowsTheLoginScreenWithItsError() {
        MainActivity main = logInToMain();
        assertEquals("demo", BCRevealApp.currentPerson.getUserName());

        openDrawerItem(main, 4);
        host.waitForActivity(LoginActivity.class, WAIT);
        // Logging out must reach LoginActivity and also destroy the main activity, not just cover
        // it.
        assertTrue(host.waitFor(main::isDestroyed, WAIT));
        assertNull(prefs().getString(StartActivity.userKey, null));

        logIn("demo", "wrong-password");
        LoginActivity again = host.waitForActivity(LoginActivity.class, WAIT);
        // A rejected login reopens LoginActivity with EXTRA_LOGIN_ERROR set and shows a toast
        // containing Unauthorized.
        assertTrue(again.getIntent().hasExtra("EXTRA_LOGIN_ERROR"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Unauthorized"));
    }

    @Test
    public void twoWrongPasswordsInARowThenTheRightOneReachTheMainScreen() {
        advertiseDoor(-50);
        host.launch(StartActivity.class);
        logIn("demo", "tide-pool");
        assertTrue(host.waitForActivity(LoginActivity.class, WAIT).getIntent().hasExtra("EXTRA_LOGIN_ERROR"));
        logIn("demo", "rock-pool");
        assertTrue(host.waitForActivity(LoginActivity.class, WAIT).getIntent().hasExtra("EXTRA_LOGIN_ERROR"));
        logIn("demo", "demo-password");
        host.waitForActivity(MainActivity.class, WAIT);
    }

    @Test
    public void anEmptyPasswordIsRefusedOnTheLoginScreen() {
        host.launch(StartActivity.class);
        // A password of a single space is refused on the device: the toast shows, LoginActivity
        // stays current, and no credential check request reaches the api.
        logIn("demo", " ");
        assertEquals("Invalid username or password.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.current() instanceof LoginActivity);
        assertFalse(api.requests.contains("GET /account/verifycredentials"));
    }

    /**
     * Opens the private preferences file named after the package, where the logout check expects
     * userKey to be gone.
     */
    private static android.content.SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }
}
