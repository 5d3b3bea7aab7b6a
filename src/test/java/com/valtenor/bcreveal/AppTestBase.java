package com.valtenor.bcreveal;

import com.valtenor.bcreveal.adapters.BeaconListAdapter;
import com.valtenor.bcreveal.utils.AppUtils;
import com.valtenor.stubs.AndroidHost;
import com.valtenor.stubs.ApiStandIn;
import com.valtenor.stubs.BeaconStandIn;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Function;

/**
 * Runs the app from StartActivity against the API stand-in, with the host playing Android.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase {

    /**
     * Upper bound in milliseconds for each wait; scanning and update waits pass longer limits.
     */
    protected static final long WAIT = 15000;

    protected ApiStandIn api;

    protected AndroidHost host;

    /** The stand-in beacons a test switches on, off again after it. */
    protected BeaconStandIn beacons;

    @Before
    public void startStandIns() throws Exception {
        api = new ApiStandIn("stubs/api-seed.json");
        api.start();
        // The SDK is pointed at this server before any activity launches, so no request goes
        // elsewhere.
        api.pointSdkHere();
        host = new AndroidHost();
        // Static state outlives a test; clearing it makes every test start logged out at the login
        // screen.
        BCRevealApp.currentPerson = null;
    }

    @After
    public void stopStandIns() {
        // Null when the test advertised nothing, because advertise creates it only on first use.
        if (beacons != null) {
            beacons.stop();
        }
        // The host stops first, while the API it may still call is running.
        host.shutDown();
        api.stop();
    }

    /** Switches on the seed's beacon Door nearby, in the seed's region. */
    protected BeaconStandIn.Beacon advertiseDoor(int rssi) {
        // Address and minor 1 identify Door and must agree with the seed.
        return advertise("00:11:22:33:44:01", "Door", 1, rssi);
    }

    /** Switches on the seed's beacon Counter, in the seed's region. */
    protected BeaconStandIn.Beacon advertiseCounter(int rssi) {
        // Address and minor 2 identify Counter and must agree with the seed.
        return advertise("00:11:22:33:44:02", "Counter", 2, rssi);
    }

    private BeaconStandIn.Beacon advertise(String address, String name, int minor, int rssi) {
        // Started once, on first use, and shared by every beacon of the test.
        if (beacons == null) {
            beacons = new BeaconStandIn();
            beacons.start();
        }
        // All beacons share this UUID and major 1; only address, name, minor and rssi differ.
        return beacons.add(new BeaconStandIn.Beacon(address, name,
                UUID.fromString("61687109-905F-4436-91F8-E602F514C96D"), 1, minor, rssi));
    }

    /** Types the credentials into the login screen and presses its button. */
    protected void logIn(String username, String password) {
        LoginActivity login = host.waitForActivity(LoginActivity.class, WAIT);
        ((TextView) login.findViewById(R.id.text_username)).setText(username);
        ((TextView) login.findViewById(R.id.text_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        // The looper is paused, so the click's queued work runs only when the host steps.
        host.step();
    }

    /** Logs in with the seed's person and waits for the main screen. */
    protected MainActivity logInToMain() {
        host.launch(StartActivity.class);
        logIn("demo", "demo-password");
        return host.waitForActivity(MainActivity.class, WAIT);
    }

    /** Opens the seed's team from the drawer's Teams list and waits until its overview loaded. */
    protected TeamFragment openTeam(MainActivity main) {
        // Position 2 of the drawer is Teams.
        openDrawerItem(main, 2);
        TeamsFragment teams = waitForScreen(main, TeamsFragment.class);
        // The seed has exactly one team, so row 0 is that team.
        waitForRows(teams.lv_teams, 1);
        tapRow(teams.lv_teams, 0);
        TeamFragment team = waitForScreen(main, TeamFragment.class);
        // Waits out the overview's requests so its rows show the site and beacons before a tap.
        settle();
        return team;
    }

    /** Opens the team's beacons list from its overview, once it shows the seed's site and beacons. */
    protected BeaconsFragmentSimple openTeamsBeacons(MainActivity main) {
        openTeam(main).getView().findViewById(R.id.rl_beacons).performClick();
        host.step();
        // With the seed, the team's beacons list has exactly 3 rows.
        return waitForList(main, BeaconsFragmentSimple.class, f -> f.lv_pinned, 3);
    }

    /** The row of the beacons list that shows the beacon of that name. */
    protected static int rowOf(BeaconsFragmentSimple beacons, String name) {
        for (int i = 0; i < beacons.lv_pinned.getAdapter().getCount(); i++) {
            SnifferItem item = (SnifferItem) beacons.lv_pinned.getAdapter().getItem(i);
            // Only type 0 rows are matched by beacon name; other rows are skipped.
            if (item.type == 0 && name.equals(item.beacon.getName())) {
                return i;
            }
        }
        // Fails the test instead of returning a row index that tapRow would then tap.
        throw new AssertionError("no beacon " + name);
    }

    /** Opens the details of the team's beacon of that name from the team's beacons list. */
    protected BeaconFragment openBeacon(MainActivity main, String name) {
        BeaconsFragmentSimple beacons = openTeamsBeacons(main);
        tapRow(beacons.lv_pinned, rowOf(beacons, name));
        return waitForScreen(main, BeaconFragment.class);
    }

    /** Taps a row of the drawer. */
    protected void openDrawerItem(MainActivity main, int position) {
        ListView drawer = (ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // The position serves as the row id as well.
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        host.step();
    }

    /**
     * Waits, as a person reading the screen would, until the app has sent nothing for a while and
     * the SDK has no request in hand.
     */
    protected void settle() {
        ThreadPoolExecutor pool = sdkPool();
        // One-element arrays, because the lambda may only capture effectively final locals; -1
        // makes the first poll count as a change.
        int[] seen = {-1};
        long[] since = {System.currentTimeMillis()};
        host.waitFor(() -> {
            int now = api.requests.size();
            // A new request, a running task or a queued task each restarts the quiet period.
            if (now != seen[0] || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                seen[0] = now;
                since[0] = System.currentTimeMillis();
            }
            // 700 ms with nothing new counts as settled; the result is not asserted, so a busy app
            // only delays the test by up to WAIT.
            return System.currentTimeMillis() - since[0] > 700;
        }, WAIT);
    }

    /** The SDK's pool that runs its API requests. */
    private static ThreadPoolExecutor sdkPool() {
        try {
            // getField finds public fields only, so executor must stay public and static; a rename
            // in the SDK fails here at run time.
            Field field = Class.forName("com.valtenor.sdk.OperationThreadPool").getField("executor");
            field.setAccessible(true);
            // The target is null because the field is static.
            return (ThreadPoolExecutor) field.get(null);
        } catch (ReflectiveOperationException e) {
            // A missing class or field becomes a test failure.
            throw new AssertionError(e);
        }
    }

    /**
     * Taps the sniffer's first row once its beacon is synced (only a synced row opens), and waits
     * until the beacon's health has loaded.
     */
    protected BeaconHealthFragment openFirstSniffedBeacon(MainActivity main, SnifferAdvanceFragment sniffer) {
        BeaconListAdapter list = (BeaconListAdapter) sniffer.lv_ranged_beacons.getAdapter();
        // Only a synced row opens, so a tap before syncing would do nothing.
        assertTrue(host.waitFor(() -> AppUtils.isSynced(list.getBeacon(0)), WAIT));
        tapRow(sniffer.lv_ranged_beacons, 0);
        BeaconHealthFragment health = waitForScreen(main, BeaconHealthFragment.class);
        // The edit button turning enabled marks the health as loaded.
        assertTrue(host.waitFor(() -> health.b_edit.isEnabled(), WAIT));
        settle();
        return health;
    }

    /** Waits until a fragment of the class shows in the main screen's container. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T waitForScreen(MainActivity main, Class<T> screen) {
        assertTrue("expected " + screen.getSimpleName(), host.waitFor(() -> {
            Fragment f = main.getFragmentManager().findFragmentById(R.id.container);
            // Requires a view and the resumed state, not just the class, so callers can read views
            // at once.
            return screen.isInstance(f) && f.getView() != null && f.isResumed();
        }, WAIT));
        // The unchecked cast is backed by the isInstance check in the wait.
        return (T) main.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Waits until the list holds the number of rows. */
    protected void waitForRows(ListView list, int rows) {
        // The adapter is null until the screen sets it; the count must equal rows exactly.
        assertTrue("expected " + rows + " rows", host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows, WAIT));
    }

    /** Waits until the screen of the class shows its list with the number of rows. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T waitForList(MainActivity main, Class<T> screen, Function<T, ListView> list, int rows) {
        assertTrue("expected " + screen.getSimpleName() + " with " + rows + " rows", host.waitFor(() -> {
            Fragment f = main.getFragmentManager().findFragmentById(R.id.container);
            // list.apply runs twice and must give the same ListView both times.
            return screen.isInstance(f) && f.isResumed() && list.apply((T) f).getAdapter() != null
                    && list.apply((T) f).getAdapter().getCount() == rows;
        }, WAIT));
        return (T) main.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the list's row at the position. */
    protected void tapRow(ListView list, int position) {
        // Settles first so the tap lands on rows from finished loads.
        settle();
        // The row view comes from the adapter, so the row need not be laid out on screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.step();
    }

    /** Checks the radio button in the dialog just shown and presses its OK button. */
    protected void chooseInDialog(int radioButton) {
        // Takes the latest dialog, so call this right after the click that opened it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(radioButton)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
    }

    /** The options menu as the action bar builds it now, from the activity and its screens. */
    protected Menu menu(MainActivity main) {
        // A fresh menu on each call, so its items reflect the state at that moment.
        RoboMenu menu = new RoboMenu(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Prepares after creating, as the action bar does, so items disabled in preparation show
        // that state.
        main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Taps an item of the action bar's menu. */
    protected void tapMenu(MainActivity main, int id) {
        settle();
        MenuItem item = menu(main).findItem(id);
        // A missing or disabled item fails the test rather than being selected.
        assertTrue("menu item enabled", item != null && item.isEnabled());
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        host.step();
    }

    protected static String text(View root, int id) {
        // The id must name a TextView or a subclass such as EditText.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
