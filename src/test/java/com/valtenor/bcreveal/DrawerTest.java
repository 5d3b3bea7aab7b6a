/*
 * Opens drawer entries 0 to 3 after login, checks which fragment fills the screen, and checks the
 * action bar title for Sniffer, Teams and Profile.
 */
package com.valtenor.bcreveal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DrawerTest extends AppTestBase {

    @Test
    public void theDrawerOpensEachOfItsScreensAndTheTitleFollows() {
        MainActivity main = logInToMain();
        waitForScreen(main, SnifferAdvanceFragment.class);
        assertEquals("Sniffer", main.getActionBar().getTitle().toString());
        openDrawerItem(main, 1);
        waitForScreen(main, TapFragment.class);
        settle();
        openDrawerItem(main, 2);
        waitForScreen(main, TeamsFragment.class);
        settle();
        assertEquals("Teams", main.getActionBar().getTitle().toString());
        openDrawerItem(main, 3);
        waitForScreen(main, ProfileFragment.class);
        assertEquals("Profile", main.getActionBar().getTitle().toString());
        openDrawerItem(main, 0);
        waitForScreen(main, SnifferAdvanceFragment.class);
    }
}
