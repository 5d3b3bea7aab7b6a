/*
 * Opens the insights pager from the team screen and waits for the page at the pager's current
 * position to show figures. It then checks the visit counts after beacons were ranged, and checks
 * the period the api receives when the user picks another one.
 */
package com.valtenor.bcreveal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.valtenor.stubs.BeaconStandIn;

import org.junit.Test;

public class InsightsTest extends AppTestBase {

    /** The insights page the pager shows, once it has its figures. */
    private InsightsFragment shownPage(InsightsPagerFragment pager) {
        // A page counts only when its pos equals the pager's current item, it is resumed with a
        // view, and its visits text is not empty; otherwise null is returned, so a wait can poll
        // for it.
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f instanceof InsightsFragment && ((InsightsFragment) f).pos == pager.vp.getCurrentItem()
                    && f.isResumed() && f.getView() != null
                    && ((InsightsFragment) f).tv_visits.getText().length() > 0) {
                return (InsightsFragment) f;
            }
        }
        return null;
    }

    private InsightsPagerFragment openInsights(MainActivity main) {
        openTeam(main).getView().findViewById(R.id.rl_insights).performClick();
        host.step();
        return waitForScreen(main, InsightsPagerFragment.class);
    }

    @Test
    public void thePagerShowsTheVisitsTheSdkPostedAfterRangingABeacon() {
        BeaconStandIn.Beacon door = advertiseDoor(-50);
        advertiseCounter(-60);
        MainActivity main = logInToMain();
        // A condition that never holds makes the wait run its full timeout, which gives the SDK
        // time to range both advertised beacons.
        host.waitFor(() -> false, 15000);
        // The visit is awaited only after the door beacon stops being advertised, and with a far
        // longer timeout than WAIT.
        beacons.remove(door);
        assertTrue("the SDK posted the visit", host.waitFor(() -> api.visits().size() > 0, 180000));

        InsightsPagerFragment pager = openInsights(main);
        assertTrue(host.waitFor(() -> shownPage(pager) != null, WAIT));
        InsightsFragment page = shownPage(pager);
        assertEquals("1", page.tv_visits.getText().toString());
        assertEquals("1", page.tv_visitors.getText().toString());
    }

    @Test
    public void aChangedPeriodAsksForInsightsInThatPeriod() {
        MainActivity main = logInToMain();
        InsightsPagerFragment pager = openInsights(main);
        assertTrue(host.waitFor(() -> shownPage(pager) != null, WAIT));
        // The word boundaries make period=24 match only as a whole value, so a value such as 240
        // would not match.
        assertTrue(api.requests.stream().anyMatch(r -> r.matches(".*/insights\\?.*\\bperiod=24\\b.*")));
        InsightsFragment dayPage = shownPage(pager);
        tapMenu(main, R.id.menuitem_period);
        chooseInDialog(R.id.rb_week);
        assertEquals("Week", main.getActionBar().getSubtitle().toString());
        assertTrue(host.waitFor(() -> api.requests.stream().anyMatch(r -> r.contains("/insights") && r.contains("period=168")), WAIT));
        // A different page instance must replace the day page after the week is chosen.
        assertTrue(host.waitFor(() -> shownPage(pager) != null && shownPage(pager) != dayPage, WAIT));
        settle();
    }
}
