/*
 * Drives the app's beacon update flow end to end against the api object and beacons advertised
 * through AppTestBase. Settings changed on the edit screen or in the wizard, or a minor set
 * directly through api.changeBeacon, are pushed from the update screen, and each test then checks
 * both the advertised beacon's fields and the version the api stores. The helpers reach the update
 * screen or wizard from the sniffer's health view of the single ranged beacon, and step the host
 * after each click so the next screen exists before it is read. The failure tests cover a beacon
 * that stops advertising, an api that does not answer, and a beacon that was never advertised.
 */
package com.valtenor.bcreveal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.google.gson.JsonObject;
import com.valtenor.bcreveal.adapters.BeaconListAdapter;
import com.valtenor.bcreveal.wizard.WizardRootFragment;
import com.valtenor.stubs.BeaconStandIn;

import org.junit.Test;

public class BeaconUpdateTest extends AppTestBase {

    /**
     * Builds a change body for api.changeBeacon that sets only the minor, e.g. minor(12) gives
     * {"minor":12}; the tests then expect the update to carry that value onto the beacon.
     */
    private static JsonObject minor(int minor) {
        JsonObject change = new JsonObject();
        change.addProperty("minor", minor);
        return change;
    }

    private String status(UpdateFragment update) {
        return text(update.getView(), R.id.tv_update_status);
    }

    /**
     * Set by openHealth and read afterwards by openUpdate and by the tests, so it holds the
     * current test's activity only after an open helper or a direct logInToMain has run.
     */
    private MainActivity main;

    /** Opens the health of the ranged beacon from the sniffer. */
    private BeaconHealthFragment openHealth() {
        main = logInToMain();
        SnifferAdvanceFragment sniffer = waitForScreen(main, SnifferAdvanceFragment.class);
        BeaconListAdapter list = (BeaconListAdapter) sniffer.lv_ranged_beacons.getAdapter();
        // Waits up to 40 s for the sniffer list to show exactly one beacon, because
        // openFirstSniffedBeacon then opens the first row and the tests expect that row to be the
        // one they advertised.
        assertTrue(host.waitFor(() -> list.getCount() == 1, 40000));
        return openFirstSniffedBeacon(main, sniffer);
    }

    private UpdateFragment openUpdate() {
        BeaconHealthFragment health = openHealth();
        health.b_update.performClick();
        // Runs the click's pending work so the screen change has happened before waitForScreen
        // looks for the update screen.
        host.step();
        return waitForScreen(main, UpdateFragment.class);
    }

    private WizardRootFragment openWizard() {
        openHealth().b_edit.performClick();
        host.step();
        return waitForScreen(main, WizardRootFragment.class);
    }

    /** Opens the wizard for Door in range and goes past its name and mode steps with the mode chosen. */
    private WizardRootFragment openWizardPastMode(int mode) {
        // Door must be advertised before openWizard, since openHealth waits for one ranged beacon.
        advertiseDoor(-50);
        WizardRootFragment wizard = openWizard();
        // The first next leaves the name step as it is; the mode is then checked on the step now
        // showing, and the second next leaves the mode step, so the caller's first step(wizard)
        // sees whatever follows that mode.
        next(wizard);
        ((RadioGroup) step(wizard).findViewById(R.id.rg_modes)).check(mode);
        next(wizard);
        return wizard;
    }

    private View step(WizardRootFragment wizard) {
        host.step();
        // Steps the host first so a pending step change is shown, then returns the placeholder
        // fragment's view; the region tests compare these views by identity to tell whether the
        // wizard moved on.
        return wizard.getChildFragmentManager().findFragmentById(R.id.fl_placeholder).getView();
    }

    private void next(WizardRootFragment wizard) {
        wizard.getView().findViewById(R.id.b_next).performClick();
        host.step();
    }

    /** Opens the option's dialog on the beacon edit screen and chooses the radio button. */
    private void choose(BeaconEditFragment edit, int option, int radioButton) {
        edit.getView().findViewById(option).performClick();
        host.step();
        chooseInDialog(radioButton);
    }

