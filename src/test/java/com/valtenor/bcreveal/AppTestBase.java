package com.valtenor.bcreveal;

import com.valtenor.sdk.ValteNorSDK;
import com.valtenor.stubs.AndroidHost;
import com.valtenor.stubs.ApiStandIn;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;

import java.util.Collections;

/**
 * Runs the app from StartActivity against the API stand-in, with the host playing Android.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase {

    protected static final long WAIT = 15000;

    protected ApiStandIn api;

    protected AndroidHost host;

    @Before
    public void startStandIns() throws Exception {
        api = new ApiStandIn("stubs/api-seed.json");
        api.start();
        ValteNorSDK.setOptions(Collections.singletonMap(ValteNorSDK.BC_OPTION_API_BASE_URL, api.baseUrl()));
        host = new AndroidHost();
        BCRevealApp.currentPerson = null;
    }

    @After
    public void stopStandIns() {
        host.shutDown();
        api.stop();
    }

    /** Types the credentials into the login screen and presses its button. */
    protected void logIn(String username, String password) {
        LoginActivity login = host.waitForActivity(LoginActivity.class, WAIT);
        ((TextView) login.findViewById(R.id.text_username)).setText(username);
        ((TextView) login.findViewById(R.id.text_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        host.step();
    }

    /** Logs in with the seed's person and waits for the main screen. */
    protected MainActivity logInToMain() {
        host.launch(StartActivity.class);
        logIn("demo", "demo-password");
        return host.waitForActivity(MainActivity.class, WAIT);
    }

    /** Taps a row of the drawer. */
    protected void openDrawerItem(MainActivity main, int position) {
        ListView drawer = (ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        host.step();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