    @Test
    public void aLoudnessAndSpeedEditedOnTheBeaconsScreenArePushedToTheBeaconInRange() {
        BeaconStandIn.Beacon door = advertiseDoor(-50);
        main = logInToMain();
        openBeacon(main, "Door");
        tapMenu(main, R.id.menuitem_edit);
        BeaconEditFragment edit = waitForScreen(main, BeaconEditFragment.class);
        settle();
        // The loudness and speed rows are clicked next, so the test waits for busy to clear rather
        // than clicking rows whose data may still be loading.
        assertTrue("the edit screen has loaded", host.waitFor(() -> !edit.busy, WAIT));
        choose(edit, R.id.rl_loudness, R.id.rb_scream);
        choose(edit, R.id.rl_speed, R.id.rb_jog);
        tapMenu(main, R.id.menuitem_save);
        BeaconFragment beacon = waitForScreen(main, BeaconFragment.class);
        settle();
        beacon.getView().findViewById(R.id.rl_updates).performClick();
        host.step();
        UpdateFragment update = waitForScreen(main, UpdateFragment.class);
        // Saving left a pending version, so the update screen shows the move from 1 to 2 before
        // anything is pushed.
        assertEquals("Version 1 -> 2", text(update.getView(), R.id.tv_progress));
        update.getView().findViewById(R.id.b_start_update).performClick();
        // Passing the status text as the message makes a timed-out wait report the last status
        // shown.
        assertTrue(status(update), host.waitFor(() -> status(update).startsWith("Update Completed."), 60000));
        assertEquals("Version 2", text(update.getView(), R.id.tv_progress));
        // The advertised beacon itself must now carry the chosen speed and loudness, mode 2 and
        // version 2; the api is then checked for the same version.
        assertEquals(250, door.targetSpeedMilliseconds);
        assertEquals(5, door.loudnessLevel);
        assertEquals(2, door.modeID);
        assertEquals(2, door.version);
        assertEquals("2", api.beacon("Door").get("version").getAsString());
    }

    @Test
    public void aSecureBeaconGetsItsPendingVersionInTheSecureForm() {
        // Changing the stored minor before login gives Counter a pending version, which is what
        // the update screen offers to push.
        api.changeBeacon("Counter", minor(12));
        BeaconStandIn.Beacon counter = advertiseCounter(-50);
        UpdateFragment update = openUpdate();
        update.getView().findViewById(R.id.b_start_update).performClick();
        assertTrue(status(update), host.waitFor(() -> status(update).startsWith("Update Completed."), 60000));
        // The secure path is seen only through the request log: the latest version's settings for
        // Counter's id must have been fetched with a status query parameter.
        assertTrue(api.requests.stream().anyMatch(r -> r.startsWith("GET /beacons/8e2a4c6d-1b3f-4d5a-9c7e-2b4d6f8a1c88/versions/latest/settings?status=")));
        assertEquals(12, counter.minor);
        assertEquals(2, counter.version);
        assertEquals("2", api.beacon("Counter").get("version").getAsString());
    }

    @Test
    public void aBeaconThatLeavesBeforeThePushEndsTheUpdateWithAnError() {
        api.changeBeacon("Door", minor(11));
        advertiseDoor(-50);
        UpdateFragment update = openUpdate();
        // Advertising stops after the update screen is open but before the start click, so the
        // push begins with the beacon already gone and the stored version must stay 1.
        beacons.stop();
        update.getView().findViewById(R.id.b_start_update).performClick();
        assertTrue(status(update), host.waitFor(() -> status(update).startsWith("Error: "), 60000));
        assertTrue(status(update).contains("Please go back and retry."));
        assertEquals("1", api.beacon("Door").get("version").getAsString());
    }

    @Test
    public void aPushThatWaitsTooLongForTheApiEndsWithAnError() {
        api.changeBeacon("Counter", minor(12));
        advertiseCounter(-50);
        UpdateFragment update = openUpdate();
        // While the test holds the API stand-in, it answers nothing.
        synchronized (api) {
            // Clicking inside the block means no api answer can arrive before the error shows;
            // once the block ends the api is checked to still report version 1.
            update.getView().findViewById(R.id.b_start_update).performClick();
            assertTrue(status(update), host.waitFor(() -> status(update).startsWith("Error: "), 50000));
        }
        assertEquals("1", api.beacon("Counter").get("version").getAsString());
    }

    @Test
    public void aBeaconOutOfRangeIsNotUpdated() {
        api.changeBeacon("Counter", minor(12));
        MainActivity main = logInToMain();
        BeaconFragment beacon = openBeacon(main, "Counter");
        settle();
        beacon.getView().findViewById(R.id.rl_updates).performClick();
        host.step();
        UpdateFragment update = waitForScreen(main, UpdateFragment.class);
        update.getView().findViewById(R.id.b_start_update).performClick();
        host.step();
        // Nothing was advertised, so the refusal is expected after a single step, with no polling.
        assertTrue(status(update).startsWith("Beacon is not discovered or verified."));
        assertEquals("1", api.beacon("Counter").get("version").getAsString());
    }

    @Test
    public void theWizardSavesTheNewSettingsAndPushesThemToTheBeacon() {
        BeaconStandIn.Beacon door = advertiseDoor(-50);
        WizardRootFragment wizard = openWizard();
        ((EditText) step(wizard).findViewById(R.id.et_name)).setText("Front Door");
        next(wizard);
        // Door's mode step arrives with the button id 2 already checked, and going on in that mode
        // leads to the region step checked next.
        assertEquals(2, ((RadioGroup) step(wizard).findViewById(R.id.rg_modes)).getCheckedRadioButtonId());
        next(wizard);
        assertTrue(step(wizard).findViewById(R.id.sp_region) != null);
        next(wizard);
        // The second next passes one more step that the test leaves untouched.
        next(wizard);
        SeekBar speed = step(wizard).findViewById(R.id.seekbar);
        // Moves the speed bar to its maximum; the resulting milliseconds are read back from the
        // wizard's settings, so the test does not depend on how the bar maps to a speed.
        speed.setProgress(speed.getMax());
        next(wizard);
        String milliseconds = wizard.getSettings().get("BC_SETTINGS_UPDATE_TARGET_SPEED_IN_MILLISECONDS_KEY");
        View update = step(wizard);
        update.findViewById(R.id.b_start_update).performClick();
        assertTrue(text(update, R.id.tv_update_status), host.waitFor(() -> text(update, R.id.tv_update_status).startsWith("Update Completed."), 60000));
        // The rename was saved, so the api now finds the beacon under its new name.
        assertEquals("Front Door", api.beacon("Front Door").get("name").getAsString());
        assertEquals("2", api.beacon("Front Door").get("version").getAsString());
        assertEquals(Integer.parseInt(milliseconds), door.targetSpeedMilliseconds);
        assertEquals(2, door.version);
    }

    @Test
    public void theWizardSkipsTheRegionStepForTheHiddenMode() {
        WizardRootFragment wizard = openWizardPastMode(1);
        // With mode 1 the step after the mode step has no region spinner.
        assertTrue(step(wizard).findViewById(R.id.sp_region) == null);
    }

    @Test
    public void theWizardStaysOnTheRegionStepUntilTheUrlModeHasAUrl() {
        WizardRootFragment wizard = openWizardPastMode(5);
        View region = step(wizard);
        next(wizard);
        // The URL field is still empty, so next must leave the very same step view showing;
        // assertSame compares identity, not contents.
        assertSame(region, step(wizard));
        ((EditText) region.findViewById(R.id.et_eddy_url)).setText("https://example.com");
        next(wizard);
        // With a URL entered, next now replaces the region step.
        assertNotSame(region, step(wizard));
    }
}
